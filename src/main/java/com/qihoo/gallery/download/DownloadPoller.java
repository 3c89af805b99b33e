/*
 * One polling step for DownloadHelper's tracked download, run on its handler: it reads the current
 * row, stores the status, reschedules itself while pending or running, removes the download when
 * paused or failed, and on success starts unzipping the face model archive.
 */
package com.qihoo.gallery.download;

import android.app.DownloadManager;
import android.content.Intent;

import com.qihoo.gallery.facedetect.FaceDataManager;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;

class DownloadPoller implements Runnable {
    final DownloadHelper helper;

    DownloadPoller(DownloadHelper helper) {
        this.helper = helper;
    }

    public void run() {
        DownloadHelper.DownloadStatus downloadTask;
        downloadTask = helper.queryStatus(AppContext.getAppContext(), helper.downloadId);
        // Saved before overwriting so a change can be detected below.
        int lastStatus = helper.status;
        helper.status = downloadTask.status;

        Logger.debug("FaceFileManager", "downloadTask.status = " + downloadTask.status);

        switch (helper.status) {
        case DownloadManager.STATUS_PENDING:
            helper.handler.postDelayed(helper.pollTask, 1000);
            break;

        case DownloadManager.STATUS_RUNNING:
            helper.handler.postDelayed(helper.pollTask, 1000);
            break;

        case DownloadManager.STATUS_PAUSED:
            // A paused download is removed rather than waited on, and polling stops.
            helper.removeDownload(AppContext.getAppContext(), downloadTask.id);
            break;

        case DownloadManager.STATUS_SUCCESSFUL:
            break;

        case DownloadManager.STATUS_FAILED:
            helper.removeDownload(AppContext.getAppContext(), downloadTask.id);
            break;
        }

        // Only changes broadcast, so a download running for many polls sends one event.
        if (helper.status != lastStatus) {
            Logger.debug("FaceFileManager", "send broadcast");
            Intent intent = new Intent(DownloadHelper.downloadStateAction);
            AppContext.getAppContext().sendBroadcast(intent);
        }

        if (helper.status == DownloadManager.STATUS_SUCCESSFUL) {
            // 下载成功后，进行解压
            FaceDataManager.getInstance().extractModelAsync(FaceFileManager.getInstance().getZipPath(AppContext.getAppContext()));
        }
    }
}
