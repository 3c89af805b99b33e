/*
 * Runs on the main thread for syncCloud: a forced sync starts a full cloud sync, passing whether
 * server data is ready, otherwise only the existing sync is refreshed.
 */
package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.yunpan.CloudPhotoManager;
import com.qihoo.utils.AppContext;

class CloudSyncTask implements Runnable {
  final BackupDataManager manager;
  final boolean loadFromServer;

  CloudSyncTask(BackupDataManager backupDataManager, boolean loadFromServer) {
    manager = backupDataManager;
    this.loadFromServer = loadFromServer;
  }

  @Override
  public void run() {
    if (loadFromServer) {
      CloudPhotoManager.getInstance().startSync(
          AppContext.getAppContext(), manager.serverDataReady);
    } else {
      CloudPhotoManager.getInstance().refreshSync();
    }
  }
}
