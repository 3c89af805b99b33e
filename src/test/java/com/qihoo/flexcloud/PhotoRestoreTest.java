/*
 * Uploads a photo to the test server, looks it up by the id the server returns, and downloads it
 * through the photo module into a folder under the test directory. One test polls that folder
 * until a file of the full length appears and then compares its bytes. The other test listens on
 * the task runner for a single event code and counts the transfers that event reports.
 */
package com.qihoo.flexcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.transfer.GroupTransferStatus;
import com.qihoo.flexcloud.module.photo.PhotoListListener;
import com.qihoo.flexcloud.module.photo.PhotoNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** A server photo of several blocks is downloaded (restored) into a local folder. */
@RunWith(RobolectricTestRunner.class)
public class PhotoRestoreTest {
	private CloudTestEnv env;

	@After
	public void tearDown() {
		if (env != null) {
			env.stop();
		}
	}

	@Test
	public void restoresPhotoBytes() throws Exception {
		env = CloudTestEnv.loggedIn();
		// 1,200,000 bytes filled with (byte)(i * 7); for example i = 37 gives 259, stored as 3.
		// Blocks written at the wrong offset therefore fail the comparison.
		byte[] content = new byte[1200000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 7);
		}
		File target = restore(env.server.putPhoto("/Camera/big.jpg", content, 1000));
		final AtomicReference<File> restored = new AtomicReference<File>();
		// Each poll searches the whole folder tree and accepts the file only once its length
		// matches, so a partly written download is never compared.
		env.await("restored file", () -> {
			restored.set(find(target, "big.jpg"));
			return restored.get() != null && restored.get().length() == content.length;
		});
		assertNotNull(restored.get());
		assertArrayEquals(content, Files.readAllBytes(restored.get().toPath()));
	}

	@Test
	public void stopEventCarriesTheFinishedDownload() throws Exception {
		env = CloudTestEnv.loggedIn();
		final AtomicReference<Integer> finished = new AtomicReference<Integer>();
		// Registered before the restore starts so the event is not missed; args[0] is read as the
		// transfer status, and the sum of its uploads and downloads must be 1 for the single
		// photo.
		GlobalManager.getInstance().getTaskRunner().registerListener((code, args) -> {
			GroupTransferStatus stats = (GroupTransferStatus) args[0];
			finished.set(stats.uploads.size() + stats.downloads.size());
			return null;
		}, new int[] { 163840004 });
		restore(env.server.putPhoto("/Camera/small.jpg", new byte[] { 1, 2, 3 }, 1000));
		env.await("stop event", () -> finished.get() != null);
		assertEquals(Integer.valueOf(1), finished.get());
	}

	/** Loads the server photo by its nid and restores it into a local folder, which it returns. */
	private File restore(String nid) {
		final AtomicReference<ArrayList<PhotoNode>> nodes = new AtomicReference<ArrayList<PhotoNode>>();
		// onError leaves nodes null, so the wait below does not end on failure.
		FlexCloudManager.getInstance().getPhotoModule().loadPhotosByPaths(new PhotoListListener() {
			@Override
			public void onPhotosLoaded(ArrayList<PhotoNode> results, String cursor, boolean hasMore) {
				nodes.set(results);
			}

			@Override
			public void onError(int code, String msg) {
			}
		}, new ArrayList<String>(Arrays.asList(nid)), 1);
		env.await("photo by nid", () -> nodes.get() != null);

		File target = new File(env.dir, "restore");
		// Starts the download and returns the folder at once; callers wait for the file or the
		// event.
		FlexCloudManager.getInstance().getPhotoModule().backupPhotos(nodes.get(), target.getPath());
		return target;
	}

	/**
	 * Depth-first search that returns the first file with that name; listFiles returns null for a
	 * non-directory or unreadable path, which ends that branch.
	 */
	static File find(File dir, String name) {
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		for (File f : files) {
			File hit = f.isDirectory() ? find(f, name) : (f.getName().equals(name) ? f : null);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}
}
