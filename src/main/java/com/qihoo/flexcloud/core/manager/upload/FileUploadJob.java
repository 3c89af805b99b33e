/*
 * Sends a whole file to the server in a single request instead of block by block. execute calls
 * uploadWhole, which reads the range from offset 0 to fsize, encrypts it when encryptType is "1",
 * and posts it with the job's metadata and request JSON; it then reports code 5022 with the job,
 * or 5023 with the error from onError.
 */
package com.qihoo.flexcloud.core.manager.upload;

import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.config.AppInfo;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.net.CloudApi;
import com.qihoo.flexcloud.core.net.HttpPayload;
import com.qihoo.flexcloud.core.util.BlockEncoder;
import com.qihoo.flexcloud.core.util.MiscUtils;

import org.apache.http.entity.ContentType;

public class FileUploadJob extends UploadJob {

    public FileUploadJob(UploadJobInfo jobInfo, TransferContext manager) {
        super(jobInfo, manager);
    }

    @Override
    public boolean execute() throws Throwable {
        boolean success = false;
        UploadJobInfo job1 = uploadWhole(job);
        if (job1 != null) {
            sendMessage(5022, job1);
            success = true;
        }
        return success;
    }

    @Override
    public void onError(Throwable e) {
        sendMessage(5023, MiscUtils.asArray(job, e));
    }

    private UploadJobInfo uploadWhole(UploadJobInfo job) throws Exception {
        // The job itself is returned as the result, so a non-null value only means the job was not
        // cancelled; uploadFile's return value is not used.
        UploadJobInfo result = job;
        if (isCancelled()) {
            result = null;
        } else {
            HttpPayload attachment = new HttpPayload();
            // Offset 0 and length fsize make the whole file one block, so fsize must hold the size
            // of the current local file.
            BlockEncoder benc = new BlockEncoder(job.localFile, 0L, job.fsize);
            if ( AppInfo.encryptType.equals("1") ) {
                attachment.body = benc.encryptedBytes();
            } else {
                attachment.body = benc.plainBytes();
            }

            attachment.encoding = "file.dat";
            attachment.url = "file";
            attachment.contentType = ContentType.DEFAULT_BINARY;
            CloudApi.UploadApi.uploadFile(job, job.gid, job.serverHost, job.remoteId, job.fpath, Long.toString(job.fsize), job.ownerUid,
                    job.createTime, job.buildRequestJson(), job.fileHash,
                    "1",
                    AppInfo.encryptType,
                    job.remoteDir, job.remoteName,
                    attachment,
                    manager.getScheduler().user,
                    this);
        }
        return result;
    }
}
