/*
 * Forwards DataManager list changes to onCloudListChanged, which reloads cloud data; map loads are
 * ignored.
 */
package com.qihoo.gallery.data.bucket;

import java.util.List;
import java.util.Map;

class PhotoListCallback implements DataChangeListener {
  final BackupDataManager manager;

  PhotoListCallback(BackupDataManager backupDataManager) {
    manager = backupDataManager;
  }

  @Override
  public void onListLoaded(List list) {
    manager.onCloudListChanged(list);
  }

  @Override
  public void onMapLoaded(Map map) {
  }
}
