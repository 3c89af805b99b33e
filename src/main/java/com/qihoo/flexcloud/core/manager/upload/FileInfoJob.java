/*
 * Asks the server for upload information about the job's file and copies the answer into the same
 * job object. execute reports code 5005 with the updated job, or returns false without a message
 * when the job was cancelled before the request; errors report 5006.
 */
package com.qihoo.flexcloud.core.manager.upload;

import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.net.CloudApi;
import com.qihoo.flexcloud.core.util.MiscUtils;

public class FileInfoJob extends UploadJob {

    public FileInfoJob(UploadJobInfo jobInfo, TransferContext manager) {
        super(jobInfo, manager);
    }

    @Override
    public boolean execute() throws Throwable {
        boolean success = false;
        UploadJobInfo job1 = fetchInfo(job);
        if (job1 != null) {
            sendMessage(5005, job1);
            success = true;
        }
        return success;
    }

    @Override
    public void onError(Throwable e)
    {
        sendMessage(5006, MiscUtils.asArray(job, e));
    }

    private UploadJobInfo fetchInfo(UploadJobInfo job) throws Exception {
        // The result is the caller's own job, changed in place, and becomes null only on
        // cancellation.
        UploadJobInfo result = job;

        if (isCancelled())
        {
            result = null;
        }
        else
        {
            UploadJobInfo getClientAddrInfo = CloudApi.UploadApi.getClientAddr(job, "1", manager.getScheduler().user, this);
            job.blockCount = getClientAddrInfo.blockCount;
            job.remoteId = getClientAddrInfo.remoteId;
            job.serverHost = getClientAddrInfo.serverHost;
            job.jobType = getClientAddrInfo.jobType;
            job.node = getClientAddrInfo.node;
            job.doneBlocks = getClientAddrInfo.doneBlocks;
            job.gid = getClientAddrInfo.gid;
            job.remoteDir = getClientAddrInfo.remoteDir;
            job.remoteName = getClientAddrInfo.remoteName;
            job.errorMessage = getClientAddrInfo.errorMessage;

            // For a one-block file the node id comes from the returned node, and an absent node
            // leaves the existing nid unchanged; otherwise the top-level nid of the response is
            // used.
            if (getClientAddrInfo.blockCount == 1){
                if (getClientAddrInfo.node != null){
                    job.nid = getClientAddrInfo.node.nid;
                }
            } else {
                job.nid = getClientAddrInfo.nid;
            }
        }
        return result;
    }
}
