/*
 * Watches the system default network and reports each change as a code-and-data payload.
 * registerReceiver stores the JS callback in GlobalData. It registers the given callback object
 * with ConnectivityManager at most once per instance, using registerState as the guard, and then
 * replies with a create-success code. onAvailable and onLost both go through networkChange, which
 * classifies the transport and sends the payload through GlobalData. unregisterNetworkCallback
 * undoes the registration and clears the stored callback.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsArrayOf

/**
 * 系统默认网络变化回调
 */
class NetworkChangeCallback : ConnectivityManager.NetworkCallback() {

  /**
   * 注册状态
   */
  private var registerState: Boolean = false

  /**
   * 注册默认网络回调，变化通过 GlobalData 的网络回调返回
   */
  fun registerReceiver(networkChangeCallback: NetworkChangeCallback, callback: (MegOption) -> Unit) {
    // The stored callback is replaced on every call, even when already registered. A repeat
    // registration therefore only changes who receives the events.
    GlobalData.instance.setNetworkChangeCallBack(callback)
    // This guard stops a repeated call from registering the same callback object twice, which
    // ConnectivityManager does not allow.
    if (!registerState) {
      val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      connectivityManager.registerDefaultNetworkCallback(networkChangeCallback)
      registerState = true
    }
    // The create-success reply is sent on every call, whether or not this call did the
    // registering.
    callback(GlobalData.instance.callbackOptions(mCodeState.CREATE_NETWORKCHANGE_ON_SUCCESS))
  }

  /**
   * 注销网络回调
   */
  fun unregisterNetworkCallback(networkChangeCallback: NetworkChangeCallback, callback: ((MegOption) -> Unit)? = null) {
    if (registerState) {
      val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      connectivityManager.unregisterNetworkCallback(networkChangeCallback)
      registerState = false
    }
    // The stored callback is cleared even when nothing was registered. With the default null
    // callback, no reply is sent.
    GlobalData.instance.setNetworkChangeCallBack(null)
    callback?.invoke(GlobalData.instance.callbackOptions(mCodeState.OFF_NETWORKCHANGE_ON_SUCCESS))
  }

  override fun onAvailable(network: Network) {
    networkChange("available", true, network)
  }

  override fun onLost(network: Network) {
    networkChange("lost", false, network)
  }

  /**
   * 返回变化内容：change 事件，isConnected 是否连接，networkType 网络类型
   */
  private fun networkChange(change: String, isConnected: Boolean, network: Network) {
    // A lost network skips the capability lookup and reports isConnected false with type none.
    var networkType = "none"
    if (isConnected) {
      val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val capabilities = connectivityManager.getNetworkCapabilities(network)
      networkType = "other"
      // Null capabilities give unknown. A connected transport other than the three checked keeps
      // the type other. Wi-Fi is tested first, so a network with both wifi and cellular transports
      // reports wifi.
      if (capabilities == null) {
        networkType = "unknown"
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        networkType = "wifi"
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        networkType = "cellular"
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        networkType = "ethernet"
      }
    }
    val dataMap = UTSJSONObject(Map<String, Any?>(utsArrayOf(
      utsArrayOf<Any?>("change", change),
      utsArrayOf<Any?>("isConnected", isConnected),
      utsArrayOf<Any?>("networkType", networkType)
    )))
    // The payload has the form {change, isConnected, networkType}, for example lost/false/none,
    // and is sent with the network-change success code.
    GlobalData.instance.getNetworkChangeCallBack(GlobalData.instance.callbackOptions(mCodeState.NETWORKCHANGE_ON_SUCCESS, dataMap))
  }
}
