/*
 * Runnable that, when run, reports error 1102 with an empty message to its TransferJobListener;
 * TransferManager2 posts it when a load finds the core not ready.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.TransferJobListener;

class DownloadActiveJobsFailedTask implements Runnable {

	final TransferManager2 owner;

	final TransferJobListener cb;

	DownloadActiveJobsFailedTask(TransferManager2 owner, TransferJobListener cb) {
		this.owner = owner;
		this.cb = cb;
	}

	public void run() {
		cb.onError(1102, "");
	}
}
