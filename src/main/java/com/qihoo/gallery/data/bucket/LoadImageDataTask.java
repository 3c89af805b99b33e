/*
 * Background body of loadImageData: rebuilds the map, then hands it to
 * BackupDataManager.loadAllData when fromCache, which holds the logged-in flag, is true, and
 * otherwise dispatches it directly.
 */
package com.qihoo.gallery.data.bucket;

class LoadImageDataTask implements Runnable {
	final DataManager dataManager;
	final boolean fromCache;

	LoadImageDataTask(final DataManager dataManager, final boolean cache) {
		this.dataManager = dataManager;
		this.fromCache = cache;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(-16);
		dataManager.loadSystemData();
		if (fromCache) {
			BackupDataManager.getInstance().loadAllData(dataManager.imageModes);
		} else {
			dataManager.dispatchMapData(dataManager.imageModes);
		}
	}
}
