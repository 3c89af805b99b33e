/*
 * Runnable that calls UploadWorker.cancelById for each id in the list, in list order; each element
 * must be a Long, or the cast or unboxing throws.
 */
package com.qihoo.flexcloud.core.manager;

import java.util.ArrayList;
import java.util.Iterator;

class DeleteIdsTask implements Runnable {
    final UploadWorker owner;
    final ArrayList ids;

    DeleteIdsTask(UploadWorker owner, ArrayList ids) {
        this.owner = owner;
        this.ids = ids;
    }

    @Override
    public void run() {
        Iterator iterator = ids.iterator();

        while (iterator.hasNext()) {
            long id = ((Long) iterator.next()).longValue();
            owner.cancelById(id);
        }
    }
}
