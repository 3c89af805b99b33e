package com.qihoo.flexcloud.module.transfer;

import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.TransferManager;
import com.qihoo.flexcloud.module.InvocationRunner;

/**
 * Facade of the transfer lists (TransferManager2) and of the per-job controls of the upload and
 * download engines. Job types: 1 photo upload ... (the priority the job was queued with).
 */
public class TransferListModule {
	/** Engine message codes: 3 resumes a job, 4 stops it keeping its row (paused), 5 removes it. */
	private static final int RESUME = 3;
	private static final int PAUSE = 4;
	private static final int CANCEL = 5;

	/** Upload jobs grouped as waiting/running, failed and finished. */
	public void loadUploadJobs(TransferJobGroupListener listener, int... types) {
		InvocationRunner.run(GlobalManager.getInstance().getTransferManager(), "load_upload_jobs_by_type", listener, types);
	}

	public void loadDownloadJobs(TransferJobGroupListener listener, int... types) {
		InvocationRunner.run(GlobalManager.getInstance().getTransferManager(), "load_download_jobs_by_type", listener, types);
	}

	public void loadUploadQueue(TransferJobListener listener, int... types) {
		InvocationRunner.run(GlobalManager.getInstance().getTransferManager(), "load_upload_waiting_and_running_jobs_by_type",
				listener, types);
	}

	public void loadDownloadQueue(TransferJobListener listener, int... types) {
		InvocationRunner.run(GlobalManager.getInstance().getTransferManager(),
				"load_download_waiting_and_running_jobs_by_type", listener, types);
	}

	/** Drops the failed jobs of these types from both lists. */
	public void deleteErrorJobs(int... types) {
		InvocationRunner.run(GlobalManager.getInstance().getTransferManager(), "del_error_jobs_by_type", (Object) types);
	}

	public void pause(TransferJob job) {
		engine(job).dispatch(PAUSE, Long.valueOf(job.jobId));
	}

	public void resume(TransferJob job) {
		engine(job).dispatch(RESUME, Long.valueOf(job.jobId));
	}

	public void cancel(TransferJob job) {
		engine(job).dispatch(CANCEL, Long.valueOf(job.jobId));
	}

	private static TransferManager engine(TransferJob job) {
		if (job.transferType == 1) {
			return GlobalManager.getInstance().getUploadDisk();
		}
		return GlobalManager.getInstance().getDownloadDisk();
	}
}
