/*
 * Runnable that, when run, reports error code 1102 with an empty message to the
 * TransferJobListener it was built with.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.TransferJobListener;

class DownloadErrorJobsFailedTask implements Runnable {

	final TransferManager2 owner;

	final TransferJobListener cb;

	DownloadErrorJobsFailedTask(TransferManager2 owner, TransferJobListener cb) {
		this.owner = owner;
		this.cb = cb;
	}

	public void run() {
		cb.onError(1102, "");
	}
}
