package com.qihoo.flexcloud.core.util;

import com.qihoo.flexcloud.module.StateCallback;

/**
 * Delivers a result value to StateCallback.onEnd when run.
 */
final class SecondaryProgressRunnable implements Runnable {
	final StateCallback listener;

	final int value;

	SecondaryProgressRunnable(StateCallback listener, int value) {
		this.listener = listener;
		this.value = value;
	}

	@Override
	public void run() {
		listener.onEnd(value);
	}
}
