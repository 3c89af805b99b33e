/*
 * Runs on the main thread after each load and hands each registered per-bucket listener its
 * current list. Keys from bucketMap and dateMap are merged; when a name is in both maps, the
 * folder list from bucketMap is the one delivered. Both maps must already be built.
 */
package com.qihoo.gallery.data.bucket;

import java.util.ArrayList;
import java.util.List;

class BucketDataNotifier implements Runnable {
    final BucketDataManager manager;

    BucketDataNotifier(BucketDataManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        List<String> keys = new ArrayList<>(manager.bucketMap.keySet());
        for (String date : manager.dateMap.keySet()) {
            keys.add(date);
        }
        for (String folder : keys) {
            List<BucketDataManager.BucketDataChangeListener> listeners = manager.bucketListeners.get(folder);
            if (listeners != null) {
                for (BucketDataManager.BucketDataChangeListener listener : listeners) {
                    if (manager.bucketMap.containsKey(folder)) {
                        listener.onBucketChanged(manager.bucketMap.get(folder));
                    } else if (manager.dateMap.containsKey(folder)) {
                        listener.onBucketChanged(manager.dateMap.get(folder));
                    }
                }
            }
        }
    }
}
