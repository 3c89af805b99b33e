/*
 * Background step of FaceFileManager.updateFaceFiles: fetches the config with an empty local
 * checksum, so any checksum from the server starts a download.
 */
package com.qihoo.gallery.download;

import android.content.Context;

class FaceUpdateTask implements Runnable {
    final FaceFileManager owner;
    final Context context;
    final boolean forceUpdate;

    FaceUpdateTask(FaceFileManager owner, Context context, boolean forceUpdate) {
        this.owner = owner;
        this.context = context;
        this.forceUpdate = forceUpdate;
    }

    public void run() {
        owner.fetchConfig(context, "", forceUpdate);
    }
}
