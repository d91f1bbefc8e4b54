/*
 * Reads the current Wi-Fi connection and returns its IP, SSID, frequency, gateway, subnet mask and
 * broadcast address as a UTSJSONObject through a callback; it also builds random grouped codes.
 * getWifiInform first calls checkPermisAll, which relies on isWifiEnabled and isWifiConnected and
 * sends the failure result itself, so the caller gets one callback either way. Below API 31, every
 * value comes from WifiInfo and DhcpInfo. From API 31, the IP, mask and gateway come from the
 * active network's LinkProperties, while the broadcast address still uses DhcpInfo. Each result is
 * wrapped by GlobalData.callbackOptions.
 */
package uts.sdk.modules.xweWifiSendBook

import android.content.Context
import android.net.ConnectivityManager
import android.net.RouteInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.text.format.Formatter
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.charAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.utsArrayOf
import java.net.Inet4Address

class Common {
	fun getWifiInform(callback: (option: MegOption) -> Unit): Unit {
		// On failure the check has already called the callback with the error code, so this only
		// returns.
		if (!this.checkPermisAll(callback)) {
			return
		}
		val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			// Android 12以下
			val wifiInfo = wifiManager.getConnectionInfo()
	        val dhcpInfo = wifiManager.getDhcpInfo()
			
			// 获取IP地址
			val ip_int = dhcpInfo.ipAddress;
			val ip = Formatter.formatIpAddress(wifiInfo.getIpAddress())
			// 获取子网掩码
			val netmask_int = dhcpInfo.netmask;
			val subnet = Formatter.formatIpAddress(netmask_int)


			var ssid = wifiInfo.getSSID()
			val frequency = wifiInfo.getFrequency()
			val gateway_int = dhcpInfo.gateway;
			val gateway = Formatter.formatIpAddress(gateway_int)
			val broadcast = Formatter.formatIpAddress(ip_int and netmask_int or netmask_int.inv())
			// 从系统返回的SSID中去除引号
			if (ssid.length > 2 && ssid.charAt(0) == "\"" && ssid.charAt(ssid.length - 1) == "\"") {
			    ssid = ssid.substring(1, ssid.length - 1)
 			}
			
			val options = UTSJSONObject(
				Map<String, Any?>(utsArrayOf(utsArrayOf("ip", ip), utsArrayOf("ssid", ssid), utsArrayOf("frequency", frequency), utsArrayOf("gateway", gateway), utsArrayOf("subnet", subnet), utsArrayOf("broadcast", broadcast)))
			)
			//返回
			callback(GlobalData.getInstance().callbackOptions(mCodeState.GET_WIFI_INFO_SUCCESS, options))

		} else {
			// Android 12及以上版本
			val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
			val network = connectivityManager.getActiveNetwork();
			
			val linkProperties = connectivityManager.getLinkProperties(network)
			
			
	        val wifiInfo = wifiManager.getConnectionInfo()
			
	        val dhcpInfo = wifiManager.getDhcpInfo()
			
			
			var ssid = wifiInfo.getSSID()
			var frequency = wifiInfo.getFrequency()
			// These empty strings are what get returned when LinkProperties is null or it holds no
			// IPv4 address.
			var ip:String = ""
			var subnet:String = ""
			var gateway:String? = null
			var broadcast:String? = null
			

			// 获取IP地址和子网掩码
			if (linkProperties != null) {
			    // Each IPv4 address overwrites the one before, so the last IPv4 address in the
			    // list is used.
			    for (linkAddress in linkProperties.getLinkAddresses()) {
			        if (linkAddress.address is Inet4Address) {
					    ip = linkAddress.address.hostAddress ?: ""
			            // 0xFFFFFFFF is a Long, so the shift keeps bits above the 32 that are read
			            // out; prefix 24 gives 0xFFFFFFFF00, which is formatted as 255.255.255.0.
			            var netmask = 0xFFFFFFFF shl (32 - linkAddress.prefixLength)
			            subnet = String.format("%d.%d.%d.%d", netmask shr 24 and 0xFF,netmask shr 16 and 0xFF,netmask shr 8 and 0xFF, netmask and 0xFF)
			        } 
			    }
			}
			// 获取默认路由的网关
			if (linkProperties != null) {
				var dr:RouteInfo? = null
				// dr ends on the last route even when no route is the default, so this flag
				// decides whether its gateway is used.
				var dr_bool = false
				for (route in linkProperties.routes) {
					dr = route
					if (dr.isDefaultRoute) {
						dr_bool = true
						break;
					}
					
				}
				if (dr_bool) {
					gateway = dr?.gateway?.hostAddress
				}
			}
			if (gateway == null) {
				gateway = ""
			}

			val ip_int = dhcpInfo.ipAddress;
			val netmask_int = dhcpInfo.netmask;
			val broadcast_int = (ip_int and netmask_int or netmask_int.inv())
			// DhcpInfo keeps the first octet in the low byte, so the octets are read from the
			// lowest byte to the highest.
			broadcast = String.format("%d.%d.%d.%d",broadcast_int and 0xff, broadcast_int shr 8 and 0xff, broadcast_int shr 16 and 0xff, broadcast_int shr 24 and 0xff)
			// 从系统返回的SSID中去除引号
			if (ssid.length > 2 && ssid.charAt(0) == "\"" && ssid.charAt(ssid.length - 1) == "\"") {
			    ssid = ssid.substring(1, ssid.length - 1)
			}

			val options = UTSJSONObject(
				Map<String, Any?>(utsArrayOf(utsArrayOf("ip", ip), utsArrayOf("ssid", ssid), utsArrayOf("frequency", frequency), utsArrayOf("gateway", gateway), utsArrayOf("subnet", subnet), utsArrayOf("broadcast", broadcast)))
			)
			//返回
			callback(GlobalData.getInstance().callbackOptions(mCodeState.GET_WIFI_INFO_SUCCESS, options))

			
		}		
	}
	
	fun isWifiEnabled():Boolean {
		val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager;
		return wifiManager.isWifiEnabled
	}

	fun isWifiConnected():Boolean {
		val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
		val info = cm.getActiveNetworkInfo()
		// Returns true only when an active network exists, is connected and is of Wi-Fi type.
		if (info != null && info.isConnected && info.getType() == ConnectivityManager.TYPE_WIFI)
        { 
			return true
        } 
		return false
	}
	
	fun checkPermisAll(callback: (option: MegOption) -> Unit): Boolean {
		// Order matters: a disabled radio reports the not-open code before the connection check
		// runs.
		if(!this.isWifiEnabled()) {
			callback(GlobalData.getInstance().callbackOptions(mCodeState.PERMIS_WIFI_NOT_OPEN))
			return false
		}
		
		if(!this.isWifiConnected()) {
			callback(GlobalData.getInstance().callbackOptions(mCodeState.PERMIS_WIFI_NOT_CONNECT))
			return false
		}
		return true
	}
	// digit：每组位数，ranks：组数
	fun randomStr(digit: Number, ranks: Number):String {
		fun random(number:Number):String {
			val str = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"//按需求可自定义定义好的数据
			var code:String = "";
			var i:Number = 0
			while (i < number) {
				// The index is the floor of a value in [0, 36), so it stays between 0 and 35.
				val rand_idx = Math.floor(Math.random() * str.length)
				code += str.charAt(rand_idx)
				i++
			}
			return code;
		}
		var digitStr = ""
		var i:Number = 0
		while (i < ranks) {
			if (i == 0) {
				digitStr = digitStr + "${random(digit)}"
			} else {
				digitStr = digitStr + "-${random(digit)}"
			}
			i++
		}
		return digitStr;
	}
}
