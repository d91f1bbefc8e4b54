/*
 * Forwards each listener request to a shared module-level object: broadcast options go to
 * mHeadphoneKeyReceiver, network callbacks to mNetworkChangeCallback, media-key callbacks to
 * mRegisterMediaSessionCompat, audio-focus callbacks to mRequestAudioFocus, and system info comes
 * from mSystemInfo. The class has no fields of its own, so all registration state lives in those
 * objects and in GlobalData, and each create method has an off counterpart on the same object.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

open class XWECustSystemAndKeyReceiver {
	/*
	 * createBroadcastReceiver
	 * 创建广播监听器，用于接收系统广播事件。
	 * 无
	 */
	open fun createBroadcastReceiver( option: BroadcastArrOption ){
		mHeadphoneKeyReceiver.registerReceiver(mHeadphoneKeyReceiver, option)
	}
	/*
	 * offBroadcastReceiver
	 * 关闭广播监听器，停止接收系统广播事件。
	 * 无
	 */
	open fun offBroadcastReceiver( option: BroadcastArrOption ){
		mHeadphoneKeyReceiver.unregisterReceiver(mHeadphoneKeyReceiver, option)
	}

	/*
	 * createNetworkChangeListener
	 * 创建网络变化监听器，用于接收网络状态的改变事件。
	 * 无
	 */
	open fun createNetworkChangeListener( callback: (MegOption) -> Unit ){
        mNetworkChangeCallback.registerReceiver(mNetworkChangeCallback, callback)
	}

	/*
	 * offNetworkChangeListener
	 * 关闭网络变化监听器，停止接收网络状态的改变事件。
	 * 无
	 */
	open fun offNetworkChangeListener( callback: ((MegOption) -> Unit)? ){
        mNetworkChangeCallback.unregisterNetworkCallback(mNetworkChangeCallback, callback)
	}

	/**
	 * createMediaKeyListener
	 * 注册一个本地的 MediaSessionCompat 进行按键事件接受
	 */
	open fun createMediaKeyListener( callback: (MegOption) -> Unit ){
        // Registration also hands over mHeadphoneKeyReceiver, which offMediaKeyListener later
        // passes as the first argument when unregistering.
        mRegisterMediaSessionCompat.registerReceiver(mRegisterMediaSessionCompat, mHeadphoneKeyReceiver, callback)
    }

	/**
	 * offMediaKeyListener
	 * 关闭媒体按键事件监听器，停止接收媒体按键事件。
	 * 无
	 */
	open fun offMediaKeyListener( callback: ((MegOption) -> Unit)? = null ) {
		mRegisterMediaSessionCompat.unregisterReceiver(mHeadphoneKeyReceiver, callback)
	}

	/**
	 * createAudioFocusListener
	 * 创建音频焦点监听器，用于接收音频焦点变化事件。
	 * 无
	 */
	open fun createAudioFocusListener( callback: (MegOption) -> Unit ){
		// The callback is stored in GlobalData before focus is requested; requestAudioFocus skips
		// this step.
		GlobalData.instance.setAudioFocusCallBack(callback)
        mRequestAudioFocus.requestFocus(mRequestAudioFocus, callback ,0)
	}

	/**
	 * offAudioFocusListener
	 * 关闭音频焦点监听器，停止接收音频焦点变化事件。
	 * 无
	 */
	open fun offAudioFocusListener( callback: ((MegOption) -> Unit)? = null ){
        mRequestAudioFocus.abandonAudioFocusRequest(mRequestAudioFocus, callback )
	}

	/**
	 * requestAudioFocus
	 * 请求音频焦点。
	 */
	open fun requestAudioFocus( callback: (MegOption) -> Unit ) {
        // This is the same call as createAudioFocusListener except that the last argument is 1
        // instead of 0.
        mRequestAudioFocus.requestFocus(mRequestAudioFocus, callback, 1)
	}

	/**
	* getSystemInfo
	* 获取系统信息。
	* @returns 系统信息对象。
	*/
	open fun getSystemInfo(): SystemInfoData {
		return mSystemInfo.getSystemInfo()
	}

}
