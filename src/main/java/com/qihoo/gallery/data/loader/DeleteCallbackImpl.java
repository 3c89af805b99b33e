/*
 * Receives the outcome of a server delete for a fixed set of records. On success it deletes those
 * records from the local database. On either outcome it shows a toast in debug builds and clears
 * the manager's busy flag so later uploads or deletes can run.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;

import java.util.Map;

class DeleteCallbackImpl implements BackupApi.DeleteListener {
    final BackupDataManager manager;
    final Map records;

    DeleteCallbackImpl(BackupDataManager mgr, Map records) {
        this.manager = mgr;
        this.records = records;
    }

    public void onSuccess() {
        Logger.debug("BackupDataManager", "deleteServerData onDeleteSuc size:"
                + records.size());
        this.manager.removeLocalRecords(records);
        if (Logger.isDebug()) {
            ToastUtils.showShort(AppContext.getAppContext(),
                    "删除服务端数据成功：" + records.size());
        }
        // This is cleared last, so no new upload or delete can start while the local rows are
        // still being deleted.
        this.manager.busy = false;
    }

    /**
     * The local records are kept, so a later delete pass can send them again.
     */
    public void onError() {
        Logger.debug("BackupDataManager", "deleteServerData onDeleteError");
        if (Logger.isDebug()) {
            ToastUtils.showShort(AppContext.getAppContext(),
                    "删除服务端数据失败：" + records.size());
        }
        this.manager.busy = false;
    }
}
