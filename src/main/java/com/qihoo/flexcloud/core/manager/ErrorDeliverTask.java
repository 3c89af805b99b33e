/*
 * Runnable that reports one fixed error to a TransferJobListener, calling onError with code 1102
 * and an empty message each time it runs.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.TransferJobListener;

class ErrorDeliverTask implements Runnable {
    final TransferManager2 owner;
    final TransferJobListener callback;

    ErrorDeliverTask(TransferManager2 owner, TransferJobListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onError(1102, "");
    }
}
