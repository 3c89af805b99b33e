/*
 * Receives the result of one cloud delete batch and moves the delete pass on whether the batch
 * succeeded or failed, so a failed batch is not retried in this pass.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.flexcloud.module.ProgressCallback;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;

import java.util.ArrayList;

class DeleteResultCallback implements ProgressCallback {
    final DeleteBatchTask task;

    final ArrayList ids;

    DeleteResultCallback(DeleteBatchTask task, ArrayList ids) {
        this.task = task;
        this.ids = ids;
    }

    @Override
    public void onProgress(int count) {
        Logger.log("BackupDataManager", "deleteYunPanData onSuccess :" + ids.size());
        // Success and error both advance deleteIndex and post the next DeleteBatchTask with the
        // full id list; the toast shows only when Logger.isDebug() is true.
        task.manager.deleteIndex++;
        task.manager.postDeleteBatch(task.ids);
        if(Logger.isDebug()) {
            ToastUtils.showLong(AppContext.getAppContext(),"删除云盘数据成功：" + ids.size());
        }
    }

    @Override
    public void onError(int code, String message) {
        Logger.log("BackupDataManager", "deleteYunPanData onFailure" + code + "|" + message);
        task.manager.deleteIndex++;
        task.manager.postDeleteBatch(task.ids);
        if(Logger.isDebug()) {
            ToastUtils.showLong(AppContext.getAppContext(),"删除云盘数据失败：" + ids.size());
        }
    }
}
