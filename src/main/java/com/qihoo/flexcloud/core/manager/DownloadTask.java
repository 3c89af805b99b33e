/*
 * Tracks byte totals, pending and finished counts and a list of upload job blocks, extending
 * TransferStatus with a second total and a block-weighted percent. loadCounters sets the totals
 * from the database, loadIncremental adds rows of status 1000, and applyDelta, adjustBytes and the
 * add methods keep them in step as work happens. reset samples the TrafficMeter into the inherited
 * speed fields, and getPercent blends the base progress with block progress.
 */
package com.qihoo.flexcloud.core.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.db.TransferDao3;
import com.qihoo.flexcloud.core.manager.transfer.TransferStatus;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.TrafficMeter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class DownloadTask extends TransferStatus {
    /**
     * Second byte total, raised and lowered alongside totalBytes by applyDelta and loadRange; it
     * is the denominator of the block part in getPercent.
     */
    public long totalBytes2;
    /**
     * Bytes counted toward block progress in getPercent; loadCounters sets it back to zero.
     */
    public long pendingBytes;
    public TrafficMeter meter;

    public ArrayList<UploadJobInfo> blocks;
    public HashSet<Object> seenKeys;

    public DownloadTask() {
        meter = new TrafficMeter();
        totalBytes2 = 0;
        pendingBytes = 0;
        blocks = new ArrayList<UploadJobInfo>(10);
        seenKeys = new HashSet<Object>();
    }

    /**
     * Linear search by id over blocks; returns the first match, or null when none matches or when
     * iterating throws, for example on a null element or a concurrent modification.
     */
    public UploadJobInfo findBlock(long id) {
        try {
            Iterator iterator = this.blocks.iterator();

            UploadJobInfo block;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                block = (UploadJobInfo) iterator.next();
            } while (block.id != id);
            return block;
        } catch (Exception ignored) {
            return null;
        }

    }

    /**
     * Takes a new meter sample and copies speeds[0] to downSpeed and speeds[1] to upSpeed; no byte
     * counter is cleared here.
     */
    public void reset() {
        this.meter.recordSample();
        int[] sample = this.meter.speeds;
        downSpeed = sample[0];
        upSpeed = sample[1];
    }

    /**
     * Replaces rather than adds the totals from the first row of queryOrdered, e.g. a second
     * column of 3 gives finishedBytes 1572864.
     */
    public void loadCounters(SQLiteDatabase database, TransferDao3 transferDao) {
        Cursor cursor = transferDao.queryOrdered(database);
        try {
            cursor.moveToNext();
            // the second column is counted in units of 512 KiB
            this.totalBytes = cursor.getLong(0);
            this.finishedBytes = cursor.getLong(1) * 524288L;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }

        // pendingBytes restarts at zero and totalBytes2 is reloaded, so a reload discards earlier
        // applyDelta adjustments to them.
        this.pendingBytes = 0;
        this.totalBytes2 = transferDao.sumPendingSize(database);
    }

    public void addCompletedBytes(long v) {
        this.finishedBytes += v;
    }

    public void addPendingBytes(long v) {
        this.pendingBytes += v;
    }

    /**
     * Swaps one item's size within totalBytes: a total of 1000 with oldSize 200 and newSize 500
     * becomes 1300; totalBytes2 and finishedBytes stay unchanged.
     */
    public void adjustBytes(long oldSize, long newSize) {
        this.totalBytes -= oldSize;
        this.totalBytes += newSize;
    }

    /**
     * The same amounts are added or subtracted depending on increase: sessionDelta goes to
     * totalBytes and totalBytes2, globalDelta to finishedBytes, and sessionDelta to pendingBytes
     * only when someFlag is positive.
     */
    public void applyDelta(long id, long sessionDelta, long globalDelta, boolean increase, int someFlag) {
        if (increase) {
            this.totalBytes += sessionDelta;
            this.finishedBytes += globalDelta;
            this.totalBytes2 += sessionDelta;
            if (someFlag > 0) {
                this.pendingBytes += sessionDelta;
            }
        } else {
            this.totalBytes -= sessionDelta;
            this.finishedBytes -= globalDelta;
            this.totalBytes2 -= sessionDelta;
            if (someFlag > 0) {
                this.pendingBytes -= sessionDelta;
            }
        }
    }

    /**
     * Adds the sums of rows with status 1000 on top of whatever loadCounters set, rather than
     * replacing them.
     */
    public void loadIncremental(SQLiteDatabase database, TransferDao3 transferDao) {
        this.loadRange(1000, database, transferDao);
    }

    /**
     * Reads the first cursor row: column 0 is added to both totalBytes and totalBytes2, column 1
     * in 524288-byte units to finishedBytes; the cursor is closed even when reading throws.
     */
    private final void loadRange(int status, SQLiteDatabase database, TransferDao3 transferDao) {
        Cursor cursor = transferDao.queryByStatus(status, database);
        try {
            cursor.moveToNext();
            this.totalBytes += cursor.getLong(0);
            this.finishedBytes += cursor.getLong(1) * 524288L;
            this.totalBytes2 += cursor.getLong(0);
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }

    /**
     * The old meter is reset before a fresh TrafficMeter replaces it, so later reset() calls
     * sample the new meter.
     */
    @Override
    public void clearTotals() {
        super.clearTotals();
        this.meter.reset();
        this.meter = new TrafficMeter();
    }

    /**
     * Sum of sumCompletedBlockSize over all blocks, 0 for an empty list; the addition runs in the
     * loop's update clause after each element is fetched.
     */
    public long sumBlockSizes() {
        long total = 0;

        UploadJobInfo block;
        for (Iterator iterator = this.blocks.iterator(); iterator.hasNext(); total += block.sumCompletedBlockSize()) {
            block = (UploadJobInfo) iterator.next();
        }
        return total;
    }

    public boolean containsBlock(long targetId) {
        for (TransferJob block : this.blocks) {
            if (targetId == block.id) {
                return true;
            }
        }

        return false;
    }

    /**
     * With totalBytes2 zero or negative the base percent is used alone. Otherwise, e.g.
     * pendingBytes 300, pending blocks 200 and totalBytes2 1000 give 50, and a base of 60 gives
     * 0.2*50 + 0.8*60 = 58.
     */
    @Override
    public int getPercent() {
        double blockPercent;
        int networkPercent = super.getPercent();
        int progress;
        if (this.totalBytes2 > 0L) {
            blockPercent = (int) ((double) (this.pendingBytes + this.sumPendingBlocks()) * 100.0D / (double) this.totalBytes2);
            // block progress weighs 20%, the base progress 80%
            progress = (int) (blockPercent * 0.2D + (double) networkPercent * 0.8D);
        } else {
            progress = networkPercent;
        }

        // Only the upper bound is clamped; a negative result passes through unchanged.
        return progress <= 100 ? progress : 100;
    }

    /**
     * Adds uploadTime for each block whose retryCount is 0 and skips the rest; this sum feeds the
     * block part of getPercent.
     */
    public long sumPendingBlocks() {
        long total = 0;

        UploadJobInfo block;
        for (Iterator iterator = this.blocks.iterator(); iterator.hasNext(); total = block.retryCount == 0 ? block.uploadTime + total : total) {
            block = (UploadJobInfo) iterator.next();
        }
        return total;
    }
}
