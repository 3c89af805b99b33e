/*
 * Calls onRetry on the owning ErrorHandler's listener when run; handle1102 posts it to the main
 * thread.
 */
package com.qihoo.flexcloud.core.manager;

class ErrorCallbackRunnable implements Runnable {
	final ErrorHandler owner;

	ErrorCallbackRunnable(ErrorHandler errorHandler) {
		this.owner = errorHandler;
	}

	@Override
	public void run() {
		this.owner.listener.onRetry();
	}
}
