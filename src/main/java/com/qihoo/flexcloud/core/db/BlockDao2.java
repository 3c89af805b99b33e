/*
 * Stores and reads the per-block rows of a chunked upload job in one SQLite table whose name is
 * fixed at construction. Blocks are inserted for a job, read back in insertion order, patched one
 * row at a time with status and server identifiers, and removed together by job id. Every method
 * takes the open database from the caller and builds its where clause from numeric ids.
 */
package com.qihoo.flexcloud.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.beans.transfer.UploadBlock;
import com.qihoo.flexcloud.core.util.MiscUtils;

import java.util.ArrayList;

public class BlockDao2 {
    private final String tableName;

    public BlockDao2(String name) {
        this.tableName = name;
    }

    /**
     * Rows come back ordered by _id, which follows the order insertBlocks added them. A job with
     * no rows yields an empty list, and the cursor is closed even if reading a row throws.
     */
    public ArrayList<UploadBlock> queryByJob(long jobId, SQLiteDatabase db) {
        String selection = "jobid=" + Long.toString(jobId);
        Cursor cursor = db.query(tableName, TableSchemas.BlockStateTable.columns2, selection, null, null, null, "_id asc");
        ArrayList<UploadBlock> blocks = new ArrayList<>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                blocks.add(readBlock(cursor));
            }
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return blocks;
    }

    /**
     * Passing -1 for status or finished, or null for tid or qid, leaves that column unchanged.
     * Status 2 also stamps finished_time with the current epoch milliseconds. Returns the updated
     * row count, 0 when blockId matches nothing.
     */
    public int updateBlockStatus(long blockId, int status, int finished, String tid, String qid, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        if (status != -1) {
            values.put("status", status);
            if (status == 2) {
                values.put("finished_time", System.currentTimeMillis());
            }
        }
        if (finished != -1) {
            values.put("found", finished);
        }
        if (tid != null) {
            values.put("tid", tid);
        }
        if (qid != null) {
            values.put("qid", qid);
        }
        return db.update(tableName, values, "_id=" + blockId, null);
    }

    /**
     * One ContentValues is cleared and refilled per block so no column carries over. Each block
     * gets its new row id (-1 on a failed insert) and the job id written back. The return counts
     * only ids other than -1, e.g. three blocks with one failed insert return 2; a thrown
     * exception is printed and the loop moves on.
     */
    public int insertBlocks(ArrayList<UploadBlock> blocks, long jobId, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        Long jobIdValue = new Long(jobId);
        Integer zero = Integer.valueOf(0);
        int count = 0;
        for (UploadBlock block : blocks) {
            values.clear();
            MiscUtils.putValues(values, new Object[]{"jobid", jobIdValue, "bidx", Integer.valueOf(block.blockIndex), "boffset", Long.valueOf(block.blockOffset), "bsize", Long.valueOf(block.blockSize), "bhash", block.blockHash, "status", zero});

            try {
                block.id = db.insert(tableName, null, values);
                block.jobId = jobId;
                int i = count;
                if (block.id != -1) {
                    count = i + 1;
                } else {
                    count = i;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    public final UploadBlock readBlock(Cursor cursor) {
        return (UploadBlock) BlockDao.readBlockRow(cursor, true);
    }

    public int deleteByJob(long jobId, SQLiteDatabase db) {
        String selection = "jobid=" + Long.toString(jobId);
        return db.delete(tableName, selection, null);
    }
}
