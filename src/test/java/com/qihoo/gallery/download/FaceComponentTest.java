/*
 * Runs the face component setup end to end against a local backend server. The config host system
 * property points at the server, an update is requested, and the test waits for exactly one
 * download request and checks its URL. It then waits until face detection reports initialized, and
 * checks that the download status is successful and that model.dat exists in the unzip directory.
 * tearDown stops the server and clears the property, since system properties last for the whole
 * JVM and would otherwise reach later tests.
 */
package com.qihoo.gallery.download;

import android.app.Application;
import android.app.DownloadManager;

import com.qihoo.gallery.data.GalleryTestSupport;
import com.qihoo.gallery.facedetect.FaceDataManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.gallery.GalleryBackendServer;

import static com.qihoo.gallery.data.GalleryTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The face component's config is fetched, its archive downloaded on Wi-Fi by the device's download manager, unzipped and started. */
@RunWith(RobolectricTestRunner.class)
public class FaceComponentTest {
    private GalleryBackendServer backend;

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("gallery.config.host");
    }

    @Test
    public void componentIsFetchedUnzippedAndStarted() throws Exception {
        Application app = GalleryTestSupport.freshGallery();
        backend = new GalleryBackendServer();
        // Set before updateFaceFiles, so the download URL checked below is built from this
        // server's base URL.
        System.setProperty("gallery.config.host", backend.baseUrl());

        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        FaceFileManager.getInstance().updateFaceFiles(app, true);
        // The request count is polled rather than read at once, since the request may be enqueued
        // after updateFaceFiles returns.
        await(() -> downloads.getRequestCount() == 1);
        // Looking the request up by the component's own downloadId shows that the component
        // enqueued it, not some other caller.
        DownloadManager.Request request = downloads.getRequest(FaceFileManager.getInstance().downloadId);
        assertEquals(backend.baseUrl() + "/files/facedetect.zip", shadowOf(request).getUri().toString());

        // the device's download manager fetches the archive; the gallery unzips it and starts face detection from it
        await(() -> FaceDataManager.getInstance().isInitialized());
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, DownloadHelper.getInstance().status);
        assertTrue(new File(FaceFileManager.getUnzipDirectory(app), "model.dat").isFile());
    }
}
