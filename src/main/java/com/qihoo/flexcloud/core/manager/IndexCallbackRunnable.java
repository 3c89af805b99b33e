/*
 * Reports one progress value when run, first to the ContactManager's session tracker and then to
 * the caller's ProgressCallback, so both see the same value in that order.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ProgressCallback;

class IndexCallbackRunnable implements Runnable {
	final ContactManager manager;
	final int index;
	final ProgressCallback callback;

	IndexCallbackRunnable(ContactManager contactManager, int progress, ProgressCallback progressCallback) {
		manager = contactManager;
		index = progress;
		callback = progressCallback;
	}

	@Override
	public void run() {
		manager.session.tracker.onProgress(index);
		callback.onProgress(index);
	}
}
