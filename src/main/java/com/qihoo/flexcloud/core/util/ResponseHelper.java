package com.qihoo.flexcloud.core.util;

/**
 * The api client hands each response here; nothing in the program reads it back.
 */
public class ResponseHelper {

	/**
	 * The body is empty: every response, null included, is accepted and dropped.
	 */
	public static void attach(ApiResponse response) {
	}
}
