/*
 * Requests preview URLs for one batch of ids from the worker thread, with 1280 and 1280 as the
 * size arguments; PreviewLoadCallback hands the result back.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.gallery.yunpan.CloudPhotoManager;

import java.util.ArrayList;

class PreviewBatchTask implements Runnable {
    final DataLoadingState manager;

    final ArrayList ids;

    PreviewBatchTask(DataLoadingState manager, ArrayList ids) {
        this.manager = manager;
        this.ids = ids;
    }

    @Override
    public void run() {
        CloudPhotoManager.getInstance().uploadPhotos(new PreviewLoadCallback(this),
                ids, 1280, 1280);
    }
}
