/*
 * Runnable that sends error code 353 and the text ErrorUtils.describeCode produces for it to a
 * PathListener's onError. The listener is called unchecked.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.photo.PathListener;

class PhotoCode353NotifierB implements Runnable {
    final MediaSyncManager owner;
    final PathListener callback;

    PhotoCode353NotifierB(MediaSyncManager manager, PathListener cb) {
        owner = manager;
        callback = cb;
    }

    @Override
    public void run() {
        callback.onError(353, ErrorUtils.describeCode(353));
    }
}
