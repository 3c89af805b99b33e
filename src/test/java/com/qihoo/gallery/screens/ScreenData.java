package com.qihoo.gallery.screens;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.image.PresetImageLoader;
import com.qihoo.gallery.storage.GalleryStorage;
import com.qihoo.utils.AppContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.media.MediaFiles;
import stubs.media.MediaStoreProvider;

/**
 * Test helper of the screen tests: the media store stand-in with photos in two albums on two
 * days, and the data modules loaded from it as the program's start loads them.
 */
public final class ScreenData {
    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
     */
    static final long DAY = 24L * 3600 * 1000;

    private ScreenData() {
    }

    /** Camera album: two photos today; Screenshots: one photo two days ago. */
    static File[] mediaWithTwoAlbums() throws Exception {
        // The reset comes before the media rows are written, so only fresh managers load them.
        newProcess();
        Context context = RuntimeEnvironment.getApplication();
        // Registers the media provider under the "media" authority that MediaStore URIs use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File shots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        long now = System.currentTimeMillis();
        // a and b are landscape (400×300); c is portrait (300×400). Each has one flat colour.
        File[] files = {
                MediaFiles.writeJpeg(new File(dcim, "a.jpg"), 400, 300, Color.RED),
                MediaFiles.writeJpeg(new File(dcim, "b.jpg"), 400, 300, Color.GREEN),
                MediaFiles.writeJpeg(new File(shots, "c.jpg"), 300, 400, Color.BLUE)};
        // a is newest, b one second older, c 48 hours older. So a and b share a day and c falls on
        // another.
        MediaFiles.addImage(context, files[0], now);
        MediaFiles.addImage(context, files[1], now - 1000);
        MediaFiles.addImage(context, files[2], now - 2 * DAY);
        return files;
    }

    public static void newProcess() throws Exception {
        // The start's own loads finish first, so none of their results reaches the new managers.
        com.qihoo.gallery.HostApplication.endDataModules();
        com.qihoo.gallery.HostApplication.dropSingletons(com.qihoo.gallery.HostApplication.DATA_SINGLETONS);
        com.qihoo.gallery.HostApplication.dropSingletons("com.qihoo360.accounts.login.UserLoginManager",
                "com.qihoo.gallery.base.BaseAppCompatActivity");
        // Points the app context at this test's application.
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
    }

    /** The start's data steps (GalleryApplication): context, image loader, data modules. */
    static void startDataModules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(context);
        // The loader is only configured when not yet inited; an earlier test's configuration is
        // kept.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new PresetImageLoader(false, context,
                    GalleryStorage.getImageCacheDirectory()).getConfiguration());
        }
        DataManager.getInstance().init();
        // Creating the bucket manager is the step that is awaited below.
        BucketDataManager.getInstance();
        // the load thread ends before the looper runs what it posted
        com.qihoo.gallery.HostApplication.awaitBackgroundLoads();
        // dataReady turns true only once the looper has run the posted results, which waitFor
        // does.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return BucketDataManager.getInstance().dataReady;
            }
        });
    }

    /** Runs the main looper, its clock going on, until the condition holds (background loads post their results). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 s with an AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Advances the looper clock by 25 ms, so delayed posts run too. The sleep lets
            // background threads progress in real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** The item view of the list at an adapter position, laid out on screen. */
    static android.view.View item(android.support.v7.widget.RecyclerView list, int position) {
        // A fixed 480×800 layout makes children exist. Only laid-out children are searched, so a
        // position beyond the screen throws.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View child = list.getChildAt(i);
            if (list.getChildAdapterPosition(child) == position) {
                return child;
            }
        }
        throw new AssertionError("no item at " + position);
    }

    /** The RecyclerView of the home pager's page (its fragment's view). */
    static android.view.View pageList(com.qihoo.gallery.home.HomePageActivity activity, int page) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(com.qihoo.gallery.R.id.pager);
        // instantiateItem returns the page's fragment; its view is null until the fragment has
        // created it.
        android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment)
                pager.getAdapter().instantiateItem(pager, page);
        return fragment.getView() == null ? null : fragment.getView().findViewById(com.qihoo.gallery.R.id.recyclerview);
    }

    /** The list of the given home tab, once it holds count items. */
    static android.support.v7.widget.RecyclerView homeList(final com.qihoo.gallery.home.HomePageActivity activity,
            final int page, final int count) throws Exception {
        // An array carries the found view out of the anonymous class. Each poll overwrites it, so
        // the last match is returned.
        final android.view.View[] found = new android.view.View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = pageList(activity, page);
                android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) found[0];
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
        return (android.support.v7.widget.RecyclerView) found[0];
    }
}
