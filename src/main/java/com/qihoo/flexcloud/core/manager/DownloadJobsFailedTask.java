/*
 * Runnable that, when run, reports error code 1102 with an empty message to the
 * TransferJobGroupListener it was built with.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.TransferJobGroupListener;

class DownloadJobsFailedTask implements Runnable {

	final TransferManager2 owner;

	final TransferJobGroupListener cb;

	DownloadJobsFailedTask(TransferManager2 owner, TransferJobGroupListener cb) {
		this.owner = owner;
		this.cb = cb;
	}

	public void run() {
		cb.onError(1102, "");
	}
}
