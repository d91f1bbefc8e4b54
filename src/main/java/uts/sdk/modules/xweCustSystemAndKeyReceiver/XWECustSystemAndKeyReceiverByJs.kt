/*
 * Adapts the inherited listener methods for JavaScript callers by wrapping each UTSCallback in a
 * Kotlin lambda, or rebuilding a BroadcastArrOptionJSONObject as a BroadcastArrOption, and then
 * delegating to the base method. No state is added, so registration still flows through the base
 * class's shared objects.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import io.dcloud.uts.UTSCallback

open class XWECustSystemAndKeyReceiverByJs : XWECustSystemAndKeyReceiver() {

    /**
     * createBroadcastReceiverByJs
     * 创建广播监听器，用于接收系统广播事件。
     * 无
     */
    open fun createBroadcastReceiverByJs( option: BroadcastArrOptionJSONObject ){
        // A new BroadcastArrOption is built on every call, copying type and forwarding results to
        // option.callback only when it is non-null.
        createBroadcastReceiver(BroadcastArrOption(option.type) { res -> option.callback?.invoke(res)})
    }

    /**
     * offBroadcastReceiverByJs
     * 关闭广播监听器，停止接收系统广播事件。
     * 无
     */
    open fun offBroadcastReceiverByJs( option: BroadcastArrOptionJSONObject ){
        // This builds a fresh option whose lambda is a different object from the one registered,
        // so unregistering cannot rely on lambda identity.
        offBroadcastReceiver(BroadcastArrOption(option.type) { res -> option.callback?.invoke(res)})
    }

    /**
     * createNetworkChangeListenerByJs
     * 创建网络变化监听器，用于接收网络状态的改变事件。
     * 无
     */
    open fun createNetworkChangeListenerByJs( callback: UTSCallback ){
         createNetworkChangeListener { option ->
            callback.invoke(option)
        }
    }

    /*
     * offNetworkChangeListenerByJs
     * 关闭网络变化监听器，停止接收网络状态的改变事件。
     * 无
     */
    open fun offNetworkChangeListenerByJs( callback: UTSCallback? ){
         // A non-null lambda is always passed, even when callback is null, and that lambda then
         // does nothing when it is invoked.
         offNetworkChangeListener {
             callback?.invoke(it)
        }
    }

    /**
     * createMediaKeyListenerByJs
     * 注册一个本地的 MediaSessionCompat 进行按键事件接受
     */
    open fun createMediaKeyListenerByJs( callback: UTSCallback ){
        createMediaKeyListener {
            callback.invoke(it)
        }
    }

    /**
     * offMediaKeyListenerByJs
     * 关闭媒体按键事件监听器，停止接收媒体按键事件。
     * 无
     */
    open fun offMediaKeyListenerByJs( callback: UTSCallback? = null ) {
        // As in the network case, the base method never receives null here, so its null default is
        // never used.
        offMediaKeyListener {
            callback?.invoke(it)
        }
    }

    /**
     * createAudioFocusListenerByJs
     * 创建音频焦点监听器，用于接收音频焦点变化事件。
     * 无
     */
    open fun createAudioFocusListenerByJs( callback: UTSCallback ){
        createAudioFocusListener {
            callback.invoke(it)
        }
    }

    /**
     * offAudioFocusListenerByJs
     * 关闭音频焦点监听器，停止接收音频焦点变化事件。
     * 无
     */
    open fun offAudioFocusListenerByJs( callback: UTSCallback? = null ){
        offAudioFocusListener {
            callback?.invoke(it)
        }
    }

    /**
     * getSystemInfoByJs
     * 获取系统信息。
     * @returns 系统信息对象。
     */
    open fun getSystemInfoByJs(): SystemInfoData {
        return getSystemInfo()
    }

    /**
     * requestAudioFocusByJs
     * 请求音频焦点。
     */
    open fun requestAudioFocusByJs( callback: UTSCallback ) {
        requestAudioFocus {
            callback.invoke(it)
        }
    }


}
