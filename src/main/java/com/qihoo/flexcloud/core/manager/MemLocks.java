package com.qihoo.flexcloud.core.manager;

/**
 * The shared value a Dispatcher returns when it has handled an event and has nothing to hand back.
 */
public final class MemLocks {
	public static final Object lock = new Object();

	private MemLocks() {
	}
}
