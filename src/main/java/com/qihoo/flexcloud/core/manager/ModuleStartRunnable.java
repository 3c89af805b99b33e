/*
 * Calls onDone on the captured PathListCallback when run, so completion can be signalled later on
 * another thread.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.PathListCallback;

class ModuleStartRunnable implements Runnable {
	final ContactManager manager;
	final PathListCallback task;

	ModuleStartRunnable(ContactManager contactManager, PathListCallback callback) {
		manager = contactManager;
		task = callback;
	}

	@Override
	public void run() {
		task.onDone();
	}
}
