/*
 * Runs a NanoHTTPD server that sends POST requests for /uploadFile and /dataControl to
 * mApiUploadFile and mApiDataControl, and answers requests of any other method with a file from
 * the app's uploadFile assets. Before routing, requestHandle rewrites the content-type header. The
 * constructor fills the extension-to-MIME table once, and getMimeType reads it when assets are
 * served. Any failure while serving an asset becomes the serviceError page.
 */
package uts.sdk.modules.xweWifiSendBook

import fi.iki.elonen.NanoHTTPD

import io.dcloud.uts.Map
import io.dcloud.uts.compareTo
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase

import java.io.InputStream

open class LocalServer: NanoHTTPD {
	/**
	 * Maps a lowercase extension to a MIME type. It is null until loadMimeTable runs, and
	 * getMimeType falls back to a binary stream while it is null.
	 */
	protected var MIME_TYPES_TABLE: Map<String, String>?;

	constructor(hostname: String, port: Int): super(hostname, port) {
		this.MIME_TYPES_TABLE = null;
		// Filled during construction so the table exists before serve handles any request.
		this.loadMimeTable();
	}

	override fun serve(session: IHTTPSession): Response {
		return this.requestHandle(session);
	}
	
	open fun requestHandle(session: IHTTPSession): Response {
		// NanoHTTPD's tryUTF8 adds a UTF-8 charset when the header names none, and writing the
		// header back lets the API handlers parse the body with that charset.
		var contentType = ContentType(session.getHeaders().get("content-type")).tryUTF8();
		session.getHeaders().put("content-type", contentType.getContentTypeHeader());
		var mAnalyRequest = AnalyRequest(session);
		// Only POST reaches the API handlers, and an unknown POST path gets a 500 with
		// "Non-existent API". Every other method is treated as a static file request.
		if (Method.POST == mAnalyRequest.method) {
			if (mAnalyRequest.url == "/uploadFile") {
				return mApiUploadFile.requestHandle(session, mAnalyRequest);
			} else if (mAnalyRequest.url == "/dataControl") {
				return mApiDataControl.requestHandle(session, mAnalyRequest);
			} else {
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "Non-existent API");
			};
		} else {
			return this.openUploadFilePage(mAnalyRequest);
		};
	}

	open fun openUploadFilePage(mAnalyRequest: AnalyRequest): Response {
		try {
			var assetManager = context.getAssets();
			// Example: "/css/app.css" opens asset "uploadFile/css/app.css" as text/css. Root "/"
			// is overridden below to index.html as text/html.
			var contentType: String = this.getMimeType(mAnalyRequest.url);
			var stream: InputStream;
			if (mAnalyRequest.url == "/") {
				contentType = "text/html";
				stream = assetManager.open("uploadFile/index.html");
				
			} else {
				stream = assetManager.open("uploadFile" + mAnalyRequest.url);
			};
			
			return newChunkedResponse(Response.Status.OK, contentType, stream);
		}  catch (e: Throwable) {
			return serviceError();
		}
	}

	/**
	 * Type 0, the default, returns the HTML error page, and any other value returns the plain text
	 * "Error".
	 */
	open fun serviceError(type: Number=0): Response {
		if (type == 0) {
			return newFixedLengthResponse("""
				<html>
					<body>
						<h1>Service error</h1>
					</body>
				</html>
			""");
		}
		return newFixedLengthResponse("Error");
	}

	// Looks up the MIME type by file extension, falling back to a binary stream
	open fun getMimeType(url: String): String {
		// With no dot this is -1, so substring(0) takes the whole URL. The index check below then
		// discards it. Example: "/a/b.PNG" gives index 4 and suffix "png", so image/png.
		// "/v1.2/file" gives suffix "2/file", which is not in the table, so
		// application/octet-stream.
		var index: Number = url.lastIndexOf(".");
		var suffix: String = (url.substring(index + 1)).toLowerCase();
		var mimeType: String = "application/octet-stream";
		if ((this.MIME_TYPES_TABLE != null) && (index >= 0)) {
			mimeType = this.MIME_TYPES_TABLE?.get(suffix) ?: mimeType;
		};
		return mimeType;
	}

	open fun loadMimeTable(): Unit {
		// The null check makes repeat calls do nothing and keeps the first table.
		if (this.MIME_TYPES_TABLE == null) {
			this.MIME_TYPES_TABLE = Map<String, String>();
			var o: Map<String, String> = this.MIME_TYPES_TABLE!!;
			o.set("css", "text/css");
			o.set("htm", "text/html");
			o.set("html", "text/html");
			o.set("xml", "text/xml");
			o.set("java", "text/x-java-source, text/java");
			o.set("md", "text/plain");
			o.set("txt", "text/plain");
			o.set("asc", "text/plain");
			o.set("gif", "image/gif");
			o.set("jpg", "image/jpeg");
			o.set("jpeg", "image/jpeg");
			o.set("png", "image/png");
			o.set("svg", "image/svg+xml");
			o.set("mp3", "audio/mpeg");
			o.set("m3u", "audio/mpeg-url");
			o.set("mp4", "video/mp4");
			o.set("ogv", "video/ogg");
			o.set("flv", "video/x-flv");
			o.set("mov", "video/quicktime");
			o.set("swf", "application/x-shockwave-flash");
			o.set("js", "application/javascript");
			o.set("pdf", "application/pdf");
			o.set("doc", "application/msword");
			o.set("ogg", "application/x-ogg");
			o.set("zip", "application/octet-stream");
			o.set("exe", "application/octet-stream");
			o.set("class", "application/octet-stream");
			o.set("m3u8", "application/vnd.apple.mpegurl");
			o.set("ts", "video/mp2t");
			o.set("ico", "image/x-icon");
		}
	}
}
