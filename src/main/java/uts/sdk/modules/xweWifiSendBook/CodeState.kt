/*
 * Holds the numeric status codes used for callback and request results and maps each to an English
 * message. Codes are grouped by tens: 20s permission and WiFi, 30s server lifecycle and listening,
 * 40 WiFi info, 50s file saving, 60s relocate instructions, and 100s request outcomes. Failure
 * codes are the negatives of their matching success or start code, so 30 pairs with -30 and 50
 * with -50.
 */
package uts.sdk.modules.xweWifiSendBook

class CodeState {

    /**
     * Permission granted; its message is "Permission ok".
     */
    val PERMIS_STATE:Number = 20

    // 如果WIFI没打开
    val PERMIS_WIFI_NOT_OPEN:Number = 21

    // 如果WIFI没连接
    val PERMIS_WIFI_NOT_CONNECT:Number = 22

    // 创建本地服务成功
    val CREATE_LOCAL_SERVER_SUCCESS:Number = 30

    // 创建本地服务失败
    val CREATE_LOCAL_SERVER_FAILED:Number = -30

    // 停止本地服务成功
    val STOP_LOCAL_SERVER_SUCCESS:Number = 31

    // 监听文件传输成功
    val ON_SAVE_FILE_SUCCESS:Number = 32;

    // 移除监听文件传输成功
    val OFF_SAVE_FILE_SUCCESS:Number = 33;

    // 获取WIFI信息成功
    val GET_WIFI_INFO_SUCCESS:Number = 40;

    // 文件接收开始
    val SAVE_FILE_START:Number = 50

    // 文件接收结束
    val SAVE_FILE_ENDED:Number = 51;

    // 文件接收失败
    val SAVE_FILE_FAILED:Number = -50

    // 指令操作：文件搬运开始
    val INSTRUCT_STATE_RELOCATE_START:Number = 60

    // 指令操作：文件搬运结束
    val INSTRUCT_STATE_RELOCATE_ENDED:Number = 61
    // 请求状态：请求成功
    val REQUEST_STATE_SUCCESS:Number = 100

    // 请求状态：ContentType类型不匹配
    val REQUEST_STATE_CONTENTTYPE_ERROR:Number = 101

    // 请求状态：文件必须要上传
    val REQUEST_STATE_NOT_FILE:Number = 102

    // 请求状态：读取文件失败
    val REQUEST_STATE_READ_FILE_ERROR:Number = 103

    // 请求状态：参数不符合
    val REQUEST_STATE_PARAMETER_ERROR:Number = 104;
    
    // 请求状态：模式不符合
    val REQUEST_STATE_SERVER_MODE_ERROR:Number = 105;
    
    /**
     * Compares the code against each field in turn with equals on the boxed Number. The argument
     * must therefore share the stored numeric type: an Int 30 returns the server-created message,
     * while a Double 30.0 falls through to "".
     */
    fun getMessage (code:Number): String{
    	if (code == this.PERMIS_STATE) {
    		return "Permission ok"
    	}else if (code == this.PERMIS_WIFI_NOT_OPEN) {
    		return "WiFi not turned on"
    	}else if (code == this.PERMIS_WIFI_NOT_CONNECT) {
    		return "WiFi not connected"
    	}else if (code == this.CREATE_LOCAL_SERVER_SUCCESS) {
    		return "Successfully created local server"
    	}else if (code == this.CREATE_LOCAL_SERVER_FAILED) {
    		return "Failed to create local server"
    	}else if (code == this.STOP_LOCAL_SERVER_SUCCESS) {
    		return "Successfully stop local server"
    	}else if (code == this.ON_SAVE_FILE_SUCCESS) {
    		return "Listening for file transfer"
    	}else if (code == this.OFF_SAVE_FILE_SUCCESS) {
    		return "Remove listening file transfer"
    	}else if (code == this.GET_WIFI_INFO_SUCCESS) {
    		return "Successfully obtained WiFi information"
    	}else if (code == this.SAVE_FILE_START) {
    		return "Save File Start"
    	}else if (code == this.SAVE_FILE_ENDED) {
    		return "Save File ended"
    	}else if (code == this.SAVE_FILE_FAILED) {
    		return "Save File failed"
    	}else if (code == this.INSTRUCT_STATE_RELOCATE_START) {
    		return "Relocate File Start"
    	}else if (code == this.INSTRUCT_STATE_RELOCATE_ENDED) {
    		return "Relocate File ended"
    	}else if (code == this.REQUEST_STATE_SUCCESS) {
    		return "Success"
    	}else if (code == this.REQUEST_STATE_CONTENTTYPE_ERROR) {
    		return "ContentType type mismatch"
    	}else if (code == this.REQUEST_STATE_NOT_FILE) {
    		return "File not uploaded"
    	}else if (code == this.REQUEST_STATE_READ_FILE_ERROR) {
    		return "File read error"
    	}else if (code == this.REQUEST_STATE_PARAMETER_ERROR) {
    		return "Parameter mismatch"
    	}else if (code == this.REQUEST_STATE_SERVER_MODE_ERROR) {
    		return "Mode mismatch"
    	}else{
    	    return ""
    	}
    }
}
