/*
 * Base class holding the shared upload job and the cancellation test that the steps use before
 * network work.
 */
package com.qihoo.flexcloud.core.manager.upload;

import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.manager.transfer.step.TransferStep;
import com.qihoo.flexcloud.core.util.TaskListener;

public abstract class UploadJob extends TransferStep {

    /**
     * Subclasses read and update this job object in place.
     */
    protected UploadJobInfo job;

    public UploadJob(UploadJobInfo jobInfo, TransferContext manager) {
        super(jobInfo, manager);
        job = jobInfo;
    }

    // Cancelled when there is no job, the job has failed, or the stop flag is raised.
    @Override
    public boolean isCancelled() {
        // A failed job counts as cancelled, so the steps that check this do no more work for it.
        boolean cancelled = job == null || job.isError();
        if (!cancelled) {
            TaskListener stopFlag = manager.getStopFlag();
            cancelled = stopFlag != null && stopFlag.isCancelled();
        }
        return cancelled;
    }
}
