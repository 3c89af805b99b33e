package com.qihoo.flexcloud.core.util;

/**
 * Keeps the response of the api call running on the current thread.
 */
public class ResponseHelper {
	private static final ThreadLocal<ApiResponse> CURRENT = new ThreadLocal<ApiResponse>();

	public static void attach(ApiResponse response) {
		CURRENT.set(response);
	}

	public static ApiResponse current() {
		return CURRENT.get();
	}
}
