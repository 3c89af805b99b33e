package com.qihoo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.gallery.base.GalleryApplication;
import com.qihoo.gallery.home.HomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.StandIns;

/** The launcher starts the program and opens the home screen with the media store's albums. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheHomeScreenWithTheAlbums() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // robolectric.properties names HostApplication, which is a GalleryApplication.
        assertTrue(app instanceof GalleryApplication);
        StandIns.fillMediaStore(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent comes from the manifest and must name the home screen.
        assertEquals(HomePageActivity.class.getName(), intent.getComponent().getClassName());

        HomePageActivity activity = Robolectric.buildActivity(HomePageActivity.class, intent).setup().get();
        // The media store holds two albums: Camera and Screenshots.
        RecyclerView albums = awaitAlbums(activity, 2);
        assertEquals(2, albums.getAdapter().getItemCount());
        // A RecyclerView adds its item views only on layout, so the texts and the cover below need
        // it.
        albums.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        albums.layout(0, 0, 720, 1280);
        String texts = texts(albums);
        // The Screenshots album shows under its translated resource name; Camera shows as it is.
        assertTrue(texts, texts.contains("Camera") && texts.contains(activity.getString(R.string.bucket_name_translate_Screenshots)));
        // the camera album's cover shows its photo, not the loading placeholder
        assertTrue(((ImageView) albums.getChildAt(0).findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
    }

    /**
     * The albums tab's list once it holds count albums (30 s at most) and shows their covers: the media
     * store changed after the start, the program's observer reloads (debounced) on its own threads and
     * posts back to the main thread; the list binds the covers, whose loads end on the image loader's
     * threads and reach the views on the next main-looper idle.
     */
    static RecyclerView awaitAlbums(HomePageActivity activity, int count) throws InterruptedException {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        RecyclerView albums = null;
        long end = System.currentTimeMillis() + 30000;
        // The page's view exists only once its fragment is created; until then albums is null.
        // Each round sleeps 20 ms for the background threads and runs 100 ms of main-looper time.
        while (System.currentTimeMillis() < end && (albums == null || albums.getAdapter().getItemCount() < count)) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
            albums = page == null ? null : (RecyclerView) page.findViewById(R.id.recyclerview);
        }
        // After the count is reached: 100 ms more for delayed posts, then the cover loads end,
        // then what they posted runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        HostApplication.awaitBackgroundLoads();
        shadowOf(Looper.getMainLooper()).idle();
        // Null if no page view came up within the 30 s.
        return albums;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Each text ends with a space so neighbouring labels stay apart; other leaves add
            // nothing.
            return ((TextView) view).getText() + " ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
