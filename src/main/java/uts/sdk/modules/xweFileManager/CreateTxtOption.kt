package uts.sdk.modules.xweFileManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 创建文件的传参
 */
open class CreateTxtOption(
	/**绝对目录*/
	@JsonNotNull
	open var dirPath: String,
	/**文件名字*/
	@JsonNotNull
	open var fileName: String,
	//创建数据
	@JsonNotNull
	open var messages: UTSArray<String>,
	/**
	 * 二次写入
	 */
	@JsonNotNull
	open var append: Boolean = false,
	/**
	 * 是否格式化数据
	 */
	open var format: String? = null,
	/**
	 * 文件后缀
	 */
	open var fileType: String? = null,
	/**回调*/
	open var callback: ((res: MegOption) -> Unit)? = null
) : UTSObject() {}
