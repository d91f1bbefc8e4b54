/*
 * Two mutable string fields with fixed defaults, shared through one global instance.
 */
package uts.sdk.modules.xweWifiSendBook

class Constant {
	var APP_EXT_CONT_WIFIFILE = "wifiFile"
	// 获取文件重定向
	var APP_EXT_CONT_RELOCATEFILE = "relocateFile"
}
