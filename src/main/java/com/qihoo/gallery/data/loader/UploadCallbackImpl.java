/*
 * Receives the outcome of a backup upload. On success it clears the failure flags of the uploaded
 * records. On either outcome it clears the manager's busy flag.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.utils.Logger;

import java.util.Map;

class UploadCallbackImpl implements BackupApi.UploadListener {
    final BackupDataManager manager;
    final Map pending;

    UploadCallbackImpl(BackupDataManager mgr, Map pendings) {
        this.manager = mgr;
        this.pending = pendings;
    }

    public void onSuccess() {
        Logger.debug("BackupDataManager", "updateDBData onUploadSuc");
        this.manager.clearUploadFailures(pending);
        this.manager.busy = false;
    }

    /**
     * The records keep their failure flag, so the next upload pass sends them again.
     */
    public void onError() {
        Logger.debug("BackupDataManager", "updateDBData onUploadError");
        this.manager.busy = false;
    }
}
