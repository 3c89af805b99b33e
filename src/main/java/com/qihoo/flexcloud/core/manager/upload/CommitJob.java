/*
 * Commits an upload identified by the job's mediaTag, copies the returned uploadKey and
 * uploadToken into the job and reports code 5015; failures report 5016 with the error.
 */
package com.qihoo.flexcloud.core.manager.upload;

import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.net.CloudApi;
import com.qihoo.flexcloud.core.util.MiscUtils;

public class CommitJob extends UploadJob {
    public CommitJob(UploadJobInfo jobInfo, TransferContext manager) {
        super(jobInfo, manager);
    }

    @Override
    public boolean execute() throws Throwable {
        UploadJobInfo job = this.job;
        UploadJobInfo committed = CloudApi.UploadApi.commitUpload(job.gid, job.serverHost, job.mediaTag, "1",
                job.remoteDir, job.remoteName,
                manager.getScheduler().user,
                this);
        // Only these two fields are taken from the response; the rest of the job stays as it was.
        job.uploadKey = committed.uploadKey;
        job.uploadToken = committed.uploadToken;

        sendMessage(5015, this.job);
        return true;
    }

    @Override
    public void onError(Throwable e)
    {
        sendMessage(5016, MiscUtils.asArray(job, e));
    }
}
