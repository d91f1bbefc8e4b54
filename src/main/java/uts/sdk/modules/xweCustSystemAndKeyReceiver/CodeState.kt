/*
 * Defines numeric status codes and maps each one to a Chinese message. Codes are grouped by
 * hundreds: 100–114 cover broadcast receiver creation, removal and events, 200–202 media-key
 * listening, 300–307 audio focus, and 400–402 network change, with 20 for creating the system info
 * listener. Each failure code is the negated success code of the same action, such as -300 against
 * 300. getMessage reads these open fields at call time, so a subclass that overrides a field also
 * changes which code matches.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

/**
 * 接口调用的状态码
 */
open class CodeState {
	
	/**
	 * 正整数,成功是正数,20是创建监听成功
	 */
	open val CREATE_SYSTEM_INFO_SUCCESS: Number = 20
	
	/**
	 * 正整数,成功是正数,100以上是以广播开头
	 * 创建系统广播接收器,100-199之间
	 */
	open val CREATE_BROADCAST_SUCCESS: Number = 100
	
	/**
	 * 负整数,失败是负数
	 */
	open val CREATE_BROADCAST_FAILED: Number = -100
	
	/**
	 * 正整数,成功是正数
	 */
	open val OFF_BROADCAST_SUCCESS: Number = 101
	
	/**
	 * 负整数,失败是负数
	 */
	open val OFF_BROADCAST_FAILED: Number = -101
	
	/**
	 * 广播事件--灭屏
	 */
	open val BROADCAST_SHUTDOWN_SCREEN: Number = 102
	
	/**
	 * 广播事件--亮屏
	 */
	open val BROADCAST_BRIGHT_SCREEN: Number = 103
	
	/**
	 * 广播事件--音量加
	 */
	open val BROADCAST_VOLUME_ADD: Number = 104
	
	/**
	 * 广播事件--音量减
	 */
	open val BROADCAST_VOLUME_SUB: Number = 105
	
	/**
	 * 广播事件--有线耳机插入
	 */
	open val BROADCAST_WIRED_HEADSET_INSERT: Number = 106
	
	/**
	 * 广播事件--有线耳机拔出
	 */
	open val BROADCAST_WIRED_HEADSET_EXTRACT: Number = 107
	
	/**
	 * 广播事件--蓝牙连接
	 */
	open val BROADCAST_BLUE_DEVICE_CONNECT: Number = 108
	
	/**
	 * 广播事件--蓝牙断开
	 */
	open val BROADCAST_BLUE_DEVICE_DISCONNECT: Number = 109
	
	/**
	 * 广播事件--电池状态
	 */
	open val BROADCAST_BATTERY_STATE: Number = 110
	
	/**
	 * 广播事件--系统时间发生变化
	 */
	open val BROADCAST_TIME_CHANGED: Number = 111
	
	/**
	 * 广播事件--时区变化
	 */
	open val BROADCAST_TIMEZONE_CHANGED: Number = 112
	
	/**
	 * 广播事件--每分钟变化
	 */
	open val BROADCAST_TIME_TICK: Number = 113
	
	/**
	 * 广播事件--日期变化
	 */
	open val BROADCAST_DATE_CHANGED: Number = 114
	
	/**
	 * mediaKeyOn创建系统回调
	 */
	open val CREATE_MEDIAKEY_ON_SUCCESS: Number = 200
	
	/**
	 * 停用mediaKeyOn成功
	 */
	open val OFF_MEDIAKEY_ON_SUCCESS: Number = 201
	
	/**
	 * mediaKeyOn发生变化
	 */
	open val MEDIAKEY_ON_SUCCESS: Number = 202
	
	/**
	 * 创建系统音频焦点回调
	 */
	open val CREATE_AUDIO_FOCUS_ON_SUCCESS: Number = 300
	
	/**
	 * 创建系统音频焦点回调失败
	 */
	open val CREATE_AUDIO_FOCUS_ON_FAILED: Number = -300
	
	/**
	 * 停用系统音频焦点回调成功
	 */
	open val OFF_AUDIO_FOCUS_ON_SUCCESS: Number = 301
	
	/**
	 * 系统音频按焦点创建成功
	 */
	open val REQUEST_AUDIO_FOCUS_SUCCESS: Number = 302
	
	/**
	 * 系统音频按焦点创建失败
	 */
	open val REQUEST_AUDIO_FOCUS_FAILED: Number = -302
	
	/**
	 * 系统音频焦点延迟更改
	 */
	open val REQUEST_AUDIO_FOCUS_DELAY: Number = 303
	
	/**
	 * 音频焦点变化,获得音频焦点,可以继续播放音频
	 */
	open val AUDIO_FOCUS_CHANGE_GAIN: Number = 304
	
	/**
	 *音频焦点变化,失去音频焦点,需要停止音频播放
	 */
	open val AUDIO_FOCUS_CHANGE_LOSS: Number = 305
	
	/**
	 * 音频焦点变化,暂时失去音频焦点,需要暂停音频播放
	 */
	open val AUDIO_FOCUS_CHANGE_LOSS_TRANSIENT: Number = 306
	
	/**
	 * 音频焦点变化,暂时失去音频焦点,可以降低音频音量
	 */
	open val AUDIO_FOCUS_CHANGE_LOSS_TRANSIENT_CAN_DUCK: Number = 307

	/**
	 * 创建系统网络变化广播接收器成功
	 */
	open val CREATE_NETWORKCHANGE_ON_SUCCESS: Number = 400

	/**
	 * 移除系统网络变化广播接收器成功
	 */
	open val OFF_NETWORKCHANGE_ON_SUCCESS: Number = 401

	/**
	 * 系统网络变化广播接收器成功
	 */
	open val NETWORKCHANGE_ON_SUCCESS: Number = 402

	
	
	/**
	 * Returns a message by testing code against each field in turn through an if/else-if chain.
	 * Any code without a branch, such as 0 or CREATE_SYSTEM_INFO_SUCCESS, returns the empty
	 * string. If an override gives two fields the same value, the earlier branch wins.
	 */
	open fun getMessage(code: Number): String {
		var message = ""

		// Each test is Kotlin == on boxed Numbers, so the value type must match too. An Int 104
		// matches BROADCAST_VOLUME_ADD and yields the volume-up message, but a Double 104.0
		// matches nothing and yields "".
		if (code == CREATE_BROADCAST_SUCCESS) {
			message = "创建-广播接收器成功"
		} else if (code == CREATE_BROADCAST_FAILED) {
			message = "创建-广播接收器失败"
		} else if (code == OFF_BROADCAST_SUCCESS) {
			message = "移除-广播接收器成功"
		} else if (code == OFF_BROADCAST_FAILED) {
			message = "移除-广播接收器失败"
		} else if (code == BROADCAST_SHUTDOWN_SCREEN) {
			message = "广播侦听-熄屏"
		} else if (code == BROADCAST_BRIGHT_SCREEN) {
			message = "广播侦听-亮屏"
		} else if (code == BROADCAST_VOLUME_ADD) {
			message = "广播侦听-音量加"
		} else if (code == BROADCAST_VOLUME_SUB) {
			message = "广播侦听-音量减"
		} else if (code == BROADCAST_WIRED_HEADSET_INSERT) {
			message = "广播侦听-有线耳机插入"
		} else if (code == BROADCAST_WIRED_HEADSET_EXTRACT) {
			message = "广播侦听-有线耳机拔出"
		} else if (code == BROADCAST_BLUE_DEVICE_CONNECT) {
			message = "广播侦听-蓝牙设备连接"
		} else if (code == BROADCAST_BLUE_DEVICE_DISCONNECT) {
			message = "广播侦听-蓝牙设备断开"
		} else if (code == BROADCAST_BATTERY_STATE) {
			message = "广播侦听-电池状态"
		} else if (code == BROADCAST_TIME_CHANGED) {
			message = "广播侦听-系统时间发生变化"
		} else if (code == BROADCAST_TIMEZONE_CHANGED) {
			message = "广播侦听-时区变化"
		} else if (code == BROADCAST_TIME_TICK) {
			message = "广播侦听-每分钟变化"
		} else if (code == BROADCAST_DATE_CHANGED) {
			message = "广播侦听-日期变化"
		} else if (code == CREATE_MEDIAKEY_ON_SUCCESS) {
			message = "创建-媒体按键监听成功"
		} else if (code == OFF_MEDIAKEY_ON_SUCCESS) {
			message = "移除-媒体按键监听成功"
		} else if (code == MEDIAKEY_ON_SUCCESS) {
			message = "媒体按键监听成功"
		} else if(code == CREATE_AUDIO_FOCUS_ON_SUCCESS){
			message = "创建-音频焦点监听成功"
		}else if(code == CREATE_AUDIO_FOCUS_ON_FAILED){
			message = "创建-音频焦点监听失败"
		}else if (code == OFF_AUDIO_FOCUS_ON_SUCCESS){
			message = "移除-音频焦点监听成功"
		}else if(code == REQUEST_AUDIO_FOCUS_SUCCESS){
			message = "抢占-音频焦点成功"
		}else if(code == REQUEST_AUDIO_FOCUS_FAILED){
			message = "抢占-音频焦点失败"
		}else if(code == REQUEST_AUDIO_FOCUS_DELAY){
			message = "抢占-音频焦点延迟更改"
		}else if(code == AUDIO_FOCUS_CHANGE_GAIN){
			message = "音频焦点变化-获得音频焦点，可以继续播放音频"
		}else if(code == AUDIO_FOCUS_CHANGE_LOSS){
			message = "音频焦点变化-失去音频焦点，需要停止音频播放"
		}else if(code == AUDIO_FOCUS_CHANGE_LOSS_TRANSIENT){
			message = "音频焦点变化-暂时失去音频焦点，需要暂停音频播放"
		}else if(code == AUDIO_FOCUS_CHANGE_LOSS_TRANSIENT_CAN_DUCK){
			message = "音频焦点变化-暂时失去音频焦点，可以降低音频音量"
		}
		else if (code == CREATE_NETWORKCHANGE_ON_SUCCESS){
			message = "创建-网络状态监听成功"
		}
		else if (code == OFF_NETWORKCHANGE_ON_SUCCESS){
			message = "移除-网络状态监听成功"
		}
		else if (code == NETWORKCHANGE_ON_SUCCESS){
			message = "网络状态监听成功"
		}

		// The result is empty only when no branch above assigned a message.
		return message
	}
}
