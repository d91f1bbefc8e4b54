/*
 * Writes a list of strings into a named file under a given directory and reports the outcome
 * through the option's callback. createAllFile first asks checkPermis whether the directory may be
 * written. It then creates the directory if it is missing, writes the file, and replies with the
 * absolute path. Each failure replies with its own code and stops. checkPermis compares canonical
 * paths, so symlinks and .. segments are judged by where they really lead.
 */
package uts.sdk.modules.xweFileManager

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsArrayOf
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

open class CreateFile {

	/**
	 * 创建文件并写入 messages（UTF-8）：目录不存在时先创建；fileType 为后缀，未给时为 txt；
	 * append 为 true 时追加，否则覆盖。format 有值时写在每条数据之后（如 "\n" 一条一行），
	 * 无值时各条数据原样相连写入。
	 */
	open fun createAllFile(option: CreateTxtOption) {
		val dir = File(option.dirPath)
		if (!this.checkPermis(dir)) {
			option.callback?.invoke(GlobalData.ins.callback(mCodeState.PERMIS_STATE_NOT))
			return
		}
		// mkdirs also creates missing parents. Only a failed mkdirs on a directory that does not
		// exist aborts.
		if (!dir.exists() && !dir.mkdirs()) {
			option.callback?.invoke(GlobalData.ins.callback(mCodeState.CREATE_DIRECTORY_FAILED))
			return
		}
		val fileType = if (option.fileType.isNullOrEmpty()) "txt" else option.fileType
		// For example, fileName book with no fileType gives book.txt.
		val file = File(dir, option.fileName + "." + fileType)
		try {
			OutputStreamWriter(FileOutputStream(file, option.append), Charsets.UTF_8).use { writer ->
				for (message in option.messages) {
					writer.write(message)
					// With format "\n" and messages [a, b], the file holds a, newline, b, newline.
					// The separator also follows the last entry.
					if (option.format != null) writer.write(option.format!!)
				}
			}
		} catch (e: Throwable) {
			// Any error from opening or writing ends here. use has already closed the writer, and
			// no path is returned.
			option.callback?.invoke(GlobalData.ins.callback(mCodeState.CREATE_FILE_FAILED))
			return
		}
		val obj = UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("path", file.getAbsolutePath()))))
		option.callback?.invoke(GlobalData.ins.callback(mCodeState.CREATE_FILE_SUCCESS, obj))
	}

	/**
	 * 写入公共外部存储（本应用 Android/data 目录之外）要存储权限：Android 11 及以上且
	 * targetSdk >= 30 时要“所有文件访问”，否则要 WRITE_EXTERNAL_STORAGE。其它位置不查。
	 */
	open fun checkPermis(dir: File): Boolean {
		val path = dir.getCanonicalPath()
		val extRoot = Environment.getExternalStorageDirectory().getCanonicalPath()
		val appExtDir = context.getExternalFilesDir(null)?.getParentFile()?.getCanonicalPath()
		// The separator test keeps a sibling such as /storage/emulated/01 from counting as under
		// /storage/emulated/0.
		val isUnder = { root: String -> path == root || path.startsWith(root + File.separator) }
		// Paths outside external storage, and anything under the app's own folder (the parent of
		// its external files dir), return true without a permission check.
		if (!isUnder(extRoot) || (appExtDir != null && isUnder(appExtDir))) {
			return true
		}
		if (mInfo.versionSdkCode >= Build.VERSION_CODES.R && mInfo.appTargetSdkVersion >= Build.VERSION_CODES.R) {
			return Environment.isExternalStorageManager()
		}
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
	}
}
