package com.qihoo.flexcloud.core.util;

import java.io.IOException;

/**
 * Local storage failure with its SDK code (110 no space, 115/130 write error, 120 file missing).
 */
public class LocalIOException extends IOException {
	public int errorCode;
	public String errorMessage;

	public LocalIOException(int code, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = code;
		this.errorMessage = message;
	}
}
