/*
 * Tests the cleanup screen for small images. In the first test, a 40x40 JPEG is added to the media
 * store next to the two album photos. The screen should list only that image, and its delete
 * button should remove it while every album photo stays on disk. Without such an image, the screen
 * shows its success container with the empty-cleanup text.
 */
package com.qihoo.gallery.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.residual.ResidualClearActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.media.MediaFiles;

/** Cleanup of small useless images. */
@RunWith(RobolectricTestRunner.class)
public class ResidualClearActivityTest {

    @Test
    public void deletesTheSmallImagesOnly() throws Exception {
        File[] photos = ScreenData.mediaWithTwoAlbums();
        // A 40x40 image outside both albums, while the album photos are 400x300 or 300x400.
        final File small = MediaFiles.writeJpeg(new File(Environment.getExternalStorageDirectory(), "tmp/icon.jpg"), 40, 40, Color.BLACK);
        // Registered before the data modules load, so the cleanup screen's query can include it.
        MediaFiles.addImage(RuntimeEnvironment.getApplication(), small, System.currentTimeMillis());
        ScreenData.startDataModules();
        ResidualClearActivity activity = Robolectric.buildActivity(ResidualClearActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // Exactly one item shows that the larger album photos are not counted as residual.
        assertEquals(1, list.getAdapter().getItemCount());

        activity.findViewById(R.id.delete_btn).performClick();
        // The deletion finishes asynchronously, so the looper is pumped until the file is gone.
        ScreenData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !small.exists();
            }
        });
        // All three album photos must survive the cleanup.
        for (File photo : photos) {
            assertTrue(photo.exists());
        }
    }

    @Test
    public void nothingToCleanSaysSo() throws Exception {
        ScreenData.mediaWithTwoAlbums();
        ScreenData.startDataModules();
        ResidualClearActivity activity = Robolectric.buildActivity(ResidualClearActivity.class).setup().get();
        // With nothing small in the media store, the success container shows at once, without a
        // delete.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear_success_container).getVisibility());
        assertEquals(activity.getString(R.string.residual_clear_empty),
                ((TextView) activity.findViewById(R.id.clear_success_tv)).getText().toString());
    }
}
