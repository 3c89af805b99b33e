package com.qihoo.flexcloud.core.util;

import com.qihoo.flexcloud.module.StateCallback;

/**
 * Delivers a progress value to StateCallback.onStart when run.
 */
final class ProgressRunnable implements Runnable {
	final StateCallback listener;

	final int progress;

	ProgressRunnable(StateCallback listener, int progress) {
		this.listener = listener;
		this.progress = progress;
	}

	@Override
	public void run() {
		listener.onStart(progress);
	}
}
