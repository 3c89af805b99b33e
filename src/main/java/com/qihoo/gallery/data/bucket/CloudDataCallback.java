/*
 * Receives the cloud photo list for a load round: on success it stores the list, marks it loaded
 * and lets the manager merge if server data is in, then sends the end broadcast; failure also
 * sends the broadcast and lets another round start.
 */
package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.data.loader.DataLoadingState;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;

import java.util.Map;

class CloudDataCallback implements DataLoadingState.Callback {
  final BackupDataManager manager;

  CloudDataCallback(BackupDataManager backupDataManager) {
    manager = backupDataManager;
  }

  @Override
  public void onFailure() {
    Logger.debug(BackupDataManager.LOG_TAG, "getListFromCloud onDataLoadFailed");
    manager.sendCloudDataEndBroadcast();
    manager.loading = false;
  }

  @Override
  public void onLoaded(Map data) {
    Logger.debug(BackupDataManager.LOG_TAG, "getListFromCloud onDataLoadSuccess size:" + data.size());
    manager.cloudData = data;
    manager.cloudDataLoaded = true;
    manager.mergeIfLoaded();
    manager.sendCloudDataEndBroadcast();
    if (Logger.isDebug()) {
      ToastUtils.showShort(AppContext.getAppContext(), "获取云盘网络数据成功：" + data.size());
    }
  }
}
