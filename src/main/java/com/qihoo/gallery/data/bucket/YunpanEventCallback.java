/*
 * Adapts backup-and-restore events to the manager: item changes go to restoreMode, resolved paths
 * to onThumbnailDone, new photo sets to filterBackedUp, which trims the set in place, and updated
 * photo nodes to onPhotoNodesLoaded.
 */
package com.qihoo.gallery.data.bucket;

import com.qihoo.flexcloud.module.photo.PhotoBackupItem;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.yunpan.BackupAndRestoreManager;

import java.util.ArrayList;
import java.util.HashSet;

class YunpanEventCallback implements BackupAndRestoreManager.BackupListener {
  final BackupDataManager manager;

  YunpanEventCallback(BackupDataManager backupDataManager) {
    manager = backupDataManager;
  }

  @Override
  public void onItemChanged(BaseMode mode, String uids, int eventType, int eventState) {
    manager.restoreMode(mode, uids, eventType, eventState);
  }

  @Override
  public void onPathResolved(String nidArg, String localPath) {
    manager.onThumbnailDone(nidArg, localPath);
  }

  @Override
  public void onPhotoSetUpdated(HashSet<PhotoBackupItem> backupPhotos) {
    manager.filterBackedUp(backupPhotos);
  }

  @Override
  public void onPhotoNodesUpdated(ArrayList<PhotoNode> photoNodes) {
    manager.onPhotoNodesLoaded(photoNodes);
  }
}
