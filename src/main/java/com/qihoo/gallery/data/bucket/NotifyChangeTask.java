/*
 * Main-thread task that passes a deletion time to the content observer's setStartTime, skipped
 * once release has cleared the observer.
 */
package com.qihoo.gallery.data.bucket;

class NotifyChangeTask implements Runnable {
	final DataManager dataManager;
	final long time;
	NotifyChangeTask(final DataManager dataManager, final long time) {
		this.dataManager = dataManager;
		this.time = time;
	}

	@Override
	public void run() {
		if (dataManager.contentObserver != null) {
			dataManager.contentObserver.setStartTime(time);
		}
	}
}
