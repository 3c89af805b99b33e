/*
 * Queues the face model zip, wifi only, and records the id in FaceFileManager.downloadId, which is
 * -1 when nothing was queued.
 */
package com.qihoo.gallery.download;

import android.content.Context;

class FaceDownloadTask implements Runnable {
    final FaceFileManager owner;
    final Context context;

    FaceDownloadTask(FaceFileManager owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    public void run() {
        owner.downloadId = DownloadHelper.getInstance().enqueueDownload(context, owner.downloadUrl, FaceFileManager.zipFileName, true);
    }
}
