/*
 * Tests the home screen over three photos in two albums: two in the camera album today and one
 * screenshot from two days ago. setUp writes the media, loads the data modules and builds the
 * activity. Each test then waits for a tab's list to hold the expected item count and drives it
 * with long presses, the bottom edit bar and menu items. Results are checked through the pin and
 * hide preference strings, the files on disk, and the intents the activity starts.
 */
package com.qihoo.gallery.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.qihoo.gallery.R;
import com.qihoo.gallery.home.HomePageActivity;
import com.qihoo.gallery.prefs.GalleryPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The home screen's albums and timeline tabs, its edit bar (pin, hide) and camera button (拍照). */
@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
    File[] files;
    HomePageActivity activity;

    @Before
    public void setUp() throws Exception {
        // files[0] and files[1] are the camera album and files[2] the screenshots album, and the
        // tests index by this order.
        files = ScreenData.mediaWithTwoAlbums();
        ScreenData.startDataModules();
        // Built only after the data modules report ready, so the album data is already loaded when
        // the activity is created.
        activity = Robolectric.buildActivity(HomePageActivity.class).setup().get();
    }

    @Test
    public void albumsTabPinsAndDeletesTheSelectedAlbum() throws Exception {
        // Page 0 is the albums tab, and it should hold two cards, one per album.
        RecyclerView albums = list(0, 2);
        // A long press on the second card (the Screenshots album) starts edit mode with it selected.
        ScreenData.item(albums, 1).findViewById(R.id.imageView).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_layout).getVisibility());
        activity.findViewById(R.id.pin_top_conrainer).performClick();
        // A pinned entry is the album directory followed by a comma, and startsWith allows further
        // entries after it.
        assertTrue(GalleryPrefs.getString("pre_pin_top_album", "").startsWith(files[2].getParent() + ","));
        // The bar hides again after pinning, which shows that edit mode has ended.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_layout).getVisibility());

        ScreenData.item(albums, 1).findViewById(R.id.imageView).performLongClick();
        activity.findViewById(R.id.delete_container).performClick();
        activity.findViewById(R.id.delete_confirm).performClick();
        // The delete finishes asynchronously, so the looper is pumped until the file is gone.
        ScreenData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !files[2].exists();
            }
        });
        // The camera album's two files survive, so only the selected album was deleted.
        assertTrue(files[0].exists() && files[1].exists());
    }

    @Test
    public void albumsTabHidesTheSelectedAlbum() throws Exception {
        final RecyclerView albums = list(0, 2);
        ScreenData.item(albums, 1).findViewById(R.id.imageView).performLongClick();
        activity.findViewById(R.id.hide_container).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_layout).getVisibility());
        // An exact match shows that the hidden list holds only the screenshots directory.
        assertEquals(files[2].getParent() + ",", GalleryPrefs.getString("pre_hide_album", ""));
        ScreenData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The hidden album leaves the list only once the reload is posted, leaving one
                // card.
                return albums.getAdapter().getItemCount() == 1;
            }
        });
        // Hiding keeps the file on disk.
        assertTrue(files[2].exists());
    }

    @Test
    public void backInEditModeOnlyLeavesEditMode() throws Exception {
        ScreenData.item(list(0, 2), 1).findViewById(R.id.imageView).performLongClick();
        // In edit mode, back only leaves edit mode and does not close the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_layout).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void timelineTabGroupsByDayAndSharesTheSelection() throws Exception {
        activity.findViewById(R.id.pager);
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Two day titles, each followed by its photos.
        RecyclerView days = list(1, 5);
        // Position 1 is the first photo under today's title.
        ScreenData.item(days, 1).findViewById(R.id.imageView).performLongClick();
        activity.findViewById(R.id.share_container_home).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The activity starts a chooser, and the actual send intent is carried in its
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<?> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One stream URI, since only the long-pressed photo was selected.
        assertEquals(1, uris.size());
    }

    @Test
    public void takePhotoStartsTheDeviceCameraApp() {
        shadowOf(activity).clickMenuItem(R.id.action_take_photo);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private RecyclerView list(int page, int count) throws Exception {
        return ScreenData.homeList(activity, page, count);
    }
}
