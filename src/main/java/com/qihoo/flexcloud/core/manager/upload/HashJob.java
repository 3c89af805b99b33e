/*
 * Prepares a file for upload by optionally compressing it, then reads it in fixed-size pieces and
 * computes a hash for each piece and one for the whole file. prepareFile may swap job.localFile
 * for a compressed copy in the cache directory and sets fsize to that copy's size, so later steps
 * work on the copy. calculateHash fills blocks, totalBlock, fileHash, fsize, ownerUid and
 * createTime; execute then sets realFhash and reports code 5001, and onError reports 5002.
 */
package com.qihoo.flexcloud.core.manager.upload;

import com.qihoo.flexcloud.core.beans.transfer.UploadBlock;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.ErrorHandler;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.util.HashUtils;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.PhotoCompressor;
import com.qihoo.flexcloud.core.util.VideoCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public class  HashJob extends UploadJob {
    /**
     * Upload block size; the constructor's value replaces the default, and it only decides whether
     * calculateHash keeps the pieces it hashes.
     */
    private int blockSize = 524288;

    public HashJob(UploadJobInfo jobInfo, int blockSize, TransferContext manager) {
        super(jobInfo, manager);
        this.blockSize = blockSize;
    }

    @Override
    public boolean execute() throws Throwable {
        job = prepareFile(job);
        AppLog.startThreadTimer("hash");
        AppLog.startTimer(job.fpath);
        AppLog.debug("upload", "Start calculating hash");

        UploadJobInfo job1 = null;
        try {
            job1 = calculateHash(job, 524288, blockSize);
            // With compression active, realFhash is the fileSha1 of mediaSource rather than the
            // block-based hash of the compressed file; without it, fileHash is reused.
            if (job1.photoCompress > 0) {
                job1.realFhash = MiscUtils.fileSha1(job1.mediaSource);
            } else {
                job1.realFhash = job1.fileHash;
            }
        } catch (Throwable e) {
            ErrorHandler.checkIoError(e, true);
        }

        long spendTime = AppLog.stopThreadTimer("hash");
        // A small file hashes in 0 ms; the speed is taken over at least 1 ms so it never divides by zero.
        AppLog.debug("upload", "speed_test End calculating hash. " + spendTime + " file size is "+ job.fsize+" size/time is "+ job.fsize/Math.max(spendTime, 1));
        sendMessage(5001, job1);
        return true;
    }

    @Override
    public void onError(Throwable e) {
        sendMessage(5002, 0, 0, MiscUtils.asArray(job, e));
    }

    private UploadJobInfo prepareFile(UploadJobInfo data) {
        File fs = new File(data.localFile);
        // Only priorities 2 and 3 with photoCompress set are compressed: 2 goes through the photo
        // compressor, 3 through the video compressor with a ProgressCallback for progress and
        // cancellation.
        if (data.priority == 2 || data.priority == 3) {
            if (data.photoCompress > 0) {
                if (!manager.getScheduler().cacheDir.isDirectory()) {
                    manager.getScheduler().cacheDir.mkdirs();
                }
                // The cache name is the hex hash code of the full source path followed by the
                // lowercased last path segment, so same-named sources in different folders get
                // separate cached copies.
                String cacheName = Integer.toHexString(data.localFile.hashCode()) + "_" + data.localFile.substring(data.localFile.lastIndexOf("/") + 1, data.localFile.length()).toLowerCase(Locale.US);
                File cachedFile = new File(manager.getScheduler().cacheDir, cacheName);
                String targetPath = null;
                try {
                    targetPath = cachedFile.getCanonicalPath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                File compress;
                if (data.priority == 2) {
                    compress = PhotoCompressor.compress(data.localFile, targetPath, -1, -1);
                } else {
                    compress = VideoCompressor.compressVideo(data.localFile, targetPath, 540, new ProgressCallback(this, data));
                }

                if (compress == null) {
                    // When compression yields nothing, photoCompress is cleared and the original
                    // file is used, so execute later takes realFhash from fileHash.
                    data.photoCompress = 0;
                    compress = fs;
                }
                // Copying the source's modification time keeps ownerUid and createTime, which
                // calculateHash derives from it, equal to those of the original file.
                compress.setLastModified(fs.lastModified());
                data.localFile = compress.getAbsolutePath();
                data.fsize = compress.length();
            }
        }
        return data;
    }

    private UploadJobInfo calculateHash(UploadJobInfo job, int readBlockSize, int uploadBlockSize) throws Exception {
        StringBuilder allHashes = new StringBuilder();
        InputStream in = null;
        byte[] rawBuffer = new byte[readBlockSize];
        MessageDigest md = MessageDigest.getInstance("SHA1");
        StringBuilder hashBuilder = new StringBuilder();
        try {
            long fileLen = new File(job.localFile).length();
            // totalBlock is the ceiling of fileLen over readBlockSize: 1,200,000 bytes with 524288
            // gives 2 plus 1 for the 151,424-byte remainder, so 3.
            int totalBlock = (int) (fileLen / readBlockSize);
            totalBlock += fileLen % readBlockSize == 0 ? 0 : 1;
            job.totalBlock = totalBlock;

            in = new FileInputStream(job.localFile);
            int readSize;
            long index = 0;
            AppLog.startThreadTimer("hash_blocks");
            // Cancellation is checked before each read, so a stopped job leaves the loop early
            // with only the blocks hashed so far.
            while (!isCancelled() && (readSize = in.read(rawBuffer)) != -1) {
                UploadBlock block = new UploadBlock();
                // Block indexes start at 1 and offsets are index times readBlockSize, so the third
                // block starts at 1,048,576.
                block.blockIndex = (int) index + 1;
                block.blockOffset = index * readBlockSize;
                block.blockSize = readSize;
                block.blockHash = HashUtils.computeHash(rawBuffer, 0, readSize, hashBuilder, md);
                if (uploadBlockSize <= readBlockSize) {
                    // Keep the block only when the upload block size does not exceed the read block size
                    job.blocks.add(block);
                }

                allHashes.append(block.blockHash);
                index++;
            }
            AppLog.debug("uploaderd", "Calculating hash took " + AppLog.stopThreadTimer("hash_blocks") + ", job " + job);

            File fc = new File(job.localFile);
            job.fsize = fc.length();
            // ownerUid and createTime are both the file's last-modified time in whole seconds.
            job.ownerUid = Long.toString(fc.lastModified() / 1000);
            job.createTime = job.ownerUid;

            // The file hash is computed over the concatenated block hash strings, not the file
            // bytes; the digest and builder are reset first so state left from the block loop is
            // not mixed in.
            byte[] tmpData = allHashes.toString().getBytes();
            md.reset();
            hashBuilder.setLength(0);
            job.fileHash = HashUtils.computeHash(tmpData, 0, tmpData.length, hashBuilder, md);

            return job;
        } finally {
            MiscUtils.closeQuietly(in);
        }
    }
}
