/*
 * Calls onFinish on the captured FinishCallback when run, so completion is reported on the thread
 * that executes it.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.FinishCallback;

class ServiceStopRunnable implements Runnable {
	final ContactManager manager;
	final FinishCallback task;

	ServiceStopRunnable(ContactManager contactManager, FinishCallback callback) {
		manager = contactManager;
		task = callback;
	}

	@Override
	public void run() {
		task.onFinish();
	}
}
