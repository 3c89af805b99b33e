/*
 * Runs one sync pass on the BackupDataManager handler thread. If ImageDBHelper.exists reports
 * backup records for a blank BackupImageMode, it reports the local records and schedules an upload
 * 500 ms later and a delete 5 seconds later. Otherwise it fetches the list from the server, and
 * BackupCallbackImpl saves and reports the result.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.db.ImageDBHelper;

class BackupRunnable implements Runnable {
    final BackupDataManager manager;

    BackupRunnable(BackupDataManager mgr) {
        this.manager = mgr;
    }

    public void run() {
        if (ImageDBHelper.getInstance().exists(
                new BackupImageMode())) {
            manager.notifyLoaded(BackupDataManager.loadBackupRecords());
            manager.scheduleUpload();
            manager.scheduleDelete(5 * 1000);
            return;
        }
        BackupApi.fetchBackupList(new BackupCallbackImpl(this));
    }
}
