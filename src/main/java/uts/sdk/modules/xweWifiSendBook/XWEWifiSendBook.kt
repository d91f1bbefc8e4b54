/*
 * Public module API that delegates work to the shared mCommon and mAppLocalServer objects and to
 * the GlobalData singleton. Starting or stopping the server resets serverMode to 0. The
 * file-transfer listener is stored in GlobalData and answered at once on registration.
 */
package uts.sdk.modules.xweWifiSendBook

open class XWEWifiSendBook {
	open fun getWifiInform(callback: (option: MegOption) -> Unit): Unit {
		mCommon.getWifiInform(callback);
	}

	open fun createLocalServer(callback: (option: MegOption) -> Unit): Unit {
		mAppLocalServer.startServer(callback);
		// Runs after startServer and overwrites any mode set earlier through setServerMode.
		GlobalData.getInstance().serverMode = 0;
	}

	open fun stopLocalServer(callback: ((option: MegOption) -> Unit)? = null): Unit {
		mAppLocalServer.stopServer(callback);
		GlobalData.getInstance().serverMode = 0;
	}

	open fun onFileTransmit(callback: (option: MegOption) -> Unit): Unit {
		GlobalData.getInstance().setFileTransmitCallback(callback);
		// Confirms the registration right away by calling the callback with ON_SAVE_FILE_SUCCESS.
		callback(GlobalData.getInstance().callbackOptions(mCodeState.ON_SAVE_FILE_SUCCESS));
	}

	open fun offFileTransmit(callback: ((option: MegOption) -> Unit)? = null): Unit {
		GlobalData.getInstance().offFileTransmitCallback();
		// The listener is cleared even when no callback is given. The confirmation is sent only
		// when a callback exists.
		if (callback != null) callback(GlobalData.getInstance().callbackOptions(mCodeState.OFF_SAVE_FILE_SUCCESS));
	}

	open fun setServerMode(mode: Number): Unit {
		GlobalData.getInstance().serverMode = mode;
	}

	open fun getServerMode(): Number {
		return GlobalData.getInstance().serverMode;
	}
}
