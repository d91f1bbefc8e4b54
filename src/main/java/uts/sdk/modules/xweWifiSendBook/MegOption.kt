/*
 * Result passed to the module's callbacks: a numeric code, a message and optional JSON data.
 */
package uts.sdk.modules.xweWifiSendBook

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class MegOption (
	@JsonNotNull
	open var code: Number,
	@JsonNotNull
	open var message: String,
	open var data: UTSJSONObject? = null
) : UTSObject()
