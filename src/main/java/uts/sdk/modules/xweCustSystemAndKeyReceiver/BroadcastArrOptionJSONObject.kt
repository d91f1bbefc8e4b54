/*
 * JSON-object form of the multi-type options; type is lateinit, so reading it before it is set
 * throws.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class BroadcastArrOptionJSONObject : UTSJSONObject() {
    open lateinit var type: UTSArray<String>

    // 回调
    open var callback: UTSCallback? = null
}
