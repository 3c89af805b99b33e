/*
 * Runnable that reports error 1102 with an empty message to its TransferJobGroupListener;
 * TransferManager2 posts it when an upload or download three-list load finds the core not ready.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.TransferJobGroupListener;

class UploadJobsFailedTask implements Runnable {

	final TransferManager2 owner;
	final TransferJobGroupListener cb;

	UploadJobsFailedTask(TransferManager2 owner, TransferJobGroupListener cb) {
		this.owner = owner;
		this.cb = cb;
	}

	public void run() {
		cb.onError(1102, "");
	}
}
