package com.qihoo.gallery;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stand-in for the device's system download manager under the host (a Robolectric shadow that
 * robolectric.properties names). Robolectric's own shadow keeps the requests but never downloads and
 * reports status 0; this one fetches each enqueued request's URI to its destination on a thread of
 * its own, as the system's download service does, reports pending, running, then successful (or
 * failed), and sends the completion broadcast.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // The parent keeps the request and hands out its id.
        final long id = super.enqueue(request);
        final ShadowRequest download = Shadow.extract(request);
        final Context context = RuntimeEnvironment.getApplication();
        final Handler main = new Handler(Looper.getMainLooper());
        // Pending is set at once, on the caller's thread, before the fetch starts.
        download.setStatus(DownloadManager.STATUS_PENDING);
        new Thread(new Runnable() {
            public void run() {
                // Status changes go through the main looper, so they land on the main thread in
                // the order posted.
                main.post(() -> download.setStatus(DownloadManager.STATUS_RUNNING));
                long bytes = 0;
                int status = DownloadManager.STATUS_SUCCESSFUL;
                try (InputStream in = new URL(download.getUri().toString()).openStream();
                     OutputStream out = new FileOutputStream(download.getDestination().getPath())) {
                    byte[] buffer = new byte[8192];
                    // Stops when read returns -1 at the end of the stream; bytes counts each chunk
                    // after it is written.
                    for (int n; (n = in.read(buffer)) > 0; bytes += n) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    // Any failure, opening the URL or the file included, ends as failed with the
                    // bytes written so far.
                    status = DownloadManager.STATUS_FAILED;
                }
                final long size = bytes;
                final int end = status;
                main.post(() -> {
                    download.setBytesSoFar(size);
                    // The total is what arrived; no content length is read.
                    download.setTotalSize(size);
                    download.setStatus(end);
                    // The broadcast follows the final status, so a receiver querying the id sees
                    // it.
                    context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                });
            }
        }, "download " + id).start();
        return id;
    }
}
