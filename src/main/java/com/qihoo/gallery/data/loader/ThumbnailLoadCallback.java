/*
 * Hands one thumbnail batch result back to DataLoadingState. A map is posted to the worker thread
 * for handleThumbnails; an error fails the whole load, and no further batch is requested.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.flexcloud.module.photo.StringMapListener;
import com.qihoo.utils.Logger;

import java.util.Map;

class ThumbnailLoadCallback implements StringMapListener {
    final ThumbnailBatchTask task;

    ThumbnailLoadCallback(ThumbnailBatchTask task) {
        this.task = task;
    }

    @Override
    public void onMapLoaded(Map<String, String> strings) {
        task.manager.postThumbnails(strings);
    }

    @Override
    public void onError(int i, String s) {
        Logger.log("BackupDataManager", "loadThumb onFailure");
        task.manager.notifyFailed();
    }
}
