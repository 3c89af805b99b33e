/*
 * Main-thread delivery of a map to each listener through onMapLoaded, ending a load by clearing
 * loading.
 */
package com.qihoo.gallery.data.bucket;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

class NotifyMapTask implements Runnable {
	final DataManager dataManager;
	
	@SuppressWarnings("rawtypes")
	final Map data;

	@SuppressWarnings("rawtypes")
	NotifyMapTask(final DataManager dataManager, final Map map) {
		this.dataManager = dataManager;
		this.data = map;
	}

	
	@SuppressWarnings("unchecked")
	@Override
    public void run() {
    	dataManager.loading = false;
        // Iterates a copy of the set, so a listener can add or remove listeners inside onMapLoaded
        // safely.
        Iterator<DataChangeListener> it = new HashSet<>(dataManager.listeners).iterator();
        while (it.hasNext()) {
            it.next().onMapLoaded(data);
        }
    }
}
