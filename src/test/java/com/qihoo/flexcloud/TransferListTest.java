/*
 * Puts a large photo on the test server, starts its download through the photo module, then steers
 * the listed job through GlobalManager's download manager. It waits for the paused status, then
 * any other status, then for the job to leave the list.
 */
package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.TransferManager;
import com.qihoo.flexcloud.module.photo.PhotoListListener;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.flexcloud.module.transfer.TransferJob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A listed download job is paused, resumed and cancelled: the list from GlobalManager's
 * transfer manager, the controls sent to its download engine (3 resume, 4 pause, 5 cancel).
 */
@RunWith(RobolectricTestRunner.class)
public class TransferListTest {
	private CloudTestEnv env;

	@After
	public void tearDown() {
		if (env != null) {
			env.stop();
		}
	}

	@Test
	public void pausesResumesAndCancelsADownload() throws Exception {
		env = CloudTestEnv.loggedIn();
		// 3 × 524288 = 1,572,864 zero bytes, so the job is likely still listed when it is paused.
		String nid = env.server.putPhoto("/Camera/large.jpg", new byte[3 * 524288], 3000);
		AtomicReference<ArrayList<PhotoNode>> nodes = new AtomicReference<ArrayList<PhotoNode>>();
		FlexCloudManager.getInstance().getPhotoModule().loadPhotosByPaths(new PhotoListListener() {
			@Override
			public void onPhotosLoaded(ArrayList<PhotoNode> results, String cursor, boolean hasMore) {
				nodes.set(results);
			}

			@Override
			public void onError(int code, String msg) {
				// An error yields an empty node list, and the await ends either way.
				nodes.set(new ArrayList<PhotoNode>());
			}
		}, new ArrayList<String>(Arrays.asList(nid)), 1);
		env.await("node", () -> nodes.get() != null);
		// This call is what makes the download job into env.dir/restore appear in the list.
		FlexCloudManager.getInstance().getPhotoModule().backupPhotos(nodes.get(), new File(env.dir, "restore").getPath());

		AtomicReference<TransferJob> job = new AtomicReference<TransferJob>();
		// Polls until a job is listed and keeps the one found.
		env.await("download job listed", () -> {
			job.set(env.downloadJob(-1));
			return job.get() != null;
		});
		Long id = Long.valueOf(job.get().jobId);
		TransferManager downloads = GlobalManager.getInstance().getDownloadDisk();
		downloads.dispatch(4, id);
		// The job must still be listed while these awaits run; a null from env.downloadJob(id)
		// would throw instead of failing the wait.
		env.await("paused", () -> env.downloadJob(id).status == 1000);
		downloads.dispatch(3, id);
		env.await("resumed", () -> env.downloadJob(id).status != 1000);
		assertNotEquals(1000, env.downloadJob(id).status);
		downloads.dispatch(5, id);
		// After a cancel the job is gone from the list rather than marked, so the lookup returns
		// null.
		env.await("cancelled", () -> env.downloadJob(id) == null);
		assertEquals(null, env.downloadJob(id));
	}
}
