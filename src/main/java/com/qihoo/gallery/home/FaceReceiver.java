/*
 * Forwards download-state broadcasts to the face fragment. When the received intent's action
 * equals DownloadHelper's download-state action, the receiver logs it and has the fragment
 * re-check its self-photo state. Other actions are ignored.
 */
package com.qihoo.gallery.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gallery.download.DownloadHelper;
import com.qihoo.utils.Logger;

class FaceReceiver extends BroadcastReceiver {
    final HomePageFaceFragment fragment;

    FaceReceiver(HomePageFaceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadHelper.downloadStateAction)) {
            Logger.d("FaceFileManager", "receive broadcast");
            fragment.checkSelfPhotoState();
        }
    }
}
