/*
 * Holds the module's shared singletons as top-level values. context comes from UTSAndroid, and the
 * !! makes it throw if the app context is null.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import io.dcloud.uts.UTSAndroid

var mCodeState: CodeState = CodeState()

var context = UTSAndroid.getAppContext()!!

val mCommon = Common() //公共方法内置

var mSystemInfo = SystemInfo() //系统信息类

var mHeadphoneKeyReceiver: HeadphoneKeyReceiver = HeadphoneKeyReceiver()

var mRegisterMediaSessionCompat: RegisterMediaSessionCompat = RegisterMediaSessionCompat()

var mRequestAudioFocus: RequestAudioFocus = RequestAudioFocus()

var mNetworkChangeCallback: NetworkChangeCallback = NetworkChangeCallback()

