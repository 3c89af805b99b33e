/*
 * Main-thread delivery of a list to each registered DataChangeListener through onListLoaded.
 */
package com.qihoo.gallery.data.bucket;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"rawtypes"})
class NotifyListTask implements Runnable {
	final DataManager dataManager;
	final List data;

	NotifyListTask(final DataManager dataManager,
			final List list) {
		this.dataManager = dataManager;
		this.data = list;
	}

	@Override
    public void run() {
		// Clears loading first so loadImageData may start a new load; after release, listeners is
		// null and no one is called.
		dataManager.loading = false;
        if (dataManager.listeners != null) {
        	Iterator iterator = dataManager.listeners.iterator();
        	while(iterator.hasNext()) {
        		final DataChangeListener l = (DataChangeListener) iterator.next();
        		l.onListLoaded(data);
        	}
        }
    }
}
