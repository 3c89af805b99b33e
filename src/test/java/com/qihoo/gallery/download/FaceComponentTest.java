package com.qihoo.gallery.download;

import android.app.Application;
import android.app.DownloadManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.gallery.data.GalleryTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.gallery.GalleryBackendServer;

import static com.qihoo.gallery.data.GalleryTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** G19's start: the face component's config is fetched and its archive is queued for download on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class FaceComponentTest {
    private GalleryBackendServer backend;

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("gallery.config.host");
    }

    @Test
    public void configPointsTheDownloadAtTheArchive() throws Exception {
        Application app = GalleryTestSupport.freshGallery();
        backend = new GalleryBackendServer();
        System.setProperty("gallery.config.host", backend.baseUrl());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        FaceFileManager.getInstance().updateFaceFiles(app, true);
        await(() -> downloads.getRequestCount() == 1);

        DownloadManager.Request request = downloads.getRequest(FaceFileManager.getInstance().downloadId);
        assertEquals(backend.baseUrl() + "/files/facedetect.zip", shadowOf(request).getUri().toString());
    }
}
