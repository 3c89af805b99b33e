/*
 * Receives item-set changes from the cloud photo module and passes them to the backup manager's
 * listeners, on whatever thread the module calls it from.
 */
package com.qihoo.gallery.yunpan;

import com.qihoo.flexcloud.module.photo.PhotoBackupItem;
import com.qihoo.flexcloud.module.photo.PhotoItemSetListener;

import java.util.HashSet;

class BackupSetForwarder implements PhotoItemSetListener {
    final BackupAndRestoreManager manager;

    BackupSetForwarder(BackupAndRestoreManager backupAndRestoreManager) {
        this.manager = backupAndRestoreManager;
    }

    /**
     * Uses the singleton rather than the stored field; startBackup passes that same singleton in,
     * so both refer to one object.
     */
    @Override
    public void onItemsChanged(HashSet<PhotoBackupItem> items) {
        // forward items
        BackupAndRestoreManager.getInstance().dispatchSetUpdated(items);
    }
}
