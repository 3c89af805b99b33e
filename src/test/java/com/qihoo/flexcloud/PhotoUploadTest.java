package com.qihoo.flexcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.flexcloud.core.db.UploadCacheDao;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.module.media.MediaSync;
import com.qihoo.flexcloud.module.photo.PhotoBackupModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubs.media.MediaFiles;
import stubs.media.MediaStoreProvider;

/**
 * A camera photo larger than one block is backed up block by block through FlexCloudManager;
 * small photos that hash in under a millisecond follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
	private CloudTestEnv env;

	@After
	public void tearDown() {
		if (env != null) {
			env.stop();
		}
	}

	@Test
	public void uploadsAPhotoInBlocks() throws Exception {
		env = CloudTestEnv.loggedIn();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// 1,100,000 bytes is more than one block, so the photo goes up in several pieces that the
		// server must join in order.
		byte[] content = new byte[1100000];
		// A fixed seed gives the same bytes every run; random content means a block written twice
		// or out of order changes the stored bytes.
		new Random(7).nextBytes(content);
		File photo = new File(env.app.getExternalFilesDir(null), "DCIM/Camera/IMG_1.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), content);
		MediaFiles.addImage(env.app, photo, 1500000000000L);

		PhotoBackupModule photos = FlexCloudManager.getInstance().getPhotoModule();
		// The bucket key is the decimal hashCode of the lowercased folder path.
		String bucket = String.valueOf(photo.getParentFile().getAbsolutePath().toLowerCase().hashCode());
		photos.stopBackupForPaths(env.app, new java.util.ArrayList<String>(java.util.Arrays.asList(bucket)));
		photos.setBackupEnabled(env.app, true);
		photos.startBackup();
		// The server count and the local record are checked together: the wait ends only once the
		// upload is both received and recorded on the device.
		env.await("uploaded photo", () -> env.server.photoCount() == 1 && backedUp(photo));
		String nid = env.server.anyPhotoNid();
		// Length is checked first so a short or padded upload reports sizes rather than a byte
		// diff.
		assertEquals(content.length, env.server.photoBytes(nid).length);
		assertArrayEquals(content, env.server.photoBytes(nid));
		// each backup pass first rebuilds that record from the cloud's directory tree: the photo, kept on the device, stays backed up
		MediaSync.rebuildUploadInfo();
		assertTrue(backedUp(photo));

		// Five small photos, IMG_2 to IMG_6, each 3 bytes with its own first byte and date, make
		// six in all with the large one.
		for (int i = 2; i <= 6; i++) {
			File small = new File(photo.getParentFile(), "IMG_" + i + ".jpg");
			Files.write(small.toPath(), new byte[] { (byte) i, 1, 2 });
			MediaFiles.addImage(env.app, small, 1500000000000L + i);
		}
		photos.startBackup();
		env.await("uploaded small photos", () -> env.server.photoCount() == 6);
	}

	/** Whether the program's upload record holds the photo as backed up. */
	private static boolean backedUp(File photo) {
		// The record is matched by path and current length, so a file whose size changed no longer
		// counts as backed up.
		return UploadCacheDao.exists(GlobalManager.getInstance().getAppState().dbHelper.getWritableDb(), 2, photo.getPath(), photo.length());
	}
}
