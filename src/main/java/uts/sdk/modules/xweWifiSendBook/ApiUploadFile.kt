/*
 * Handles a multipart upload to the embedded NanoHTTPD server by copying each uploaded file into
 * the app's external files folder and answering with a JSON code. For each file, it sends a start
 * event through GlobalData's file-transmit callback. It then sends either an end event with name,
 * path and size, or a failed event. A failed copy changes the final code to a read error, but the
 * remaining files are still tried. Every answer, errors included, uses HTTP 200, so the client
 * reads the result from the JSON code.
 */
package uts.sdk.modules.xweWifiSendBook

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsArrayOf

import java.io.File

class ApiUploadFile {
	fun requestHandle(session: IHTTPSession, mAnalyRequest: AnalyRequest): Response {
		// 如果ContentType不是multipart/form-data，则不处理
		if (!mAnalyRequest.contentType.contains("multipart/form-data")) {
			return newFixedLengthResponse(Status.OK, "application/json", JSON.stringify(GlobalData.getInstance().callbackOptions(mCodeState.REQUEST_STATE_CONTENTTYPE_ERROR)))
		}

		// parseBody 已把每个上传文件存为临时文件：键是表单字段名，值是临时文件路径（响应发出后即删）
		if (mAnalyRequest.files.isEmpty()) {
			return newFixedLengthResponse(Status.OK, "application/json", JSON.stringify(GlobalData.getInstance().callbackOptions(mCodeState.REQUEST_STATE_NOT_FILE)))
		}

		// 模式 0 存入 wifiFile，其它模式（搬运）存入 relocateFile
		val dirName = if (GlobalData.getInstance().serverMode.toDouble() == 0.0) mConstant.APP_EXT_CONT_WIFIFILE else mConstant.APP_EXT_CONT_RELOCATEFILE
		val saveDir = File(context.getExternalFilesDir(null), dirName)
		// The code starts as success and can only change to the error code. For example, one
		// failed file out of three still marks the whole request failed.
		var code = mCodeState.REQUEST_STATE_SUCCESS
		for ((key, tmpPath) in mAnalyRequest.files) {
			// 文件字段的参数值是上传时的原文件名
			val name = mAnalyRequest.parameters?.get(key)?.firstOrNull() ?: File(tmpPath).getName()
			GlobalData.getInstance().getFileTransmitCallback(GlobalData.getInstance().callbackOptions(mCodeState.SAVE_FILE_START, UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("name", name))))))
			var saved: File? = null
			try {
				saveDir.mkdirs()
				// Overwrite is on, so an upload with an existing name replaces the earlier file.
				// Any exception leaves saved null.
				saved = File(tmpPath).copyTo(File(saveDir, name), true)
			} catch (e: Throwable) {
			}
			if (saved != null) {
				val obj = UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("name", name), utsArrayOf("path", saved.getAbsolutePath()), utsArrayOf("size", saved.length()))))
				GlobalData.getInstance().getFileTransmitCallback(GlobalData.getInstance().callbackOptions(mCodeState.SAVE_FILE_ENDED, obj))
			} else {
				code = mCodeState.REQUEST_STATE_READ_FILE_ERROR
				GlobalData.getInstance().getFileTransmitCallback(GlobalData.getInstance().callbackOptions(mCodeState.SAVE_FILE_FAILED, UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("name", name))))))
			}
		}
		return newFixedLengthResponse(Status.OK, "application/json", JSON.stringify(GlobalData.getInstance().callbackOptions(code)))
	}

}
