/*
 * Holds module-wide callback state behind a shared singleton. Broadcast callbacks live in a map
 * keyed by event type, and getBroadcastCallBack fires the one matching a type. Media key, audio
 * focus and network change each keep a single callback that a later set replaces. callbackOptions
 * builds the MegOption payload passed to those callbacks, taking its message from mCodeState for
 * the code. debounce cancels the timer from its previous call before scheduling a new one.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.setTimeout

// 定义全局变量
open class GlobalData {
    /**
     * Each GlobalData() gets its own map and callbacks, so registrations made on one object are
     * not visible through another; instance provides the shared one.
     */
    companion object {
        // 创建类的单例
        val instance = GlobalData()
    }
    
    /**
     * 设置广播回调，存入调用设置好的回调函数
     * @param   option：BroadcastOption 
     * @return  void
     */
    open fun setBroadcastCallBack(option: BroadcastOption) {
        // A null callback is ignored and does not remove an existing entry. A non-null callback
        // replaces any earlier one registered for the same type.
        if (option.callback != null) {
            this.broadcastCallBackMap.set(option.type, option.callback!!)
        }
    }
    
    /**
     * 接收广播回调，取出调用回调函数
     * @param   type 回调事件
     * @param   option 回调参数
     * @return  void
     */
    
    open fun getBroadcastCallBack(type: String, option: MegOption) {
        // Types with no registered callback are silently skipped.
        this.broadcastCallBackMap.get(type)?.invoke(option)
    }
    
    /**
     * 清空所有回调Map
     * @return  void
     */
    open fun clearBroadcastCallBack() {
        this.broadcastCallBackMap.clear()
    }
    
    /**
     * 删除指定eventType的回调函数
     * @param   type 回调事件
     * @return  void
     */
    open fun delBroadcastCallBack(type: String) {
        this.broadcastCallBackMap.delete(type)
    }
    
    /**
     * 获取全部已注册广播数量
     * @return  number
     */
    open fun getBroadcastSize(): Number {
        return this.broadcastCallBackMap.size
    }

    open fun callbackOptions(
            code: Number,
            obj: UTSJSONObject? = null
    ): MegOption {
        val option = MegOption(
                code = code,
                message = mCodeState.getMessage(code)
        )
        // When obj is null, data stays unset.
        if (obj != null) {
            option.data =  obj
        }
        return option
    }
    
    /**
    * 媒体按键 全局回调
    * @param callback
    */
   open fun setMediaKeyCallBack(callback: ((MegOption) -> Unit)? = null) {
        // Passing null, or no argument, unregisters the media key callback.
        this.mediaKeyCallBack = callback
    }
    
    open fun getMediaKeyCallBack(option: MegOption) {
    
        if (this.mediaKeyCallBack != null) {
            this.mediaKeyCallBack?.invoke(option)
        }
    }
    
    /**
     * 音频焦点的监听 全局回调
     * @param callback
     */
    open fun setAudioFocusCallBack(callback: ((MegOption) -> Unit)? = null) {
        this.audioFocusCallBack = callback
    }
    
    open fun getAudioFocusCallBack(option: MegOption) {
        if (this.audioFocusCallBack != null) {
            this.audioFocusCallBack?.invoke(option)
        }
    }
    
    /**
     * 网络连接状态 全局回调
     * @param callback
     */
    open fun setNetworkChangeCallBack(callback: ((MegOption) -> Unit)? = null){
        this.networkChangeCallBack = callback
    }
    
    open fun getNetworkChangeCallBack(option: MegOption) {
        if (this.networkChangeCallBack != null) {
            this.networkChangeCallBack?.invoke(option)
        }
    }

    // 防抖：取消上一次未执行的定时任务后重新计时
    open fun debounce(
            fn: () -> Unit,
            delay: Number
    ) {
        // Each call cancels the previous call's timer. With delay 300 and calls at 0 ms and 100
        // ms, fn runs once, at 400 ms.
        if (this.debounceTime != null) {
            clearTimeout(this.debounceTime!!)
        }
        this.debounceTime = setTimeout(
            fn,
            delay
        )
    }
    
    /**
     * Id returned by setTimeout for the most recent debounce call.
     */
    private var debounceTime: Number? = null
    
    // 网络状态变化回调
    private var networkChangeCallBack: ((MegOption) -> Unit)? = null
    
    // 音频焦点变化回调
    private var audioFocusCallBack: ((MegOption) -> Unit)? = null
    
    //多媒体按键 回调
    private var mediaKeyCallBack: ((MegOption) -> Unit)? = null
    
    // 存储回调函数的 Map
    private var broadcastCallBackMap: Map<String, (MegOption) -> Unit> = Map<String, (MegOption) -> Unit>()
}
