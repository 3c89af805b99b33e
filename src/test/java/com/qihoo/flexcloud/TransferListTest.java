package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.qihoo.flexcloud.module.photo.PhotoListListener;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.flexcloud.module.transfer.TransferJob;
import com.qihoo.flexcloud.module.transfer.TransferJobGroupListener;
import com.qihoo.flexcloud.module.transfer.TransferListModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** F10: a listed download job is paused, resumed and cancelled through FlexCloudManager. */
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
		String nid = env.server.putPhoto("/Camera/large.jpg", new byte[3 * 524288], 3000);
		AtomicReference<ArrayList<PhotoNode>> nodes = new AtomicReference<ArrayList<PhotoNode>>();
		FlexCloudManager.getInstance().getPhotoModule().loadPhotosByPaths(new PhotoListListener() {
			@Override
			public void onPhotosLoaded(ArrayList<PhotoNode> results, String cursor, boolean hasMore) {
				nodes.set(results);
			}

			@Override
			public void onError(int code, String msg) {
				nodes.set(new ArrayList<PhotoNode>());
			}
		}, new ArrayList<String>(Arrays.asList(nid)), 1);
		env.await("node", () -> nodes.get() != null);
		FlexCloudManager.getInstance().getPhotoModule().backupPhotos(nodes.get(), new File(env.dir, "restore").getPath());

		TransferListModule transfers = FlexCloudManager.getInstance().getTransferModule();
		AtomicReference<TransferJob> job = new AtomicReference<TransferJob>();
		env.await("download job listed", () -> {
			job.set(find(transfers, -1));
			return job.get() != null;
		});
		transfers.pause(job.get());
		env.await("paused", () -> find(transfers, job.get().jobId).status == 1000);
		transfers.resume(job.get());
		env.await("resumed", () -> find(transfers, job.get().jobId).status != 1000);
		assertNotEquals(1000, find(transfers, job.get().jobId).status);
		transfers.cancel(job.get());
		env.await("cancelled", () -> find(transfers, job.get().jobId) == null);
		assertEquals(null, find(transfers, job.get().jobId));
	}

	/** The listed download job with this id (any job for -1), or null. */
	private TransferJob find(TransferListModule transfers, long jobId) {
		AtomicReference<TransferJob> found = new AtomicReference<TransferJob>();
		AtomicReference<Boolean> answered = new AtomicReference<Boolean>();
		transfers.loadDownloadJobs(new TransferJobGroupListener() {
			@Override
			public void onJobGroups(ArrayList<TransferJob> active, ArrayList<TransferJob> failed, ArrayList<TransferJob> done) {
				for (ArrayList<TransferJob> group : Arrays.asList(active, failed, done)) {
					for (TransferJob j : group) {
						if (jobId == -1 || j.jobId == jobId) {
							found.set(j);
						}
					}
				}
				answered.set(true);
			}

			@Override
			public void onError(int code, String msg) {
				answered.set(true);
			}
		}, 2, 3);
		env.await("job list", () -> answered.get() != null);
		return found.get();
	}
}
