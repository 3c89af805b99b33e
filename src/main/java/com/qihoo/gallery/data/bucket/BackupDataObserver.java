/*
 * Passes backup data updates from BackupDataManager into the shared DataManager cache and then
 * sends the whole map to listeners on the main thread.
 */
package com.qihoo.gallery.data.bucket;

import com.qihoo.utils.Logger;

import java.util.Map;

class BackupDataObserver implements BackupDataManager.BackupDataListener {
	final DataManager dataManager;

	BackupDataObserver(final DataManager dataManager) {
		this.dataManager = dataManager;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public synchronized void onDataChanged(Boolean changed, Map list) {
		Logger.debug("BackupDataManager", " DataManager onBackupDataChanged begin");
		// The map is rebuilt first because loadSystemData replaces imageModes, and syncBackupModes
		// must then work on the new map.
		if (changed) {
			dataManager.loadSystemData();
		}
		dataManager.syncBackupModes(list);
		dataManager.dispatchMapData(dataManager.imageModes);
		Logger.debug("BackupDataManager", " DataManager onBackupDataChanged end");
	}
}
