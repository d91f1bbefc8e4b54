/*
 * Tests createAllFileByJs, which writes an option's messages into dirPath/fileName plus an
 * extension and answers once through the option's callback. create builds that option, runs the
 * call and insists on exactly one reply. The first test covers creating missing folders,
 * appending, replacing and a folder that cannot be made. The second covers shared storage, where
 * all-files access is required, an unset format, and fileType choosing the extension.
 */
package uts.sdk.modules.xweFileManager

import android.app.AppOpsManager
import android.os.Environment
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
	/**
	 * format defaults to a newline written after each message, so lines a and b give "a\nb\n";
	 * with no fileType the file ends in .txt.
	 */
	private fun create(dir: File, append: Boolean, vararg lines: String, format: String? = "\n", fileType: String? = null): MegOption {
		val got = ArrayList<MegOption>()
		val option = CreateTxtOptionJSONObject()
		option.dirPath = dir.path
		option.fileName = "notes"
		option.messages = utsArrayOf(*lines)
		option.append = append
		option.format = format
		option.fileType = fileType
		option.callback = object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? = got.add(args[0] as MegOption)
		}
		XWEFileManagerByJs().createAllFileByJs(option)
		assertEquals(1, got.size)
		return got[0]
	}

	@Test
	fun createAllFileByJs_createsAppendsReplaces() {
		// books/new does not exist yet, so the first call has to create both folders.
		val dir = File(context.getExternalFilesDir(null), "books/new")
		val file = File(dir, "notes.txt")
		val first = create(dir, false, "a", "b")
		assertEquals(100, first.code)
		assertEquals(file.absolutePath, first.data!!["path"])
		assertEquals("a\nb\n", file.readText())
		assertEquals(100, create(dir, true, "c").code)
		assertEquals("a\nb\nc\n", file.readText())
		assertEquals(100, create(dir, false, "d").code)
		assertEquals("d\n", file.readText())
		// A folder under a plain file cannot be made.
		assertEquals(1001, create(File(file, "sub"), false, "x").code)
	}

	@Test
	fun sharedStorageNeedsAllFilesAccess_formatAndType() {
		val app = RuntimeEnvironment.getApplication()
		val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
		val dir = File(Environment.getExternalStorageDirectory(), "Books")
		ShadowEnvironment.addExternalDir(dir.parent!!) // Robolectric lists no storage volume by itself
		appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
		// With access denied the call answers -20 and creates nothing, not even the folder.
		val denied = create(dir, false, "a")
		assertEquals(-20, denied.code)
		assertEquals("Permission not met", denied.message)
		assertFalse(dir.exists())
		appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
		// No format: the messages are written one after another; fileType names the extension.
		assertEquals(100, create(dir, false, "a", "b", format = null, fileType = "md").code)
		assertEquals("ab", File(dir, "notes.md").readText())
	}
}
