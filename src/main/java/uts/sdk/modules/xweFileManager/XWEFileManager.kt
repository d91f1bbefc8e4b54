/*
 * Public entry point that passes the file-writing options unchanged to the shared mCreateFile.
 */
package uts.sdk.modules.xweFileManager

open class XWEFileManager {
	open fun createAllFile(option:CreateTxtOption){
		mCreateFile.createAllFile(option)
	}
}
