package com.qihoo.flexcloud.core.util;

import com.qihoo.flexcloud.module.CompleteCallback;

/**
 * Calls CompleteCallback.onComplete when run.
 */
final class StatusRunnable implements Runnable {
	final CompleteCallback callback;

	StatusRunnable(CompleteCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.onComplete();
	}
}
