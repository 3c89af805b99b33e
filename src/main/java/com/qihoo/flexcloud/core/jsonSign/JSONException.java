package com.qihoo.flexcloud.core.jsonSign;

public class JSONException extends Exception {
	public JSONException(String message) {
		super(message);
	}
}
