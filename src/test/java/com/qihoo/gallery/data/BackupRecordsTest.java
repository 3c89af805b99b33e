/*
 * Checks backup records against a local gallery backend. The first test marks 25 records as failed
 * uploads and lets the backup manager send them. It reads what the server kept under this device's
 * id, empties the local table and syncs the records back. The second queues a restore job for a
 * picture known only in the cloud, then waits for the file in the camera folder and its media
 * store row. setUp gives each test fresh managers, points the API and list hosts at the server and
 * sets a fixed account id; tearDown undoes all three.
 */
package com.qihoo.gallery.data;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;

import com.qihoo.flexcloud.module.transfer.TransferJob;
import com.qihoo.gallery.cloud.CloudClientHolder;
import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.data.db.ImageDBHelper;
import com.qihoo.gallery.data.loader.BackupDataManager;
import com.qihoo.gallery.data.loader.DataLoadingState;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.yunpan.RestoreManager;
import com.qihoo.utils.ScreenUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubs.gallery.GalleryBackendServer;
import stubs.media.MediaFiles;
import stubs.media.MediaScanner;

import static com.qihoo.gallery.data.GalleryTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup records kept by the gallery backend and restore of an original. */
@RunWith(RobolectricTestRunner.class)
public class BackupRecordsTest {
    private Application app;
    private GalleryBackendServer server;

    @Before
    public void setUp() throws Exception {
        app = GalleryTestSupport.freshGallery();
        server = new GalleryBackendServer();
        // Both hosts go to the same server, so what is uploaded is what gets paged back.
        System.setProperty("gallery.api.host", server.baseUrl());
        System.setProperty("gallery.list.host", server.baseUrl());
        DataManager.accountId = "qid-backup";
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("gallery.api.host");
        System.clearProperty("gallery.list.host");
        DataManager.accountId = null;
    }

    @Test
    public void recordsAreUploadedThenPagedBackAfterTheLocalCopyIsLost() throws Exception {
        // 25 records, which come back over two pages; isThumbnail is true for even numbers, so n4
        // must come back true.
        for (int i = 0; i < 25; i++) {
            BackupImageMode record = new BackupImageMode();
            record.nid = "n" + i;
            record.mData = "/sdcard/DCIM/Camera/p" + i + ".jpg";
            record.strLastMd5 = "md5-" + i;
            record.mMimeType = "image/jpeg";
            record.isThumbnail = i % 2 == 0;
            // Every record starts as a failed upload; the await below ends once
            // loadUpdataFailedData finds none left.
            record.isUpdataFailed = true;
            ImageDBHelper.getInstance().save(record);
        }
        // The server keeps records per device, under the value ScreenUtils.getImei returns.
        String m2 = ScreenUtils.getImei(app);
        BackupDataManager.getInstance().scheduleUpload();
        await(() -> ImageDBHelper.getInstance().loadUpdataFailedData(BackupImageMode.class).isEmpty());
        Map<String, JSONObject> kept = server.records(m2);
        assertEquals(25, kept.size());
        // Checking n7's path shows that the record's fields survive the upload, not just its key.
        assertEquals("/sdcard/DCIM/Camera/p7.jpg", kept.get("n7").getString("mData"));

        // With the local table empty, the records that startSync delivers can only have come from
        // the server.
        ImageDBHelper.getInstance().clearTable(BackupImageMode.class);
        AtomicReference<Map<String, BaseMode>> loaded = new AtomicReference<>();
        BackupDataManager.getInstance().startSync(new DataLoadingState.Callback() {
            @Override
            public void onLoaded(Map map) {
                loaded.set(map);
            }

            @Override
            public void onFailure() {
            }
        });
        // Any non-null map ends the wait; onFailure sets nothing, so a failed sync runs into the
        // 30 s timeout.
        await(() -> loaded.get() != null);
        // 25 records come back over two pages, with their fields, and are stored again
        assertEquals(25, loaded.get().size());
        BackupImageMode back = (BackupImageMode) loaded.get().get("n4");
        assertEquals("md5-4", back.strLastMd5);
        assertTrue(back.isThumbnail);
        // loadBackupRecords reads the stored records, so 25 here shows that the sync wrote them
        // back.
        assertEquals(25, BackupDataManager.loadBackupRecords().size());
    }

    @Test
    public void restoredOriginalLandsInTheCameraAlbum() throws Exception {
        // on Wi-Fi, as the cloud SDK expects for transfers
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The cloud client is set up before the restore job is queued.
        CloudClientHolder.getInstance().init();
        // Registered so that files written by the restore can reach the media store row checked
        // below.
        MediaScanner.register(app);
        // A record saved only as a cloud image; its display name, beach.jpg, is the name the
        // restored file must get.
        ServerImageMode cloudOnly = new ServerImageMode();
        cloudOnly.nid = "cloud-1";
        cloudOnly.mDisplayName = "beach.jpg";
        ImageDBHelper.getInstance().save(cloudOnly);
        // A 64x48 JPEG in the cache serves as the transfer's downloaded file; its length is
        // compared with the restored file's.
        File downloaded = MediaFiles.writeJpeg(new File(app.getCacheDir(), "download.tmp"), 64, 48, 0xff22aa22);

        TransferJob job = new TransferJob();
        // The job is matched to the saved record by nid, with localPath pointing at the downloaded
        // file.
        job.nid = "cloud-1";
        job.localPath = downloaded.getAbsolutePath();
        RestoreManager.getInstance().enqueueRestoreJob(job);

        File restored = new File(GalleryUtils.getCameraDirPath(), "beach.jpg");
        await(restored::exists);
        // Exactly one media store row must carry the restored file's path.
        await(() -> app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + " = ?", new String[]{restored.getAbsolutePath()}, null).getCount() == 1);
        // Equal lengths show that the restored file is the downloaded one, copied whole into the
        // camera folder.
        assertEquals(downloaded.length(), restored.length());
    }
}
