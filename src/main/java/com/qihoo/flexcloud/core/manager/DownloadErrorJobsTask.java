/*
 * Runnable that passes the job list it was built with to its TransferJobListener's onJobs;
 * TransferManager2 posts it after the upload queue load and each single-list download load.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.TransferJobListener;

import java.util.ArrayList;

class DownloadErrorJobsTask implements Runnable {

	final TransferManager2 owner;

	final TransferJobListener cb;

	final ArrayList jobs;

	DownloadErrorJobsTask(TransferManager2 owner, TransferJobListener cb, ArrayList jobs) {
		this.owner = owner;
		this.cb = cb;
		this.jobs = jobs;
	}

	public void run() {
		cb.onJobs(this.jobs);
	}
}
