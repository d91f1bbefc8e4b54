package uts.sdk.modules.xweCustSystemAndKeyReceiver

import io.dcloud.uts.UTSAndroid

var mCodeState: CodeState = CodeState()

/**
 * The `!!` throws when this file's top-level values are first initialised if no application
 * context exists yet.
 */
var context = UTSAndroid.getAppContext()!!

val mCommon = Common() //公共方法内置

/**
 * The receiver registers and unregisters through this application context.
 */
val context1 = UTSAndroid.getAppContext()!!

val context2 = UTSAndroid.getAppContext()!!

val context3 = UTSAndroid.getAppContext()!!

val context4 = UTSAndroid.getAppContext()!!

val context5 = UTSAndroid.getAppContext()!!

var mSystemInfo = SystemInfo() //系统信息类

var mHeadphoneKeyReceiver: HeadphoneKeyReceiver = HeadphoneKeyReceiver()

var mRegisterMediaSessionCompat: RegisterMediaSessionCompat = RegisterMediaSessionCompat()

var mRequestAudioFocus: RequestAudioFocus = RequestAudioFocus()

var mNetworkChangeCallback: NetworkChangeCallback = NetworkChangeCallback()

var mSystemInfo1 = SystemInfo() //系统信息类
