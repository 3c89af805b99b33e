/*
 * Handles messages for the shared handler, which BaseAppCompatActivity schedules one second after
 * a pause and clears on resume; any message starts a cloud sync with true.
 */
package com.qihoo.gallery.base;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import com.qihoo.gallery.data.bucket.BackupDataManager;

class ActivityHandlerCallback implements Handler.Callback {
    final WeakReference<BaseAppCompatActivity> activity;

    ActivityHandlerCallback(BaseAppCompatActivity activity) {
        this.activity = new WeakReference<BaseAppCompatActivity>(activity);
    }

    @Override
    public boolean handleMessage(Message msg) {
        BackupDataManager.getInstance().syncCloud(true);
        return true;
    }
}
