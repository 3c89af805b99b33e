/*
 * Tests the album grid and the full-screen photo view it opens. setUp loads the two-album media,
 * opens the home screen and taps the camera album's card. It then builds the grid activity from
 * the intent that tap started. The tests follow the started intents into the detail screen and
 * check paging and titles, deletion on disk, the edit result, the empty-selection toast and the
 * finish path for a missing file.
 */
package com.qihoo.gallery.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.TextView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.home.HomePageActivity;
import com.qihoo.gallery.photo.PhotoListActivity;
import com.qihoo.gallery.photo.detail.ImageDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** An album opened as a grid, its photos full screen with a swipe, and a delete. */
@RunWith(RobolectricTestRunner.class)
public class PhotoListActivityTest {
    File[] files;
    PhotoListActivity grid;

    @Before
    public void setUp() throws Exception {
        files = ScreenData.mediaWithTwoAlbums();
        ScreenData.startDataModules();
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // Waits until the albums tab holds both album cards before tapping one.
        RecyclerView albums = ScreenData.homeList(home, 0, 2);
        // The camera album's card opens it as a grid.
        ScreenData.item(albums, 0).findViewById(R.id.imageView).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoListActivity.class.getName(), open.getComponent().getClassName());
        // The grid is built from the very intent the home screen started, so it receives the
        // album's extras.
        grid = Robolectric.buildActivity(PhotoListActivity.class, open).setup().get();
    }

    @Test
    public void gridOpensAPhotoFullScreenWhichDeletes() throws Exception {
        final RecyclerView photos = (RecyclerView) grid.findViewById(R.id.recyclerview);
        // Two photos, a.jpg and b.jpg, from the camera album.
        assertEquals(2, photos.getAdapter().getItemCount());
        ScreenData.item(photos, 1).findViewById(R.id.imageView).performClick();
        Intent open = shadowOf(grid).getNextStartedActivity();
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens at the tapped position 1, so the detail view shows the same photo the
        // grid did.
        assertEquals(1, pager.getCurrentItem());
        TextView title = (TextView) detail.findViewById(R.id.actionbar_title);
        // The title is the file name without its extension.
        assertEquals("b", title.getText().toString());
        // The toolbar shows only that title, not the app label as a second one.
        assertTrue(TextUtils.isEmpty(detail.toolbar.getTitle()));
        // A swipe to the other photo shows its title.
        pager.setCurrentItem(0);
        assertEquals("a", title.getText().toString());
        // Moves back to b so that the delete below targets files[1].
        pager.setCurrentItem(1);

        detail.findViewById(R.id.delete_container).performClick();
        detail.findViewById(R.id.delete_confirm).performClick();
        // The delete finishes asynchronously, so the looper is pumped until the file is gone.
        ScreenData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !files[1].exists();
            }
        });
        // The other photo in the album survives, so only the shown photo was deleted.
        assertTrue(files[0].exists());
    }

    @Test
    public void editorReturningNoDataKeepsThePhotoOpen() {
        RecyclerView photos = (RecyclerView) grid.findViewById(R.id.recyclerview);
        ScreenData.item(photos, 1).findViewById(R.id.imageView).performClick();
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.edit_container).performClick();
        // The editor is started for a result, so the detail screen's result handler runs when
        // receiveResult delivers one.
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // RESULT_OK with a null data intent is the case under test, and the screen must stay open.
        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, null);
        assertFalse(detail.isFinishing());
    }

    @Test
    public void deleteWithNothingSelectedOnlySaysSo() {
        grid.findViewById(R.id.delete_container).performClick();
        // With nothing selected, the delete only shows this toast and touches no file.
        assertEquals("没有要删除的照片", ShadowToast.getTextOfLatestToast());
        assertTrue(files[0].exists() && files[1].exists());
    }

    @Test
    public void detailOfAMissingPhotoCloses() {
        // The extras ask for the camera album's image query with a current path that matches no
        // file.
        Intent open = new Intent(grid, ImageDetailActivity.class)
                .putExtra("query_category", "query_category_image")
                .putExtra("query_list_group_by", "query_list_group_by_bucket")
                .putExtra("query_list_group_by_value", "Camera")
                .putExtra("key_cur_image_data", "/nowhere.jpg");
        // Only create runs, since the activity is expected to finish during onCreate.
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, open).create().get();
        assertTrue(detail.isFinishing());
        // The test pins the result code set for this case to 100.
        assertEquals(100, shadowOf(detail).getResultCode());
    }
}
