/*
 * Reloads gallery image data, passing true, when the system reports that a media scan has
 * finished; any other action is only logged.
 */
package com.qihoo.gallery.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.utils.Logger;

public class MediaScannerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("MediaScannerReceiver", "onReceive action="+intent.getAction());
        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
            DataManager.getInstance().loadImageData(true);
        }
    }
}
