package com.qihoo.flexcloud.core.manager;

/**
 * Shared sentinel objects.
 */
public class MemLocks {
	/** Returned by Dispatcher.dispatch when an event was taken in. */
	public static final Object lock = new Object();
}
