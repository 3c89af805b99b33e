/*
 * Puts two photos on the test server, then through the photo module lists the timeline, fetches
 * thumbnails, recycles one photo and checks the count. Each call is asynchronous: its callback
 * fills an AtomicReference and env.await waits for it.
 */
package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qihoo.flexcloud.module.ProgressCallback;
import com.qihoo.flexcloud.module.photo.PhotoBackupModule;
import com.qihoo.flexcloud.module.photo.PhotoListListener;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.flexcloud.module.photo.StringMapListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** List server photos, thumbnails, recycle, count through FlexCloudManager. */
@RunWith(RobolectricTestRunner.class)
public class PhotoListTest {
	private CloudTestEnv env;

	/**
	 * Stops the environment after each test, but only if the test got far enough to create it.
	 */
	@After
	public void tearDown() {
		if (env != null) {
			env.stop();
		}
	}

	@Test
	public void listsThumbsRecyclesAndCounts() throws Exception {
		env = CloudTestEnv.loggedIn();
		// The last argument orders the photos: b.jpg, at 2000, is expected first in the timeline
		// and a.jpg, at 1000, second.
		String older = env.server.putPhoto("/Camera/a.jpg", new byte[] { 1, 2, 3 }, 1000);
		String newer = env.server.putPhoto("/Camera/b.jpg", new byte[] { 4, 5 }, 2000);
		PhotoBackupModule photos = FlexCloudManager.getInstance().getPhotoModule();

		final AtomicReference<ArrayList<PhotoNode>> list = new AtomicReference<ArrayList<PhotoNode>>();
		photos.loadPhotos(new PhotoListListener() {
			@Override
			public void onPhotosLoaded(ArrayList<PhotoNode> results, String cursor, boolean hasMore) {
				list.set(results);
			}

			@Override
			public void onError(int code, String msg) {
				// A timeline error fails the test at once instead of leaving the await to run out.
				fail("timeline " + code + " " + msg);
			}
		}, 100);
		env.await("timeline", () -> list.get() != null);
		assertEquals(2, list.get().size());
		assertEquals(newer, list.get().get(0).nid);
		assertEquals("a.jpg", list.get().get(1).name);

		final AtomicReference<Map<String, String>> thumbs = new AtomicReference<Map<String, String>>();
		// The map is keyed by nid, and the thumbnail value for a photo is expected to contain its
		// nid.
		photos.loadAlbums(new StringMapListener() {
			@Override
			public void onMapLoaded(Map<String, String> results) {
				thumbs.set(results);
			}

			@Override
			public void onError(int code, String msg) {
			}
		}, new ArrayList<String>(Arrays.asList(older, newer)), 100, 100);
		env.await("thumbs", () -> thumbs.get() != null);
		assertTrue(thumbs.get().get(older).contains(older));

		final AtomicReference<Integer> recycled = new AtomicReference<Integer>();
		// Recycles the older photo; the callback stores the progress, or the negated error code,
		// so the await ends either way.
		photos.setTaskPaths(new ProgressCallback() {
			@Override
			public void onProgress(int progress) {
				recycled.set(progress);
			}

			@Override
			public void onError(int code, String msg) {
				recycled.set(-code);
			}
		}, new ArrayList<String>(Arrays.asList(older)));
		env.await("recycle", () -> recycled.get() != null);
		// Checks the server's own count and then env.serverPhotoCount; both must report only the
		// newer photo left.
		assertEquals(1, env.server.photoCount());

		assertEquals(1, env.serverPhotoCount());
	}
}
