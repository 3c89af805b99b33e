/*
 * Runnable that reports the fixed error code 352 to a PathListener, with the message
 * ErrorUtils.describeCode gives for that code. The listener must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.photo.PathListener;

class PhotoCode352Notifier implements Runnable {
    final MediaSyncManager owner;
    final PathListener callback;

    PhotoCode352Notifier(MediaSyncManager manager, PathListener cb) {
        owner = manager;
        callback = cb;
    }

    @Override
    public void run() {
        callback.onError(352, ErrorUtils.describeCode(352));
    }
}
