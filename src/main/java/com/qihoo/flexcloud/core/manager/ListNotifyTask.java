/*
 * Runnable that delivers a list of jobs to TransferJobListener.onJobs when executed, passing the
 * stored list reference through unchanged and unchecked for null or emptiness.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.TransferJobListener;

import java.util.ArrayList;

class ListNotifyTask implements Runnable {
    final TransferManager2 owner;
    final TransferJobListener callback;
    final ArrayList items;

    ListNotifyTask(TransferManager2 owner, TransferJobListener callback, ArrayList items) {
        this.owner = owner;
        this.callback = callback;
        this.items = items;
    }

    @Override
    public void run() {
        callback.onJobs(items);
    }
}
