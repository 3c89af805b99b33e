package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.data.loader.DataLoadingState;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;

import java.util.Map;

class CloudDataCallback implements DataLoadingState.LoadCallback {
  final BackupDataManager manager;

  CloudDataCallback(BackupDataManager backupDataManager) {
    manager = backupDataManager;
  }

  @Override
  public void onDataLoadFailed() {
    Logger.debug(BackupDataManager.LOG_TAG, "getListFromCloud onDataLoadFailed");
    manager.sendCloudDataEndBroadcast();
    manager.loading = false;
  }

  @Override
  public void onDataLoadSuccess(Map data) {
    Logger.debug(BackupDataManager.LOG_TAG, "getListFromCloud onDataLoadSuccess size:" + data.size());
    manager.cloudData = data;
    manager.cloudDataLoaded = true;
    manager.mergeIfLoaded();
    manager.sendCloudDataEndBroadcast();
    if (Logger.isDebug()) {
      ToastUtils.showShort(AppContext.getContext(), "获取云盘网络数据成功：" + data.size());
    }
  }
}
