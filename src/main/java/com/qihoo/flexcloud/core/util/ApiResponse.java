package com.qihoo.flexcloud.core.util;

import java.util.Map;

/**
 * Result of one api call: the http status and body, and the errno/errmsg the server put in the
 * json envelope.
 */
public class ApiResponse {
	public String url;
	public int statusCode;
	public Map<String, String> headers;
	public Map<String, String> cookies;
	public String responseText;
	public byte[] responseBytes;
	public int errorCode;
	public String errorMessage;

	@Override
	public String toString() {
		return "ApiResponse{url=" + url + ", statusCode=" + statusCode + ", errorCode=" + errorCode
				+ ", errorMessage=" + errorMessage + "}";
	}
}
