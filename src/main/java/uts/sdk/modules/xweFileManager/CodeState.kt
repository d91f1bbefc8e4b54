/*
 * Maps numeric result codes for permission checks and file or directory creation to English
 * messages; getMessage tests the code against each open property in turn, so a subclass can
 * override the values.
 */
package uts.sdk.modules.xweFileManager

open class CodeState{

	/**权限头部code*/
	open val PERMIS_STATE: Number = 20
	/**权限头部webCodeNot*/
	open val PERMIS_STATE_NOT: Number = -20
	/**文件创建成功*/
	open val CREATE_FILE_SUCCESS: Number = 100
	/**文件创建失败*/
	open val CREATE_FILE_FAILED: Number = -100
	/**目录创建失败*/
	open val CREATE_DIRECTORY_FAILED: Number = 1001

	open fun getMessage(code : Number):String{
		if (code == this.PERMIS_STATE){return "Permission ok"}
		if (code == this.PERMIS_STATE_NOT){return "Permission not met"}
		if (code == this.CREATE_FILE_SUCCESS){return "Successfully created file"}
		if (code == this.CREATE_FILE_FAILED){return "File creation failed"}
		if (code == this.CREATE_DIRECTORY_FAILED){return "Failed to create directory"}
		// Any code matching none of the five properties gets an empty message instead of an error.
		return ""
	}

}
