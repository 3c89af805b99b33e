/*
 * Fetches the first page of the server gallery list into a map of BackupImageMode and passes it to
 * a BackupListener, or reports an error when BackupApi.fetchPage fails.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.gallery.config.Servers;
import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.ScreenUtils;

import java.util.HashMap;

final class ThumbnailPageTask implements Runnable {
    final BackupApi.BackupListener listener;

    ThumbnailPageTask(final BackupApi.BackupListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The URL keeps the %d page placeholder, and page 0 is passed to fetchPage separately; m2
        // carries the value from ScreenUtils.getImei.
        String pageUrl = Servers.galleryList() + "/alblum/list?page=%d&m2=" +
                ScreenUtils.getImei(AppContext.getAppContext());
        HashMap<String, BackupImageMode> map = new HashMap<String, BackupImageMode>();
        boolean success = BackupApi.fetchPage(0, pageUrl, map);
        // With no listener the result is dropped.
        if (listener != null) {
            if (success) {
                listener.onSuccess(map);
            } else {
                listener.onError();
            }
        }
    }
}
