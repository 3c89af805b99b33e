/*
 * Rebuilds the manager's id-to-image map whenever the album bucket changes, keeping only non-null
 * ImageMode entries whose mModeType is not 2.
 */
package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.utils.Logger;

import java.util.List;

class ImageListCallback implements BucketDataManager.BucketDataChangeListener {
  final BackupDataManager manager;

  ImageListCallback(BackupDataManager backupDataManager) {
    manager = backupDataManager;
  }

  @Override
  public void onBucketChanged(List<BaseMode> list) {
    synchronized (manager.imagePathMap) {
      manager.imagePathMap.clear();
      for (BaseMode mode : list) {
        if (mode != null && mode instanceof ImageMode && ((ImageMode) mode).mModeType != 2) {
          // Key is String.valueOf(mId), e.g. id 42 gives "42", matching the last path segment that
          // onBackupSuccess looks up.
          manager.imagePathMap.put(String.valueOf(mode.mId), mode);
        }
      }
      Logger.debug(BackupDataManager.LOG_TAG, "muriPathMap size=" + manager.imagePathMap.size());
    }
  }
}
