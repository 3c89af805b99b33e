package stubs;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import com.qihoo.flexcloud.core.net.ApiClient;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo360.accounts.stub.SignInServer;

import java.io.File;

import stubs.cloud.CloudStorageServer;
import stubs.gallery.GalleryBackendServer;
import stubs.media.MediaFiles;

/** Starts the stand-in servers, points the address settings at them, and fills the media store stand-in (HostApplication registers it). */
public final class StandIns {
    public static CloudStorageServer cloud;
    public static GalleryBackendServer backend;
    public static SignInServer signIn;

    private StandIns() {
    }

    public static void startServers() throws Exception {
        cloud = new CloudStorageServer().start();
        backend = new GalleryBackendServer();
        signIn = SignInServer.start();
        // The clients read their server addresses from these system properties.
        System.setProperty("flexcloud.server.host", cloud.getAddress());
        for (String method : CloudStorageServer.METHODS) {
            ApiClient.addNoPreferHttpsApi(method);
        }
        // This key takes a full URL with scheme, unlike flexcloud.server.host, which takes the
        // bare address.
        System.setProperty("gallery.cloudlogin.host", "http://" + cloud.getAddress());
        for (String key : new String[]{"gallery.api.host", "gallery.list.host", "gallery.config.host", "gallery.stats.host"}) {
            System.setProperty(key, backend.baseUrl());
        }
        System.setProperty("accounts.server.url", signIn.getUrl());
    }

    /**
     * This is safe to call after a partial start, because each server is checked for null.
     */
    public static void stopServers() {
        if (cloud != null) cloud.stop();
        if (backend != null) backend.stop();
        if (signIn != null) signIn.stop();
        cloud = null;
        backend = null;
        signIn = null;
        // Every property set in startServers must be cleared here so it can't leak into later
        // tests.
        for (String key : new String[]{"flexcloud.server.host", "gallery.cloudlogin.host", "gallery.api.host",
                "gallery.list.host", "gallery.config.host", "gallery.stats.host", "accounts.server.url"}) {
            System.clearProperty(key);
        }
    }

    /** Two albums (camera, in the folder the gallery takes for it; screenshots) with photos taken today and two days ago. */
    public static void fillMediaStore(Context context) throws Exception {
        long now = System.currentTimeMillis();
        // Two days is 172,800,000 ms; the long 1000L makes the multiplication long.
        long earlier = now - 2 * 24 * 3600 * 1000L;
        File camera = new File(GalleryUtils.getCameraDirPath());
        File shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        int[] colors = {Color.rgb(200, 60, 60), Color.rgb(60, 160, 60), Color.rgb(60, 90, 200), Color.rgb(220, 180, 40)};
        for (int i = 0; i < 4; i++) {
            File photo = MediaFiles.writeJpeg(new File(camera, "IMG_000" + i + ".jpg"), 640, 480, colors[i]);
            // Photos 0 and 1 are dated now and one minute earlier; photos 2 and 3 are dated two
            // days back, less 2 and 3 minutes.
            MediaFiles.addImage(context, photo, i < 2 ? now - i * 60000L : earlier - i * 60000L);
        }
        for (int i = 0; i < 2; i++) {
            // Screenshots take the colours in reverse, 3 then 2.
            File shot = MediaFiles.writeJpeg(new File(shots, "Screenshot_" + i + ".jpg"), 480, 800, colors[3 - i]);
            MediaFiles.addImage(context, shot, i == 0 ? now : earlier);
        }
    }
}
