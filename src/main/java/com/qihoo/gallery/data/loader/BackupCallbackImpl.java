/*
 * Passes the result of a server list fetch to the manager that owns the runnable: records are
 * saved and reported, and errors are reported as failures.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.gallery.data.Model.BackupImageMode;

import java.util.HashMap;

class BackupCallbackImpl implements BackupApi.BackupListener {
    final BackupRunnable runnable;

    BackupCallbackImpl(BackupRunnable runnable) {
        this.runnable = runnable;
    }

    public void onSuccess(HashMap<String, BackupImageMode> maps) {
        runnable.manager.saveRecords(maps);
    }

    public void onError() {
        runnable.manager.notifyFailed();
    }
}
