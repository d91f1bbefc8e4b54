/*
 * Keeps one shared GlobalData with a file-transmit listener and a server mode number, and turns
 * codes into MegOption results carrying the message from mCodeState. The listener starts as a
 * no-op, setFileTransmitCallback replaces it, and offFileTransmitCallback restores the no-op.
 */
package uts.sdk.modules.xweWifiSendBook

import io.dcloud.uts.UTSJSONObject

class GlobalData {
	companion object {
		private var instance = GlobalData()
		fun getInstance():GlobalData {
			return instance
		}
	}
	
	private var mFileTransmitCallback:((MegOption)->Unit) = fun(_op: MegOption): Unit {}
	
	var serverMode:Number = 0;
	
	fun callbackOptions(code:Number, obj:UTSJSONObject? = null):MegOption {
		var option:MegOption = MegOption(code, mCodeState.getMessage(code))
		// Without obj, data keeps whatever default MegOption gives it.
		if (obj != null) {
			option.data = obj
		}
		return option
	}
	
	fun getFileTransmitCallback(options:MegOption) {
		mFileTransmitCallback(options)
	}
	
	fun offFileTransmitCallback() {
		mFileTransmitCallback = fun(_op: MegOption): Unit {}
	}
	
	
	fun setFileTransmitCallback(callback:((MegOption)->Unit)) {
		mFileTransmitCallback = callback
	}
}
