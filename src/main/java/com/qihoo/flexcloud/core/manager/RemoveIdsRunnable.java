/*
 * When run, pauses each download job whose id is in the list, in list order, through the owning
 * DownloadManager2.
 */
package com.qihoo.flexcloud.core.manager;

import java.util.ArrayList;
import java.util.Iterator;

class RemoveIdsRunnable implements Runnable {
	final DownloadManager2 owner;
	final ArrayList ids;

	RemoveIdsRunnable(DownloadManager2 downloadManager, ArrayList ids) {
		owner = downloadManager;
		this.ids = ids;
	}

	@Override
	public void run() {
		Iterator iterator = ids.iterator();
		do {
			if (!iterator.hasNext()) {
				break;
			}
			// Elements must be Long; any other type throws ClassCastException and ends the loop.
			Long id = (Long) iterator.next();
			owner.pauseById(id.longValue());
		} while (true);
	}
}
