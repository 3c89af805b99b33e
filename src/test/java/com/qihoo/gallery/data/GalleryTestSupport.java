package com.qihoo.gallery.data;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.qihoo.utils.AppContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.media.MediaFiles;
import stubs.media.MediaStoreProvider;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the gallery data tests: a fresh media store stand-in and fresh managers. */
public final class GalleryTestSupport {
    private GalleryTestSupport() {
    }

    /** Media store stand-in registered, managers of earlier tests dropped; returns the app. */
    public static Application freshGallery() throws Exception {
        // The start's own loads finish first, so none of their results reaches the new managers.
        com.qihoo.gallery.HostApplication.endDataModules();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        // "media" is the media store's authority, so resolver queries on MediaStore URIs reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Done after the context is set, so managers built from here on use this application.
        com.qihoo.gallery.HostApplication.dropSingletons(com.qihoo.gallery.HostApplication.DATA_SINGLETONS);
        return app;
    }

    /** A solid picture written into folder (under external storage) and added to the media store. */
    public static File photo(String folder, String name, long dateTaken) throws Exception {
        // 64×48 is small enough for the residual bucket; pass a larger size for an ordinary photo.
        return photo(folder, name, dateTaken, 64, 48);
    }

    public static File photo(String folder, String name, long dateTaken, int w, int h) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        MediaFiles.writeJpeg(file, w, h, 0xff3366cc);
        MediaFiles.addImage(RuntimeEnvironment.getApplication(), file, dateTaken);
        return file;
    }

    /** Runs the main looper (and lets background threads work) until done returns true. */
    public static void await(Callable<Boolean> done) throws Exception {
        // 30-second deadline, checked before each round, so a condition that never holds fails
        // instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Advances the paused main looper by 100 ms of virtual time, running posted and
            // delayed tasks; the sleep gives real background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
