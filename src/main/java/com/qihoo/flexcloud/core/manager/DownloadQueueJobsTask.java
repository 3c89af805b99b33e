/*
 * Runnable that keeps the job list given at construction and hands that same list to its
 * TransferJobListener through onJobs when run.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.TransferJobListener;

import java.util.ArrayList;

class DownloadQueueJobsTask implements Runnable {

	final TransferManager2 owner;

	final TransferJobListener cb;

	final ArrayList jobs;

	DownloadQueueJobsTask(TransferManager2 owner, TransferJobListener cb, ArrayList jobs) {
		this.owner = owner;
		this.cb = cb;
		this.jobs = jobs;
	}

	public void run() {
		cb.onJobs(this.jobs);
	}
}
