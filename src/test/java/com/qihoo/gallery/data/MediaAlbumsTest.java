/*
 * Writes photos into external storage, adds them to the media store and reads them back through
 * BucketDataManager. The tests check the album list, the timeline grouped by day, the bucket of
 * small pictures and the reload after a new photo. listen registers collectors for album and
 * timeline updates. loadAlbums requests the album list, waits for a new entry and returns the
 * newest. Each test writes its photos, then listens, then loads.
 */
package com.qihoo.gallery.data;

import android.app.Application;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.AlbumMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ImageMoreMode;
import com.qihoo.gallery.data.Model.TitleMode;
import com.qihoo.gallery.data.bucket.BucketDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.qihoo.gallery.data.GalleryTestSupport.await;
import static com.qihoo.gallery.data.GalleryTestSupport.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Albums, the timeline and refresh on a media change, from the media store. */
@RunWith(RobolectricTestRunner.class)
public class MediaAlbumsTest {
    /**
     * Milliseconds in a day, used to date photos a number of days back.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Application app;
    /**
     * Each update is appended, so the newest is the last entry; a size taken before an action
     * shows when a new update arrives.
     */
    private final List<List<AlbumMode>> albumUpdates = new ArrayList<>();
    private final List<List<BaseMode>> timelineUpdates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = GalleryTestSupport.freshGallery();
    }

    private void listen() {
        BucketDataManager buckets = BucketDataManager.getInstance();
        buckets.setAlbumListener(albumUpdates::add);
        buckets.setModeListener(timelineUpdates::add);
    }

    private List<AlbumMode> loadAlbums() throws Exception {
        int before = albumUpdates.size();
        // The request's callback appends to the same list as the album listener, so an update from
        // either ends the wait.
        BucketDataManager.getInstance().requestAlbumList(albumUpdates::add);
        await(() -> albumUpdates.size() > before);
        return albumUpdates.get(albumUpdates.size() - 1);
    }

    @Test
    public void albumsPutTheCameraFirstAndNameKnownFolders() throws Exception {
        long now = System.currentTimeMillis();
        photo("Download", "d1.jpg", now);
        // The camera photos are 400 and 401 days old while the others are newer, so the camera
        // album's lead cannot come from dates.
        photo("DCIM/Camera", "c1.jpg", now - 400 * DAY);
        photo("DCIM/Camera", "c2.jpg", now - 401 * DAY);
        photo("Holiday", "h1.jpg", now - 2 * DAY);
        listen();
        List<AlbumMode> albums = loadAlbums();

        // Three albums: Download, DCIM/Camera and Holiday.
        assertEquals(3, albums.size());
        // the camera album leads although its photos are the oldest, under the gallery's own name
        assertEquals(app.getString(R.string.photo_album_name), albums.get(0).mBaseMode.mBucketDisplayName);
        // mRemainNum counts the album's photos, here c1 and c2.
        assertEquals(2, albums.get(0).mRemainNum);
        // its cover is the newest photo
        assertTrue(albums.get(0).mBaseMode.mData.endsWith("c1.jpg"));
        List<String> names = new ArrayList<>();
        for (AlbumMode album : albums) names.add(album.mBaseMode.mBucketDisplayName);
        // Download appears under its translated string, while Holiday keeps its folder name.
        assertTrue(names.contains(app.getString(R.string.bucket_name_translate_download)));
        assertTrue(names.contains("Holiday"));
    }

    @Test
    public void timelineGroupsByDayAndFoldsLongOldGroups() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 12; i++) photo("Pictures", "old" + i + ".jpg", now - 500 * DAY - i * 1000);
        for (int i = 0; i < 11; i++) photo("Pictures", "new" + i + ".jpg", now - i * 1000);
        listen();
        loadAlbums();
        // The timeline arrives through the mode listener during the same album load.
        List<BaseMode> timeline = timelineUpdates.get(timelineUpdates.size() - 1);

        // today's section first, showing all 11, newest first
        assertTrue(timeline.get(0) instanceof TitleMode);
        assertTrue(((ImageMode) timeline.get(1)).mData.endsWith("new0.jpg"));
        // A title at index 0 followed by the 11 new photos at 1 to 11 puts the next title at 12.
        assertTrue(timeline.get(12) instanceof TitleMode);
        // an older section shows 8 photos and a "more" tile counting the rest
        List<BaseMode> old = timeline.subList(13, timeline.size());
        // 8 photos plus one more tile; of the 12 old photos, 12 - 8 = 3 are counted in mRemainNum.
        assertEquals(9, old.size());
        assertTrue(old.get(8) instanceof ImageMoreMode);
        assertEquals(3, ((ImageMoreMode) old.get(8)).mRemainNum);
    }

    @Test
    public void onlySmallPicturesGatherInTheResidualBucket() throws Exception {
        // Same folder and date; only the size differs, 64x48 against 400x300.
        photo("Pictures", "icon.jpg", System.currentTimeMillis(), 64, 48);
        photo("Pictures", "photo.jpg", System.currentTimeMillis(), 400, 300);
        listen();
        loadAlbums();

        // Of the two pictures, only the 64x48 one is in the residual bucket.
        List<BaseMode> residual = BucketDataManager.getInstance().getBucketModes(BaseMode.BUCKET_NAME_RESIDUAL);
        assertEquals(1, residual.size());
        assertTrue(residual.get(0).mData.endsWith("icon.jpg"));
    }

    @Test
    public void newPhotoInTheMediaStoreReloadsTheAlbums() throws Exception {
        photo("Pictures", "a.jpg", System.currentTimeMillis());
        listen();
        // A single photo in Pictures gives one album with a count of 1.
        assertEquals(1, loadAlbums().get(0).mRemainNum);

        int before = albumUpdates.size();
        // No new request is made, so the update awaited below has to come from the data manager
        // reacting to the media store change.
        photo("Pictures", "b.jpg", System.currentTimeMillis());
        await(() -> albumUpdates.size() > before);

        // The newest update's first album now counts both photos.
        assertEquals(2, albumUpdates.get(albumUpdates.size() - 1).get(0).mRemainNum);
    }
}
