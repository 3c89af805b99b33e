/*
 * Receives the photo nodes fetched for a batch of nids and hands the list back to BackupSyncQueue
 * as a nodes message, so listeners are notified from the queue's worker thread. Errors are
 * ignored.
 */
package com.qihoo.gallery.yunpan;

import com.qihoo.flexcloud.module.photo.PhotoListListener;
import com.qihoo.flexcloud.module.photo.PhotoNode;

import java.util.ArrayList;

class NodeFetchCallback implements PhotoListListener {
    final BackupSyncQueue queue;

    NodeFetchCallback(BackupSyncQueue backupSyncQueue) {
        this.queue = backupSyncQueue;
    }

    @Override
    public void onPhotosLoaded(ArrayList<PhotoNode> list, String s, boolean b) {
        queue.enqueueNodes(list);
    }

    @Override
    public void onError(int i, String s) {

    }
}
