/*
 * Top-level globals, created when this file's class loads; the !! throws if UTSAndroid has no
 * application context.
 */
package uts.sdk.modules.xweWifiSendBook

import android.content.Context
import io.dcloud.uts.UTSAndroid

// 全局变量
var mCodeState:CodeState = CodeState()

val context:Context = UTSAndroid.getAppContext()!!
val mCommon:Common = Common()
val mConstant:Constant = Constant()

val mApiUploadFile:ApiUploadFile = ApiUploadFile()
val mApiDataControl:ApiDataControl = ApiDataControl()
val mAppLocalServer:AppLocalServer = AppLocalServer()
