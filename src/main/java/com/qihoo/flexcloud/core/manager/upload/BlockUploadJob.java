/*
 * Uploads one block of a file to the cloud service and reports the outcome to the transfer context
 * through message codes. execute runs uploadBlock, which reads the block's byte range from the
 * local file, encrypts it if configured, and posts it with the server token stored on the block.
 * The job registers itself as the progress listener, so onProgress keeps block.doneSize current
 * during the request, and onError resets it to zero.
 */
package com.qihoo.flexcloud.core.manager.upload;

import com.qihoo.flexcloud.core.beans.transfer.UploadBlock;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.config.AppInfo;
import com.qihoo.flexcloud.core.manager.ErrorHandler;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.net.CloudApi;
import com.qihoo.flexcloud.core.net.HttpPayload;
import com.qihoo.flexcloud.core.net.ProgressListener;
import com.qihoo.flexcloud.core.util.BlockEncoder;
import com.qihoo.flexcloud.core.util.MiscUtils;

import org.apache.http.entity.ContentType;

public class BlockUploadJob extends UploadJob implements ProgressListener {
    /**
     * The block this job sends; its doneSize is written by onProgress and onError.
     */
    private UploadBlock block;

    public BlockUploadJob(UploadJobInfo job, UploadBlock uploadBlock, TransferContext manager) {
        super(job, manager);
        block = uploadBlock;
    }

    @Override
    public boolean execute() throws Throwable {
        boolean success = false;
        try {
            // A false result means the job was cancelled; that case returns false without sending
            // the block-done message.
            success = uploadBlock(job, block);
            if (!success) {
                return success;
            }
        } catch (Throwable e) {
            ErrorHandler.checkIoError(e, true);
        }
        sendMessage(5012, MiscUtils.asArray(job, block));
        return true;
    }

    @Override
    public void onError(Throwable e) {
        // Resetting doneSize drops the partial progress of the failed attempt before the failure
        // is reported with code 5013.
        block.doneSize = 0;
        sendMessage(5013, MiscUtils.asArray(job, block, e));
    }

    private boolean uploadBlock(UploadJobInfo job, UploadBlock blk) throws Throwable {
        boolean blockUploaded = false;

        if (isCancelled())
        {
            blockUploaded = false;
        }
        else
        {
            HttpPayload attachment = new HttpPayload();
            BlockEncoder benc = new BlockEncoder(job.localFile, blk.blockOffset, blk.blockSize);
            // An encryptType of "1" selects the encrypted bytes; any other value sends the plain
            // bytes.
            if ( AppInfo.encryptType.equals("1") ) {
                attachment.body = benc.encryptedBytes();
            } else {
                attachment.body = benc.plainBytes();
            }

            // Only a shorter body is rejected, since encryption can make the body longer than
            // blockSize.
            if (attachment.body.length < blk.blockSize )
            {
                throw new RuntimeException("Error: not expected size. Expected " + blk.blockSize + ", actual+aes: " + attachment.body.length);
            }
            attachment.url = "file";
            attachment.contentType = ContentType.DEFAULT_BINARY;
            attachment.encoding = "file.dat";

            AppLog.info("transf", "Start uploading block: " + blk);
            try {
                // Passing this as the listener is what routes upload progress into onProgress.
                CloudApi.UploadApi.uploadBlock(job.gid, job.serverHost, blk.serverToken, blk.blockHash, blk.blockIndex, blk.blockOffset, blk.blockSize,
                        AppInfo.encryptType, job.remoteDir, job.remoteName,
                        attachment,
                        manager.getScheduler().user,
                        this);

                AppLog.info("transf", "Finished uploading block: " + blk);
                blockUploaded = true;
            } catch(Throwable e) {
                AppLog.info("transf", "Upload block error: " + blk + ". Job already failed " + job.channel + " times. " + job.toString());
                // Rethrowing lets execute hand the error to ErrorHandler.
                throw e;
            }
        }
        return blockUploaded;
    }

    @Override
    public ProgressListener getProgressListener() {
        return this;
    }

    @Override
    public void onProgress(long progress, long total) {
        block.doneSize = progress;
    }
}
