package com.qihoo.flexcloud.core.util;

/**
 * Lifecycle of an SDK component: onStart stops it, isCancelled tells whether it is stopped, and
 * onFinish releases what it holds.
 */
public interface TaskListener {
	void onStart();

	/**
	 * True once onStart has stopped the component.
	 */
	boolean isCancelled();

	void onFinish();
}
