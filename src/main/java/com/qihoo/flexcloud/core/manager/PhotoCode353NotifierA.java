/*
 * Runnable that reports the fixed error code 353 to a PathListener, with the message
 * ErrorUtils.describeCode returns for it. The listener must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.photo.PathListener;

class PhotoCode353NotifierA implements Runnable {
    final MediaSyncManager owner;
    final PathListener callback;

    PhotoCode353NotifierA(MediaSyncManager manager, PathListener cb) {
        owner = manager;
        callback = cb;
    }

    @Override
    public void run() {
        callback.onError(353, ErrorUtils.describeCode(353));
    }
}
