package com.qihoo.gallery.download;

import android.app.Application;
import android.app.DownloadManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.gallery.data.GalleryTestSupport;
import com.qihoo.gallery.facedetect.FaceDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.gallery.GalleryBackendServer;

import static com.qihoo.gallery.data.GalleryTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** G19: the face component's config is fetched, its archive downloaded on Wi-Fi, unzipped and started. */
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
        System.setProperty("gallery.config.host", backend.baseUrl());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        FaceFileManager.getInstance().updateFaceFiles(app, true);
        await(() -> downloads.getRequestCount() == 1);

        DownloadManager.Request request = downloads.getRequest(FaceFileManager.getInstance().downloadId);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals(backend.baseUrl() + "/files/facedetect.zip", shadowOf(request).getUri().toString());

        // the system downloader's part: fetch the archive and report success
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
             FileOutputStream out = new FileOutputStream(FaceFileManager.getZipPath(app))) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // the gallery unzips the model and starts face detection from it
        await(() -> FaceDataManager.getInstance().isInitialized());
        assertTrue(new File(FaceFileManager.getUnzipDirectory(app), "model.dat").isFile());
    }
}
