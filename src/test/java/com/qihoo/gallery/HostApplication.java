package com.qihoo.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.gallery.base.GalleryApplication;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.media.MediaStoreProvider;

/**
 * The program's Application as the host runs it (robolectric.properties names it): the emulated
 * device is on Wi-Fi and has its media store (the stand-in) before the program starts. Robolectric's
 * default network is a mobile one without a subtype name, which no device reports.
 */
public class HostApplication extends GalleryApplication {
    @Override
    public void onCreate() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        super.onCreate();
    }
}
