/*
 * Checks that a thumbnail for a picture is generated on the first request and then returned from
 * stored data. The test writes an 800x600 JPEG into the cache directory and confirms no stored
 * thumbnail exists yet. It then generates one and reads only its bounds to check that it is scaled
 * down. Finally it deletes the picture and expects byte-identical output, which can come only from
 * what was stored.
 */
package com.qihoo.gallery.data;

import android.graphics.BitmapFactory;

import com.qihoo.gallery.data.bucket.ThumbnailDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.media.MediaFiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Thumbnails are made from the picture, then served from the thumbnail database. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailsTest {

    @Test
    public void thumbnailIsMadeOnceThenCached() throws Exception {
        GalleryTestSupport.freshGallery();
        File picture = MediaFiles.writeJpeg(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(),
                "big.jpg"), 800, 600, 0xffcc3333);
        ThumbnailDataManager thumbnails = ThumbnailDataManager.getInstance();
        // Null here shows that the later result was not already stored for this path.
        assertNull(thumbnails.queryThumbnail(picture.getAbsolutePath()));

        byte[] made = thumbnails.generateImageThumbnail(picture.getAbsolutePath());
        assertNotNull(made);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth without allocating pixels, and it leaves outWidth at
        // -1 if the bytes do not decode, which fails the check below.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(made, 0, made.length, size);
        // A width strictly under the source's 800 shows that the bytes are a scaled copy, not the
        // picture itself.
        assertTrue(size.outWidth > 0 && size.outWidth < 800);

        // the second request is answered from the database, even with the picture gone
        assertTrue(picture.delete());
        assertArrayEquals(made, thumbnails.generateImageThumbnail(picture.getAbsolutePath()));
    }
}
