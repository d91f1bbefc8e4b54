/*
 * Options for listening to several broadcast event type names at once, with an optional MegOption
 * callback.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BroadcastArrOption (
    // 事件类型,多个事件
    @JsonNotNull open var type: UTSArray<String>,
    // 回调
    open var callback: ((MegOption) -> Unit)? = null,
) : UTSObject()
