/*
 * Exposes one shared GlobalData instance, whose callback builds MegOption results.
 */
package uts.sdk.modules.xweFileManager

import io.dcloud.uts.UTSJSONObject

open class GlobalData(){

	companion object {
		private var instance = GlobalData();
		val ins: GlobalData
			get() {
				return instance
			}
	}


	/**
	 * The message comes from mCodeState, so an unknown code gets an empty message; data stays null
	 * when obj is null.
	 */
	open fun callback(code : Number, obj : UTSJSONObject? = null):MegOption{
		val option = MegOption(code, mCodeState.getMessage(code))
		if (obj != null) {
			option.data = obj
		}
		return option
	}

}
