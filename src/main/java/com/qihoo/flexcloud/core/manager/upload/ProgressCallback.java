/*
 * Bridges video compression to a HashJob: progress is written into the job, and cancellation
 * follows the owning job.
 */
package com.qihoo.flexcloud.core.manager.upload;

import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.util.VideoCompressor;

class ProgressCallback implements VideoCompressor.CompressListener {
    final HashJob owner;
    final UploadJobInfo job;

    ProgressCallback(HashJob hashJob, UploadJobInfo data) {
        owner = hashJob;
        job = data;
    }

    @Override
    public void onProgress(int progress) {
        // Progress is a percentage, so a realFsize of 2000 at 37 gives an uploadTime of 740.
        job.uploadTime = job.realFsize * progress / 100L;
    }

    @Override
    public boolean isCancelled() {
        return owner.isCancelled();
    }
}
