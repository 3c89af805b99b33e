/*
 * Registers the upload with the server and merges the server's view of each block into the job's
 * local blocks. The request JSON is sent both as a JSON attachment and as a parameter, with the
 * size, times and file hash already on the job. The response's mediaTag and, per block, foundFlag,
 * serverPath and serverToken are copied onto the job, where the commit and block-upload steps read
 * them; code 5010 reports success and 5011 an error.
 */
package com.qihoo.flexcloud.core.manager.upload;

import android.util.SparseArray;

import com.qihoo.flexcloud.core.beans.transfer.UploadBlock;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.net.HttpPayload;
import com.qihoo.flexcloud.core.net.CloudApi;

import org.apache.http.entity.ContentType;

public class InitUploadJob extends UploadJob {
    public InitUploadJob(UploadJobInfo job, TransferContext manager) {
        super(job, manager);
    }

    @Override
    public boolean execute() throws Throwable {
        boolean success = false;
        UploadJobInfo job1 = initUpload(job);
        if (job1 != null) {
            sendMessage(5010, job1);
            success = true;
        }
        return success;
    }


    @Override
    public void onError(Throwable e)
    {
        sendMessage(5011, new Object[]{job, e});
    }

    private UploadJobInfo initUpload(UploadJobInfo job) throws Exception {
        UploadJobInfo result = job;

        if (isCancelled())
        {
            result = null;
        }
        else
        {
            HttpPayload attachment = new HttpPayload();
            attachment.body = job.buildRequestJson().getBytes();
            attachment.encoding = "file.dat";
            attachment.url = "file";
            attachment.contentType = ContentType.APPLICATION_JSON;

            UploadJobInfo newJob = CloudApi.UploadApi.requestUpload(job.gid, job.serverHost, job.fpath, Long.toString(job.fsize), job.ownerUid,
                    job.createTime, job.buildRequestJson(), job.fileHash, job.remoteId, job.remoteDir, job.remoteName,
                    attachment,
                    manager.getScheduler().user,
                    this);
            // Checking again after the request keeps a job stopped during the request from having
            // its blocks changed.
            if (isCancelled())
            {
                result = null;
            }
            else
            {
                job.mediaTag = newJob.mediaTag; // Actual mediaTag returned by server.
                // Server blocks are indexed by blockIndex so each local block finds its match in
                // one lookup; a repeated index keeps the last block with it.
                SparseArray<UploadBlock> serverBlocks = new SparseArray<UploadBlock>(newJob.blocks.size());
                for(UploadBlock b : newJob.blocks)
                    serverBlocks.put(b.blockIndex, b);
                // Matching is by blockIndex, not list position, so the server may return blocks in
                // any order.
                for(UploadBlock b : job.blocks) {
                    UploadBlock serverBlock = serverBlocks.get(b.blockIndex);
                    if (serverBlock == null)
                    {
                        if (CoreEnv.isInitialized())
                            throw new RuntimeException("Error:server block can not be null here");
                    }
                    b.foundFlag = serverBlock.foundFlag;
                    b.serverPath = serverBlock.serverPath;
                    b.serverToken = serverBlock.serverToken;
                }
            }
        }
        return result;
    }
}
