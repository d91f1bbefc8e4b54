/*
 * Options for listening to a single broadcast event type name, with an optional MegOption
 * callback.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BroadcastOption(
    // 事件类型
    @JsonNotNull
    open var type: String,
    // 回调
    open var callback: ((MegOption) -> Unit)? = null,
) : UTSObject()
