/*
 * Holds progress for one transfer or for a sum of many: byte totals, job counts, speeds and
 * per-session file counters. start resets everything and stamps startTime. finish stamps endTime,
 * stores a clone in snapshot and then resets, so the finished values live on only in snapshot.
 * merge, addTotals and addSpeeds add another status into this one. addSession and resetSession
 * handle the session counters, which copyFrom does not copy.
 */
package com.qihoo.flexcloud.core.manager.transfer;

/**
 * Transfer status: byte progress, job counters and speeds.
 * 
 */
public class TransferStatus implements Cloneable {
    //Task状态
    public boolean running = false;
    public long totalBytes;
    /**
     * -1 means not started or not finished, but clearTotals sets startTime to 0 instead.
     */
    public long startTime = -1;
    public long endTime = -1;
    public long finishedBytes;
    public int runningJobCount;
    public int uploadCount;
    public int downloadCount;
    public int upSpeed;
    public int downSpeed;
    public int sessionTransferred;
    public int sessionFailed;
    public int sessionSkipped;//跳过的文件数

    public TransferStatus snapshot; //上一次的状态快照

    /**
     * The last value getPercent returned, reused while finishedBytes overshoots totalBytes during
     * a run.
     */
    private int lastPercent;//上一次的进度
    /**
     * Zeroes every counter and restores the -1 times, but leaves snapshot alone so the copy made
     * by finish stays readable.
     */
    private void reset() {
        running = false;
        totalBytes = 0;
        finishedBytes = 0;
        runningJobCount = 0;
        uploadCount = 0;
        downloadCount = 0;
        upSpeed = 0;
        downSpeed = 0;
        sessionTransferred = 0;
        sessionSkipped = 0;
        sessionFailed = 0;
        startTime = -1;
        endTime = -1;
        lastPercent = 0;
    }

    /**
     * 获取进度百分比:执行中返回参考值，执行结束后返回确定值
     */
    public int getPercent() {
        int percent = 0;
        // A totalBytes of zero or less always yields 0.
        if (totalBytes > 0) {
            // While running, an overshoot returns the previous percentage instead of going past
            // 100. Once not running, the same case computes past 100: for example, 150 of 100
            // bytes gives 150.
            if (finishedBytes > totalBytes && running) {
                percent = lastPercent;//进度溢出
            } else if (finishedBytes >= 0) {
                // Float division is truncated, so 999 of 1000 bytes gives 99.
                percent = (int) (finishedBytes * 100f / totalBytes);
                // For example, 5 of 1000 bytes computes to 0 and is raised to 1, so any started
                // transfer shows some progress.
                if (percent == 0 && finishedBytes > 0) {
                    percent = 1;//完成但不足1%
                }
            }
        }
        // Also stores 0 when finishedBytes is negative or totalBytes is not positive.
        lastPercent = percent;

        return percent;
    }

    /**
     * running becomes true if either side is running. Session counters are not summed here.
     */
    public void merge(TransferStatus status) {
        running = running || status.running;
        addTotals(status);
        addSpeeds(status);
    }

    /**
     * uploadCount and downloadCount are added here and also in addSession.
     */
    public void addTotals(TransferStatus status) {
        totalBytes += status.totalBytes;
        finishedBytes += status.finishedBytes;
        runningJobCount += status.runningJobCount;
        uploadCount += status.uploadCount;
        downloadCount += status.downloadCount;
    }

    public void addSpeeds(TransferStatus status) {
        upSpeed += status.upSpeed;
        downSpeed += status.downSpeed;
    }

    /**
     * A null argument leaves this object unchanged. Session counters, times, snapshot and
     * lastPercent are not copied.
     */
    public void copyFrom(TransferStatus status) {
        if (status != null) {
            this.running = status.running;
            this.totalBytes = status.totalBytes;
            this.finishedBytes = status.finishedBytes;
            this.runningJobCount = status.runningJobCount;
            this.uploadCount = status.uploadCount;
            this.downloadCount = status.downloadCount;
            this.upSpeed = status.upSpeed;
            this.downSpeed = status.downSpeed;
        }
    }

    /**
     * Calls reset first, so earlier counters and endTime never leak into the new run.
     */
    public void start() {
        reset();
        this.startTime = System.currentTimeMillis();
        this.running = true;
    }

    public void finish() {
        // endTime and running are set before the clone, so snapshot records the finished state
        // rather than the running one.
        this.endTime = System.currentTimeMillis();
        this.running = false;
        try {
            //进度结束后，保存重置之前状态的副本
            this.snapshot = (TransferStatus) this.clone();
        } catch (CloneNotSupportedException e) {
            // TransferStatus implements Cloneable, so Object.clone does not throw here.
            e.printStackTrace();
        }
        // The reset also clears endTime on the live object; only snapshot keeps it.
        reset();
    }

    /**
     * 重置
     */
    public void clearTotals() {
        // Unlike reset, this keeps the session counters, upload and download counts, endTime and
        // lastPercent, and it sets startTime to 0 rather than -1.
        totalBytes = 0;
        finishedBytes = 0;
        running = false;
        runningJobCount = 0;
        upSpeed = 0;
        downSpeed = 0;
        startTime = 0;
    }

    /**
     * 累加任务数据
     */
    public void addSession(TransferStatus status) {
        sessionTransferred += status.sessionTransferred;
        sessionFailed += status.sessionFailed;
        sessionSkipped += status.sessionSkipped;
        uploadCount += status.uploadCount;
        downloadCount += status.downloadCount;
    }

    /**
     * 重置
     */
    public void resetSession() {
        // Byte totals, speeds and the running flag are left as they are.
        sessionTransferred = 0;
        sessionFailed = 0;
        sessionSkipped = 0;
        uploadCount = 0;
        downloadCount = 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TransferStatus [ ");
        builder.append("totalBytes=" + totalBytes + ", ");
        builder.append("finishedBytes=" + finishedBytes + ", ");
        builder.append("isRunning=" + running + ", ");
        builder.append("runningJobCount=" + runningJobCount + ", ");
        builder.append("uploadCount=" + uploadCount + ", ");
        builder.append("downloadCount=" + downloadCount + ", ");
        builder.append("upSpeedInBytes=" + upSpeed + ", ");
        builder.append("downSpeedInBytes=" + downSpeed + ", ");
        builder.append("fileTransferedInSession=" + sessionTransferred + ", ");
        builder.append("fileFailedInSession=" + sessionFailed + ", ");
        builder.append("]");
        return builder.toString();
    }

}
