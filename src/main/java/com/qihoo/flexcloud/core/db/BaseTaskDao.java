/*
 * Wraps one SQLite task table, named at construction, with status-driven updates, deletes, queries
 * and counts, and turns a queried row into a job object. Each instance method takes the caller's
 * SQLiteDatabase, so opening, transactions and closing stay with the caller. The status column is
 * the shared state: the filter strings and most methods select rows by status value, and several
 * updates also stamp finished with the current time. The static counters take the table name as an
 * argument and need no instance.
 */
package com.qihoo.flexcloud.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.util.MiscUtils;

class BaseTaskDao {

    /**
     * Target of every instance query, update and delete; the static counters ignore it and use
     * their own table-name argument.
     */
    private final String tableName;
    /**
     * Projection for queryNotCompletedColumns: just the nid and status of each row.
     */
    private final String[] summaryColumns = new String[] {"nid", "status"};

    /**
     * Rows with status 0 or 1; querySizeTotals and countActive spell out the same two values in
     * their own SQL, so changing this string does not change them.
     */
    protected final String activeFilter = "status=0 or status=1";
    /**
     * Rows whose status is neither 4444, the value queryCancelled selects, nor 10000, the value
     * deleteCompleted and deleteSucceededByNid match.
     */
    protected final String notDoneFilter = "status!=4444 and status!=10000";
    /**
     * Rows with status 1000, 1010 or 1020, the three values the static countStatus methods count
     * one at a time.
     */
    protected final String readyFilter = "status=1000 or status=1010 or status=1020";


    BaseTaskDao(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Moves rows whose status is one of oldStatus and whose transfer_subtype equals subtype to
     * newStatus, returning the number of rows changed; the subtype is bound as an argument while
     * the status clause comes from MiscUtils.buildOrClause.
     */
    protected int updateStatusBySubtype(SQLiteDatabase db, int newStatus, int subtype, int... oldStatus) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("status", newStatus);
        String status = MiscUtils.buildOrClause("status", oldStatus);
        return db.update(tableName, contentvalues,
                status + " and transfer_subtype=?",
                new String[]{String.valueOf(subtype)});
    }

    /**
     * Same move with no subtype test, so it applies across the whole table.
     */
    protected int updateStatus(SQLiteDatabase db, int newStatus, int... oldStatus) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("status", newStatus);
        String status = MiscUtils.buildOrClause("status", oldStatus);
        return db.update(tableName, contentvalues, status, null);
    }

    /**
     * Also records the error code and message and sets finished to the current time in
     * milliseconds on every matched row.
     */
    protected int updateStatusWithError(SQLiteDatabase db, int newStatus, int errorCode, String errorMessage, int... oldStatuses) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("status", newStatus);
        contentvalues.put("error_num", errorCode);
        contentvalues.put("error_desc", errorMessage);
        contentvalues.put("finished", System.currentTimeMillis());
        String status = MiscUtils.buildOrClause("status", oldStatuses);
        return db.update(tableName, contentvalues, status, null);
    }

    /**
     * Patches the one row with this _id; -1 for status, stage or errorCode and null for
     * errorMessage leave that column untouched. For example updateRecord(7, 10000, -1, -1, null,
     * db) writes only status and finished on row 7.
     */
    protected int updateRecord(long localId, int newStatus, int newStage, int errorCode, String errorMessage, SQLiteDatabase db) {
        ContentValues contentvalues = new ContentValues();
        if (newStatus != -1)
            contentvalues.put("status", newStatus);
        if (newStage != -1)
            contentvalues.put("stage", newStage);
        if (errorCode != -1)
            contentvalues.put("error_num", errorCode);
        if (errorMessage != null)
            contentvalues.put("error_desc", errorMessage);
        // Always written, so the values are never empty; SQLiteDatabase.update throws
        // IllegalArgumentException on empty ContentValues, which a call passing every skip marker
        // would otherwise hit.
        contentvalues.put("finished", System.currentTimeMillis());
        return db.update(tableName, contentvalues, "_id=" + localId, null);
    }

    /**
     * Reads the cursor's current row by position, so the cursor must already sit on a row and its
     * projection must list columns in exactly the order read here. taskType 0 gives a TransferJob
     * reading positions 0 to 19 and 23 to 28; 1 gives an UploadJobInfo that also reads 20 to 22
     * and 29 to 38, needing at least 39 columns.
     */
    protected TransferJob readRecord(Cursor cursor, int taskType) {
        TransferJob info = null;
        switch (taskType) {
            case 0:
                info = new TransferJob();
                break;
            case 1:
                info = new UploadJobInfo();
                break;
            default:
                // Any other taskType returns null without touching the cursor.
                return null;
        }

        info.id = cursor.getLong(0);
        info.fpath = cursor.getString(1);
        info.jobType = cursor.getString(2);
        info.fileHash = cursor.getString(3);
        info.nid = cursor.getString(4);
        info.errorMessage = cursor.getString(26);

        info.fileName = cursor.getString(5);
        info.serverHost.host = cursor.getString(6);

        info.serverHost.iplist = cursor.getString(7);

        info.fsize = cursor.getLong(8);
        info.speed = cursor.getLong(9);

        info.startBlock = cursor.getInt(10);
        info.status = cursor.getInt(11);
        info.retryCount = cursor.getInt(16);
        info.progress = cursor.getInt(12);
        info.retryLimit = cursor.getInt(13);
        info.localFile = cursor.getString(14);
        info.totalBlock = cursor.getInt(15);

        info.lastUpdateTime = cursor.getLong(17);

        info.ownerUid = cursor.getString(18);
        info.createTime = cursor.getString(19);
        info.remark = cursor.getString(23);
        info.extraType = cursor.getInt(24);
        info.extraValue = cursor.getString(25);

        info.remoteDir = cursor.getString(27);
        info.remoteName = cursor.getString(28);

        // The cast holds only because case 1 above created an UploadJobInfo.
        if (taskType == 1) {
            UploadJobInfo uploadJobInfo = (UploadJobInfo) info;
            uploadJobInfo.priority = cursor.getInt(22);
            uploadJobInfo.mediaType = cursor.getInt(21);
            uploadJobInfo.remoteId = cursor.getString(29);
            uploadJobInfo.uploadKey = cursor.getString(30);
            uploadJobInfo.foundCount = cursor.getInt(31);
            uploadJobInfo.mediaTag = cursor.getString(32);
            uploadJobInfo.photoCompress = cursor.getInt(33);

            uploadJobInfo.displayProgress = cursor.getInt(20);
            uploadJobInfo.mediaPath = cursor.getString(34);
            uploadJobInfo.exifJson = cursor.getString(35);
            uploadJobInfo.mediaSource = cursor.getString(36);
            uploadJobInfo.realFsize = cursor.getLong(37);
            uploadJobInfo.realFhash = cursor.getString(38);
        }

        return info;
    }

    /**
     * Stores the caller's finish value rather than the current time.
     */
    protected final int updateFinishedTime(long localid, long finish,
                                           SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("finished", finish);
        return db.update(tableName, values, "_id=" + localid, null);

    }

    protected final int updateProgress(long localid, int progress, int dispalyProgress,
                                       SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        // -1 skips progress or display_progress; finished is always set to now, so the update is
        // never empty even when both are skipped.
        if (progress != -1)
            values.put("progress", progress);
        if (dispalyProgress != -1)
            values.put("display_progress", dispalyProgress);
        values.put("finished",
                System.currentTimeMillis());
        return db.update(tableName, values, "_id=" + localid, null);

    }
    protected int deleteById(long id, SQLiteDatabase db) {
        return db.delete(tableName, "_id=" + id, null);
    }

    protected int deleteByStatus(int status, SQLiteDatabase db) {
        return db.delete(tableName, "status=" + status, null);
    }

    protected int deleteSucceededByNid(SQLiteDatabase db, String nid) {
        // String.valueOf on a null nid binds the text "null", which matches only a row whose nid
        // is that text.
        return db.delete(tableName, "status==10000 and nid =?", new String[]{String.valueOf(nid)});

    }

    protected int deleteNotCompleted(SQLiteDatabase db) {
        return db.delete(tableName, "status!=10000", null);
    }

    protected int deleteCompleted(SQLiteDatabase db) {
        return db.delete(tableName, "status=10000", null);
    }

    protected int deleteNotDoneOrCompleted(SQLiteDatabase db) {
        // Through notDoneFilter this removes rows whose status is neither 4444 nor 10000, keeping
        // those two.
        String sql = notDoneFilter;
        return db.delete(tableName, sql, null);
    }

    protected int deleteAll(SQLiteDatabase db) {
        int normal = db.delete(tableName, null, null);
        int replicated = db.delete(tableName, null, null);
        return normal + replicated;
    }

    /**
     * Orders matches by higher priority first, then lower auto, then _id; e.g. rows (priority 5,
     * auto 1), (2, 0), (5, 0) come back as (5, 0), (5, 1), (2, 0).
     */
    protected Cursor queryActive(String[] columns, SQLiteDatabase db) {
        String sql = activeFilter;
        return db.query(tableName, columns, sql, null, null, null,
                "priority DESC, auto ASC, _id ASC");
    }

    protected Cursor queryNotDone(String[] columns, SQLiteDatabase db) {
        String sql = notDoneFilter;
        return db.query(tableName, columns, sql, null,
                null, null, "priority DESC, auto ASC, _id ASC");
    }

    protected Cursor queryReady(String[] columns,
                                SQLiteDatabase db) {
        String sql = readyFilter;
        return db.query(tableName, columns, sql, null,
                null, null, "priority DESC, auto ASC, _id ASC");
    }

    /**
     * Yields one row with total_size and total_progress over status 0 and 1; when no rows match,
     * SQL SUM gives NULL for both.
     */
    protected Cursor querySizeTotals(SQLiteDatabase db) {
        String sql = "select sum(fsize) as total_size, sum(progress) as total_progress from " + tableName
                + " where status=0 or status=1";

        return db.rawQuery(sql, null);
    }

    protected Cursor queryTotalsByStatus(int status, SQLiteDatabase db) {
        String sql = "select sum(fsize) as total_size, sum(progress) as total_progress from " + tableName
                + " where status=" + status
        ;

        return db.rawQuery(sql, null);
    }

    protected Cursor queryNotCompletedColumns(SQLiteDatabase db) {
        return db.query(tableName, summaryColumns, "status!=10000", null, null, null, null);
    }

    /**
     * A null column list returns every column of the matched rows.
     */
    protected final Cursor queryCancelled(SQLiteDatabase db) {
        String sql = MiscUtils.buildOrClause("status", new int[]{4444});
        return db.query(tableName, null, sql, null, null,
                null, null);
    }

    protected final Cursor queryCancelledBySubtype(int subtype, SQLiteDatabase db) {
        String sql = MiscUtils.buildOrClause("status", new int[]{4444});
        return db.query(tableName, null, sql + " and transfer_subtype=" + String.valueOf(subtype), null, null,
                null, null);
    }

    /**
     * Counts status 1000 rows in the named table through a compiled single-value statement, boxing
     * the long result; the other three counters follow the same pattern.
     */
    public final static Long countStatus1000(SQLiteDatabase db, String talbeName) {
        StringBuffer sb = new StringBuffer("").append("select count(_id) from ").append(talbeName)
                .append(" where status=1000");
        try {
            SQLiteStatement stat = db.compileStatement(sb.toString());
            return stat.simpleQueryForLong();
        } catch (Throwable e) {
            throw e;
        }
    }

    public final static Long countStatus1020(SQLiteDatabase db, String talbeName) {
        StringBuffer sb = new StringBuffer("").append("select count(_id) from ").append(talbeName)
                .append(" where status=1020");
        try {
            SQLiteStatement stat = db.compileStatement(sb.toString());
            return stat.simpleQueryForLong();
        } catch (Throwable e) {
            throw e;
        }
    }

    public final static Long countStatus1010(SQLiteDatabase db, String talbeName) {
        StringBuffer sb = new StringBuffer("").append("select count(_id) from ").append(talbeName)
                .append(" where status=1010");
        try {
            SQLiteStatement stat = db.compileStatement(sb.toString());
            return stat.simpleQueryForLong();
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Being static, it cannot read the instance field activeFilter, so the status 0 and 1 test is
     * written out here.
     */
    public final static Long countActive(SQLiteDatabase db, String talbeName) {
        StringBuffer sb = new StringBuffer("").append("select count(_id) from ").append(talbeName)
                .append(" where status=1 or status=0");
        try {
            SQLiteStatement stat = db.compileStatement(sb.toString());
            return stat.simpleQueryForLong();
        } catch (Throwable e) {
            throw e;
        }
    }

}
