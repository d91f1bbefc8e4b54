/*
 * Turns a parsed request into an HTTP 200 JSON reply whose body is the stringified callbackOptions
 * result for an mCodeState code. Non-JSON content types are rejected first. A numeric "type" is
 * then read from postData: 0 reports serverMode, and 1 reads "total", emits a relocate-start event
 * through getFileTransmitCallback and echoes mode and total. Each call overwrites the stored
 * session and request fields, so they hold the most recent call's values.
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

class ApiDataControl {
	var session: IHTTPSession? = null;
	var mAnalyRequest: AnalyRequest? = null;

	fun requestHandle(session: IHTTPSession, mAnalyRequest: AnalyRequest): Response {
		this.session = session;
		this.mAnalyRequest = mAnalyRequest;
		if (this.session != null && this.mAnalyRequest != null) {
			
			// 如果ContentType不是JSON，则不处理
			if (!this.mAnalyRequest!!.contentType.contains("application/json")) {
				 // A contains test, so a header such as "application/json; charset=utf-8" is still
				 // accepted.
				 return newFixedLengthResponse(Status.OK, "application/json", JSON.stringify(GlobalData.getInstance().callbackOptions(mCodeState.REQUEST_STATE_CONTENTTYPE_ERROR)))
			}
			
			// -- 获取POST参数
			val postData = this.mAnalyRequest!!.postData as UTSJSONObject?;
			
			// The cast throws ClassCastException if "type" is present but not a Number, for
			// example a string "0".
			val type = postData?.get("type") as Number?;
			
			// A missing or unparsable body, or no "type" key, both give the parameter-error code
			// rather than an HTTP error.
			if (postData == null || type == null) {
				return newFixedLengthResponse(Status.OK, "application/json", JSON.stringify(GlobalData.getInstance().callbackOptions(mCodeState.REQUEST_STATE_PARAMETER_ERROR)));
			}

			// type=0,读取设备模式
			if(type == 0){
				
				val dataObj = object : UTSJSONObject() {
					var mode:Number = GlobalData.getInstance().serverMode
				}
				 
				return newFixedLengthResponse(Status.OK, "application/json", JSON.stringify(GlobalData.getInstance().callbackOptions(mCodeState.REQUEST_STATE_SUCCESS,dataObj)));
			}
			
			// type=1,搬运开始
			else if (type == 1) {
				// 获取搬运开始传输的总数
				val totalNumber = postData.get("total") as Number?;
				if (totalNumber == null) {
					return newFixedLengthResponse(Status.OK, "application/json", JSON.stringify(GlobalData.getInstance().callbackOptions(mCodeState.REQUEST_STATE_PARAMETER_ERROR)));
				}
				// The same object, holding mode and total (for example total 12), is sent both to
				// the transmit callback and back to the client.
				val obj = UTSJSONObject(Map(utsArrayOf(utsArrayOf("mode",GlobalData.getInstance().serverMode),utsArrayOf("total",totalNumber))));
				// 输出搬运开始数据
				GlobalData.getInstance().getFileTransmitCallback(GlobalData.getInstance().callbackOptions(mCodeState.INSTRUCT_STATE_RELOCATE_START,obj))
				 
				return newFixedLengthResponse(Status.OK, "application/json", JSON.stringify(GlobalData.getInstance().callbackOptions(mCodeState.REQUEST_STATE_SUCCESS,obj)));
			}
		}

		// Reached when type is neither 0 nor 1, for example type 2, and answers with a plain-text
		// 500.
		return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/html", "Error");
	}

}
