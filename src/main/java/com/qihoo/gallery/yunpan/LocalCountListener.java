/*
 * Progress callback for the local photo query that PhotoBackUpService starts. It logs each
 * reported value as the local photo count and ignores errors.
 */
package com.qihoo.gallery.yunpan;

import com.qihoo.flexcloud.module.ProgressCallback;
import com.qihoo.utils.Logger;

class LocalCountListener implements ProgressCallback {
    final PhotoBackUpService service;

    LocalCountListener(PhotoBackUpService photoBackUpService) {
        this.service = photoBackUpService;
    }

    @Override
    public void onProgress(int progress) {
        Logger.debug("PhotoBackUpService", "local photo count:" + progress);
    }

    @Override
    public void onError(int errorCode, String message) {

    }
}
