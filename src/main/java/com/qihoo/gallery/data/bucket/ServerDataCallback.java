/*
 * Receives server backup records for a load round: on success it stores them, marks them loaded,
 * lets the manager merge if cloud data is in, then marks server data ready; failure clears
 * readiness and lets another round start.
 */
package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.data.loader.DataLoadingState;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;

import java.util.Map;

class ServerDataCallback implements DataLoadingState.Callback {
  final BackupDataManager manager;

  ServerDataCallback(BackupDataManager backupDataManager) {
    manager = backupDataManager;
  }

  @Override
  public void onFailure() {
    Logger.debug(BackupDataManager.LOG_TAG, "asyncServerData onDataLoadFailed");
    manager.serverDataReady = false;
    manager.loading = false;
  }

  @Override
  public void onLoaded(Map data) {
    Logger.debug(BackupDataManager.LOG_TAG, "asyncServerData onDataLoadSuccess size:" + data.size());
    manager.serverData = data;
    manager.serverDataLoaded = true;
    manager.mergeIfLoaded();
    // Readiness is set even when cloud data has not arrived yet and no merge took place.
    manager.serverDataReady = true;
    if (Logger.isDebug()) {
      ToastUtils.showShort(AppContext.getAppContext(), "获取服务端数据成功：" + data.size());
    }
  }
}
