package com.qihoo.flexcloud.core.util;

/**
 * Failure of an SDK operation; errorResponse holds the server's answer when there was one.
 */
public class ManagedRuntimeException extends RuntimeException {
	public String apiName;
	public String nid;
	public ApiResponse errorResponse;
	public int errorCode;
	public String errorMessage;

	public ManagedRuntimeException(String message) {
		super(message);
		this.errorMessage = message;
	}

	public ManagedRuntimeException(String message, Throwable cause) {
		super(message, cause);
		this.errorMessage = message;
	}

	public ManagedRuntimeException(Throwable cause) {
		super(cause);
		this.errorMessage = cause == null ? null : cause.getMessage();
	}

	public ManagedRuntimeException(String message, ApiResponse response) {
		super(message);
		setResponse(response);
	}

	public ManagedRuntimeException(ApiResponse response) {
		super(response == null ? null : response.errorMessage);
		setResponse(response);
	}

	public ManagedRuntimeException(int code, String message) {
		super(message);
		this.errorCode = code;
		this.errorMessage = message;
	}

	private void setResponse(ApiResponse response) {
		this.errorResponse = response;
		if (response != null) {
			this.errorCode = response.errorCode;
			this.errorMessage = response.errorMessage;
		}
	}
}
