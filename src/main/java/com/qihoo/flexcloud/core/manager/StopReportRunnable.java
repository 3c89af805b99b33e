/*
 * Calls onStopped on the ErrorHandler's listener when run; handle9999 posts it to the main thread.
 */
package com.qihoo.flexcloud.core.manager;

class StopReportRunnable implements Runnable {
	final ErrorHandler owner;

	StopReportRunnable(ErrorHandler errorHandler) {
		this.owner = errorHandler;
	}

	@Override
	public void run() {
		this.owner.listener.onStopped();
	}
}
