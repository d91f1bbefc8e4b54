/*
 * Converts the JavaScript-facing option object into a CreateTxtOption and hands it to the
 * inherited createAllFile.
 */
package uts.sdk.modules.xweFileManager

open class XWEFileManagerByJs : XWEFileManager() {
	open fun createAllFileByJs(option : CreateTxtOptionJSONObject){
		// The callback passed on is always non-null; it does nothing when option.callback is null.
		createAllFile(CreateTxtOption(
			dirPath = option.dirPath,
			fileName = option.fileName,
			messages = option.messages,
			append = option.append,
			format = option.format,
			fileType = option.fileType,
			callback = { res: MegOption ->
				option.callback?.invoke(res)
			}
		))
	}
}
