/*
 * Wraps the system DownloadManager for one tracked download at a time: enqueueDownload checks the
 * network, queues the request and schedules DownloadPoller on handler, which re-reads the row
 * through queryStatus every second and updates status. The shared instance holds downloadId and
 * status between calls, so a new enqueue replaces the tracked download.
 */
package com.qihoo.gallery.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.qihoo.utils.ToastUtils;
import com.qihoo.utils.net.NetUtils;

public class DownloadHelper {

    static DownloadHelper instance;
    /**
     * Broadcast by DownloadPoller whenever the tracked status changes.
     */
    public static String downloadStateAction = "ACTION_DOWNLOAD_STATE_REFRESH";

    /**
     * Bound to the looper of the thread that first creates the instance; polling runs there.
     */
    Handler handler = new Handler();
    long downloadId = -1;
    /**
     * Last status seen by the poller, -1 before the first poll; compared with each new value to
     * decide whether to broadcast.
     */
    public int status = -1;

    public static DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper();
        }
        return instance;
    }

    Runnable pollTask = new DownloadPoller(this);

    public long enqueueDownload(Context context, String url, String name, boolean needWifi) {
        // Resetting makes the first poll of a new download always count as a change.
        status = -1;
        long result = -1;
        NetworkInfo networkInfo = NetUtils.getNetworkInfo(context);
        if (null != networkInfo && networkInfo.isConnected()) {
            int networkType = networkInfo.getType();
            // Returns -1 without a toast when wifi is required but the connection is another type.
            if (needWifi && networkType != ConnectivityManager.TYPE_WIFI) {
                return result;
            }
            // Other connected types queue nothing and also return -1.
            if (networkType == ConnectivityManager.TYPE_WIFI
                    || networkType == ConnectivityManager.TYPE_MOBILE) {
                DownloadManager.Request request = buildRequest(context, url, name, networkType);
                DownloadManager downloadManager = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager != null) {
                    result = downloadManager.enqueue(request);

                    downloadId = result;
                    if (downloadId > -1) {
                        handler.postDelayed(pollTask, 1000);
                    }
                }
            }
        } else {
            ToastUtils.showShort(context, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u67e5\u770b\u7f51\u7edc\u8bbe\u7f6e");
        }
        return result;
    }

    public void removeDownload(Context context, long downloadId) {
        final DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.remove(downloadId);
        }
    }

    private DownloadManager.Request buildRequest(Context context, String url, String name,
                                                  int networkType) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The request is limited to the network type in use at enqueue time.
        if (ConnectivityManager.TYPE_WIFI == networkType) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE);
        }
        // Saved in the app's external files Downloads folder under name, the same path
        // FaceFileManager.getZipPath builds.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
        return request;
    }

    public static class DownloadStatus {
        long id;
        String bytesSoFar;
        String totalSize;
        String localFilename;
        int status;
    }

    final DownloadStatus queryStatus(Context context, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        query.setFilterById(downloadId);
        Cursor c = dm.query(query);
        DownloadStatus status = new DownloadStatus();
        // With no matching row the result keeps status 0 and null strings, which matches no case
        // in DownloadPoller, so polling stops.
        if (c.moveToNext()) {
            status.bytesSoFar =
                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            status.totalSize =
                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            status.localFilename =
                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            status.id = downloadId;
            status.status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        c.close();
        return status;
    }
}
