/*
 * Wraps a NanoHTTPD session, copying its parameters, method, headers and URI at construction and
 * then parsing the body. The files map filled by that parse is checked for a "postData" entry,
 * which is parsed as JSON into postData; otherwise postData stays null.
 */
package uts.sdk.modules.xweWifiSendBook

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method

import io.dcloud.uts.JSON

import java.util.HashMap

class AnalyRequest {
	var session: IHTTPSession?
	var method: Method? = null;
	var parameters: Map<String, List<String>>? = null;
	var header: Map<String, String> = HashMap();
	var url: String = "";
	var files: Map<String, String> = HashMap();
	var postData: Any? = null
	var contentType:String = "";
	constructor(session: IHTTPSession) {
		this.session = session
		this.parameters = session.getParameters()
		this.method = session.getMethod()
		this.header = session.getHeaders()
		this.url = session.getUri()
		this.files = HashMap()
		
		this.contentType = header.get("content-type") ?: ""
		// Must run before postData is read, since this call is what fills files; NanoHTTPD's
		// parseBody can throw IOException or ResponseException out of the constructor.
		session.parseBody(files);
		postData = if(files.get("postData") != null){
			 JSON.parse(files.get("postData")!!)
		} else null
	}
}
