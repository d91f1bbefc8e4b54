package uts.sdk.modules.xweFileManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

//返回数据
open class MegOption(
	/**原本code*/
	@JsonNotNull
	open var code: Number,
	/**原本msg*/
	@JsonNotNull
	open var message: String,
	/**数据体*/
	open var data: UTSJSONObject? = null,
) : UTSObject() {}
