/*
 * Requests thumbnail URLs for one batch of ids from the worker thread, with 300 and 300 as the
 * size arguments; ThumbnailLoadCallback hands the result back.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.gallery.yunpan.CloudPhotoManager;

import java.util.ArrayList;

class ThumbnailBatchTask implements Runnable {
    final DataLoadingState manager;

    final ArrayList ids;

    ThumbnailBatchTask(DataLoadingState manager, ArrayList ids) {
        this.manager = manager;
        this.ids = ids;
    }

    @Override
    public void run() {
        CloudPhotoManager.getInstance().uploadPhotos(new ThumbnailLoadCallback(this),
                ids, 300, 300);
    }
}
