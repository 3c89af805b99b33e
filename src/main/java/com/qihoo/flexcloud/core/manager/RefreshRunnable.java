/*
 * Calls loadNodeStatus on the owning DownloadManager2 when run, so the reload happens on the
 * executing thread.
 */
package com.qihoo.flexcloud.core.manager;

class RefreshRunnable implements Runnable {
	final DownloadManager2 owner;

	RefreshRunnable(DownloadManager2 downloadManager) {
		owner = downloadManager;
	}

	@Override
	public void run() {
		owner.loadNodeStatus();
	}
}
