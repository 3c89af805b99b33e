/*
 * Runs two sign-in scenarios against local servers. The first sends one backup record to a gallery
 * backend, signs in a fixed account, and waits for four things: the login flag, the saved qid and
 * token preferences, the record in the local database, and the end of the cloud list load. The
 * second fills the media store, opens the home screen and signs in through the login manager's
 * success callback. It then pauses the activity and compares the cloud's photos with the camera
 * files. tearDown stops whatever servers ran and clears the host properties and the static account
 * id.
 */
package com.qihoo.gallery.cloud;

import android.app.Application;
import android.graphics.Color;

import com.qihoo.flexcloud.CloudTestEnv;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.gallery.data.GalleryTestSupport;
import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.data.db.ImageDBHelper;
import com.qihoo.gallery.data.loader.BackupApi;
import com.qihoo.gallery.data.loader.DataLoadingState;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.home.HomePageActivity;
import com.qihoo.gallery.prefs.GalleryPrefs;
import com.qihoo.gallery.thumbnail.ThumbnailCacheManager;
import com.qihoo360.accounts.login.UserLoginInfo;
import com.qihoo360.accounts.login.UserLoginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.StandIns;
import stubs.gallery.GalleryBackendServer;
import stubs.media.MediaFiles;

import static com.qihoo.gallery.data.GalleryTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start of a cloud backup: a signed-in account gets a cloud token, signs in to the cloud and loads its backup records. */
@RunWith(RobolectricTestRunner.class)
public class CloudSignInTest {
    private CloudTestEnv cloud;
    private GalleryBackendServer backend;

    @After
    public void tearDown() {
        // cloud and backend are assigned only by the first test, so after the second one they are
        // still null and skipped here.
        if (cloud != null) cloud.stop();
        if (backend != null) backend.stop();
        // Stops the servers that the second test starts with StandIns.startServers.
        StandIns.stopServers();
        // In the first test all three host properties point at the one backend, so they are
        // cleared together once it is stopped.
        for (String key : new String[]{"gallery.cloudlogin.host", "gallery.api.host", "gallery.list.host"}) {
            System.clearProperty(key);
        }
        // accountId is static and outlives the test, so it is reset for whichever test runs next.
        DataManager.accountId = null;
    }

    @Test
    public void signInGetsATokenAndTheDevicesBackupRecords() throws Exception {
        cloud = CloudTestEnv.started();
        // Drops the data managers left by earlier tests and registers the media store provider
        // before any record is touched.
        GalleryTestSupport.freshGallery();
        backend = new GalleryBackendServer();
        // Sign-in, API and list calls all go to the same backend, so the record uploaded below is
        // the one the sign-in later loads back.
        for (String key : new String[]{"gallery.cloudlogin.host", "gallery.api.host", "gallery.list.host"}) {
            System.setProperty(key, backend.baseUrl());
        }
        // a record this device sent to the backend earlier
        BackupImageMode earlier = new BackupImageMode();
        earlier.nid = "n1";
        earlier.mData = "/sdcard/DCIM/Camera/p1.jpg";
        earlier.strLastMd5 = "md5-1";
        earlier.mMimeType = "image/jpeg";
        Map<String, BaseMode> records = new HashMap<>();
        records.put(earlier.nid, earlier);
        // Read only by the await loop; onError leaves it false, so a failed upload ends in await's
        // 30 s timeout failure.
        AtomicBoolean sent = new AtomicBoolean();
        BackupApi.uploadBackup(records, new BackupApi.UploadListener() {
            @Override
            public void onSuccess() {
                sent.set(true);
            }

            @Override
            public void onError() {
            }
        });
        await(sent::get);

        CloudClientHolder.getInstance().init();
        // The account id set here matches account.qid below and the qid the preference check
        // expects.
        DataManager.accountId = "2001";
        UserLoginInfo account = new UserLoginInfo();
        account.qid = "2001";
        CloudLoginHelper.login(account);

        await(CloudLoginHelper::isLoggedIn);
        assertTrue(GlobalManager.getInstance().isLoggedIn());
        // The exact token value is not checked, only its token- prefix.
        assertEquals("2001", GalleryPrefs.getString("pref_last_qid", ""));
        assertTrue(GalleryPrefs.getString("pref_last_token", "").startsWith("token-"));
        // Waits until the record uploaded under n1 can be read from the local database.
        await(() -> ImageDBHelper.getInstance().loadByNid(BackupImageMode.class, "n1") != null);
        // the cloud list (empty here) is loaded too, so deleting is allowed again
        await(() -> !DataLoadingState.isLoading());
    }

    /** From the start: signed in, the program backs up a camera photo of the start's when it leaves the foreground. */
    @Test
    public void cameraPhotoIsBackedUpWhenTheProgramLeavesTheForeground() throws Exception {
        // StandIns.cloud, read after the pause, belongs to the servers started here.
        StandIns.startServers();
        Application app = RuntimeEnvironment.getApplication();
        StandIns.fillMediaStore(app);
        // smaller than the screen, so kept as it is after the backup; the start's 640x480 photos are larger on both sides
        File small = MediaFiles.writeJpeg(new File(GalleryUtils.getCameraDirPath(), "IMG_small.jpg"), 160, 120, Color.GRAY);
        // Dated now, alongside the photos that fillMediaStore added.
        MediaFiles.addImage(app, small, System.currentTimeMillis());
        // Kept so that the small file can be shown to be unchanged byte for byte after the backup.
        byte[] smallBefore = Files.readAllBytes(small.toPath());
        // One of the filled-in camera photos; its length before the backup is compared with its
        // length once it is compressed.
        File large = new File(GalleryUtils.getCameraDirPath(), "IMG_0000.jpg");
        long largeBefore = large.length();
        // setup runs create, start and resume, so the pause below is what takes the activity out
        // of the foreground.
        ActivityController<HomePageActivity> home = Robolectric.buildActivity(HomePageActivity.class).setup();
        // the login screen's last step once the sign-in server accepted the user
        UserLoginManager.getInstance().onLoginSucceeded("user", "2001", "Q=q;T=t", "user", "", "", "", "", 1, true, "");
        // The snapshot below waits for both the login and the end of the cloud list load.
        await(() -> CloudLoginHelper.isLoggedIn() && !DataLoadingState.isLoading());

        // Bytes of every camera file, the small one included, taken while the activity is still
        // resumed.
        List<byte[]> cameraPhotos = new ArrayList<>();
        for (File photo : new File(GalleryUtils.getCameraDirPath()).listFiles()) {
            cameraPhotos.add(Files.readAllBytes(photo.toPath()));
        }

        home.pause();
        await(() -> StandIns.cloud.photoCount() > 0);
        // Any uploaded photo must equal one of the snapshots, which shows that the cloud gets the
        // files as they were before any compression.
        byte[] backedUp = StandIns.cloud.photoBytes(StandIns.cloud.anyPhotoNid());
        assertTrue(cameraPhotos.stream().anyMatch(photo -> Arrays.equals(photo, backedUp)));

        // The backed-up originals stay; a large one becomes a smaller copy marked as compressed
        await(() -> StandIns.cloud.photoCount() == cameraPhotos.size()
                && ThumbnailCacheManager.getInstance().isCompressed(large.getPath()));
        assertArrayEquals(smallBefore, Files.readAllBytes(small.toPath()));
        // The large file must still exist with some content, and be shorter than before: it was
        // rewritten in place, not deleted.
        assertTrue(large.length() > 0 && large.length() < largeBefore);
    }
}
