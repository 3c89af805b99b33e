/*
 * Runnable that hands three job lists, waiting and running, error, finished, to a
 * TransferJobGroupListener's onJobGroups in that order; TransferManager2 posts it for both upload
 * and download three-list loads.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.TransferJobGroupListener;

import java.util.ArrayList;

class UploadJobsLoadedTask implements Runnable {

	final TransferManager2 owner;
	final TransferJobGroupListener cb;

	final ArrayList waitingAndRunningJobs;
	final ArrayList errorJobs;
	final ArrayList finishedJobs;

	UploadJobsLoadedTask(TransferManager2 owner, TransferJobGroupListener cb, ArrayList waitingAndRunningJobs, ArrayList errorJobs, ArrayList finishedJobs) {
		this.owner = owner;
		this.cb = cb;
		this.waitingAndRunningJobs = waitingAndRunningJobs;
		this.errorJobs = errorJobs;
		this.finishedJobs = finishedJobs;
	}

	public void run() {
		cb.onJobGroups(this.waitingAndRunningJobs, this.errorJobs, this.finishedJobs);
	}
}
