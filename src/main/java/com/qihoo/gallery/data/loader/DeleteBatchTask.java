/*
 * Runs one step of the delete pass that DataLoadingState.startDeleteRemoved starts. It sends the
 * slice of ids for the current deleteIndex to the cloud delete call, and its DeleteResultCallback
 * advances deleteIndex and posts the next step.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.gallery.yunpan.CloudPhotoManager;

import java.util.ArrayList;

class DeleteBatchTask implements Runnable {
    final DataLoadingState manager;

    final ArrayList ids;

    DeleteBatchTask(DataLoadingState manager, ArrayList ids) {
        this.manager = manager;
        this.ids = ids;
    }

    @Override
    public void run() {

        // Past the last batch, the pass is over, so deleting is cleared to allow a new one.
        if (manager.deleteIndex >= manager.deleteBatchCount) {
            manager.deleting = false;
            return;
        }

        // The slice runs from deleteIndex*300 up to min((deleteIndex+1)*300, size); the full id
        // list is kept so the next step can cut its own slice.
        int from = manager.deleteIndex * 300;
        int end = (manager.deleteIndex + 1) * 300
                > ids.size() ? ids.size()
                : (manager.deleteIndex + 1) * 300;
        ArrayList deleteIdList = new ArrayList();
        for (int i = from; i < end; i++) {
            deleteIdList.add(ids.get(i));
        }

        CloudPhotoManager.getInstance().deletePaths(new DeleteResultCallback(this, deleteIdList),
                deleteIdList);

    }
}
