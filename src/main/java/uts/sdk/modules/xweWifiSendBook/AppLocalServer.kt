/*
 * Starts and stops a LocalServer HTTP server bound to the device's WiFi IP on port 50520,
 * reporting results through MegOption callbacks. startServer asks mCommon for WiFi info. On
 * success it builds the URL, stops any running server, and pubStartServer starts a new one and
 * returns the URL with two directories under the app's external files dir. A failed WiFi lookup is
 * passed to the callback unchanged.
 */
package uts.sdk.modules.xweWifiSendBook

import fi.iki.elonen.NanoHTTPD
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsArrayOf

import java.io.File

class AppLocalServer {
	private var ip: String = ""
	private var port: Int = 50520
	private var url: String = ""
	private var mLocalServer: LocalServer? = null;

	fun startServer(
		callback: (res:
		MegOption) -> Unit)
	{
		// 1、获取当前WiFi信息
		mCommon.getWifiInform { res ->
			if (res.code == mCodeState.GET_WIFI_INFO_SUCCESS) {
				// A success code is taken to carry data with an "ip" string; missing data throws
				// here.
				val wifiInform = res.data!!
				// wifi IP地址
				val ip = wifiInform.get("ip") as String
				// 2、创建本地 HTTP访问链接
				val url = "http://" + ip + ":" + this.port

				// 3、开启本地HTTP访问链接
				if (this.mLocalServer == null) {
					this.pubStartServer(ip, this.port, url, callback)
				} else {
					// 先销毁，重新启动
					if (this.mLocalServer != null) this.mLocalServer!!.stop()

					this.pubStartServer(ip, this.port, url, callback)
				}

			} else {
				callback(res)
			}
		}
	}

	private fun pubStartServer(
		ip: String,
		port: Int,
		url: String,
		callback: (res:
		MegOption) -> Unit,
	) {
		try {
			this.ip = ip
			this.port = port
			this.url = url
			this.mLocalServer = LocalServer(ip, port);
			// NanoHTTPD's start(timeout, daemon) with false runs the listener on a non-daemon
			// thread.
			this.mLocalServer!!.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
			val externalFilesDir = context.getExternalFilesDir(null)
			val wifiFileDirect = File(externalFilesDir, mConstant.APP_EXT_CONT_WIFIFILE)
			val relocateFileDirect =
				File(externalFilesDir, mConstant.APP_EXT_CONT_RELOCATEFILE)

			val dataObj = UTSJSONObject(Map(utsArrayOf(
				utsArrayOf("url",url),
				utsArrayOf("wifiFileDirect",wifiFileDirect.getAbsolutePath()),
				utsArrayOf("relocateFileDirect",relocateFileDirect.getAbsolutePath())
				)))
			callback(GlobalData.getInstance().callbackOptions(mCodeState.CREATE_LOCAL_SERVER_SUCCESS, dataObj))
		} catch (e: Throwable) {
			// Any throwable from starting the server or resolving the directories gives the
			// failure code with no data.
			callback(GlobalData.getInstance().callbackOptions(mCodeState.CREATE_LOCAL_SERVER_FAILED))
		}
	}
	
	// 停止本地服务器
	fun stopServer(callback:((res:
		MegOption) -> Unit)? = null){
		if(this.mLocalServer != null){
			// 销毁
			if(this.mLocalServer != null) this.mLocalServer!!.stop()
			// Clearing the field makes later stopServer calls no-ops and sends startServer down
			// the fresh-start branch.
			this.mLocalServer = null;
			// The callback only fires when a server was running; with none, nothing is reported.
			if(callback != null){
				callback(GlobalData.getInstance().callbackOptions(mCodeState.STOP_LOCAL_SERVER_SUCCESS))
			}
		}
	}

}
