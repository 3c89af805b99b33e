/*
 * Carries an error code and message to an ErrorCallback, passing both to onError when the
 * dispatcher runs this task.
 */
package com.qihoo.flexcloud.core.util;

import com.qihoo.flexcloud.module.ErrorCallback;

final class CallbackRunnable implements Runnable {

	final ErrorCallback callback;

	final int code;

	final String message;

	CallbackRunnable(ErrorCallback callback, int code, final String message) {
		this.callback = callback;
		this.code = code;
		this.message = message;
	}

	@Override
	public void run() {
		callback.onError(code, message);
	}
}
