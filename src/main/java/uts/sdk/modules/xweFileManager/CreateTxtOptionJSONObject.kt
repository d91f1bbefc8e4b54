/*
 * Holds the file-writing options as they arrive from JavaScript, with the callback as a
 * UTSCallback; XWEFileManagerByJs copies these fields into a CreateTxtOption.
 */
package uts.sdk.modules.xweFileManager

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CreateTxtOptionJSONObject : UTSJSONObject() {
	/**
	 * Reading dirPath, fileName or messages before they are set throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var dirPath: String
	lateinit var fileName: String
	/**
	 * 写入数据
	 */
	lateinit var messages: UTSArray<String>

	/**
	 * 二次写入
	 */
	var append: Boolean = false
	/**
	 * 是否格式化
	 */
	var format: String? = null
	/**
	 * 文件后缀
	 */
	var fileType: String? = null

	/**回调*/
	var callback: UTSCallback? = null
}
