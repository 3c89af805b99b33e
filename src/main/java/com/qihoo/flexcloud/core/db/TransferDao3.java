/*
 * Reads and writes upload-task rows in one table named at construction. Status, cleanup and
 * aggregate operations are forwarded to a BaseTaskDao built on the same table, while
 * column-specific updates, subtype-filtered queries, bulk deletes and batched inserts issue SQL
 * here. Rows are selected by transfer_subtype and numeric status codes: the unfinished filter
 * excludes status 10000, and the pending queries pick status 0 or 1. Methods that return a Cursor
 * leave closing it to the caller; the rest close their own cursors.
 */
package com.qihoo.flexcloud.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.ProgressCallback;

import java.util.ArrayList;
import java.util.Collection;

public class TransferDao3 {

    /**
     * Within this class only queryPendingUploads reads this column set; the other reads use
     * ExtendedTaskTable.columns3 so readTask can map the row.
     */
    public final String[] columns = {"_id", "local_file", "fpath", "fsize"};
    private final String tableName;
    private final BaseTaskDao transferTable;
    /**
     * Appended by the two bulk deletes after their subtype or id clause, so rows with status 10000
     * are never removed there.
     */
    private final String unfinishedFilter = "status!=10000";

    public TransferDao3(String name) {
        this.tableName = name;
        transferTable = new BaseTaskDao(name);
    }

    /**
     * Returns the cursor from BaseTaskDao.queryCancelled unchanged; the caller closes it.
     */
    public Cursor queryAll(SQLiteDatabase db) {
        return transferTable.queryCancelled(db);
    }

    /**
     * Forwards the status and subtypes to BaseTaskDao.updateStatus and returns its result.
     */
    public int deleteBySubtype(SQLiteDatabase db, int status, int... subtypes) {
        return transferTable.updateStatus(db, status, subtypes);
    }

    public int deleteWithFilter(SQLiteDatabase db, int status, int subtypeMask, String errorMsg,
                                int... subtypes) {
        return transferTable.updateStatusWithError(db, status, subtypeMask, errorMsg, subtypes);
    }

    /**
     * Both reads request ExtendedTaskTable.columns3, the column set readTask is used with
     * elsewhere in this class.
     */
    public Cursor queryDefaultColumns(SQLiteDatabase db) {
        return transferTable.queryActive(TableSchemas.ExtendedTaskTable.columns3, db);
    }

    public Cursor queryActiveColumns(SQLiteDatabase db) {
        return transferTable.queryNotDone(TableSchemas.ExtendedTaskTable.columns3, db);
    }

    public Cursor queryOrdered(SQLiteDatabase db) {
        return transferTable.querySizeTotals(db);
    }

    public Cursor queryByStatus(int status, SQLiteDatabase db) {
        return transferTable.queryTotalsByStatus(status, db);
    }

    public final int updateStatusStage(long taskId, int status, int stage, SQLiteDatabase db) {
        return transferTable.updateRecord(taskId, status, stage, -1, null, db);
    }

    public final int updateStateById(long taskId, int status, int stage, int progress, String tid,
                                     SQLiteDatabase db) {
        return transferTable.updateRecord(taskId, status, stage, progress, tid, db);
    }

    public final int updateStageById(long taskId, int stage, int status, SQLiteDatabase db) {
        return transferTable.updateProgress(taskId, stage, status, db);
    }


    /**
     * This and the next three methods forward to BaseTaskDao's delete methods on the same table
     * and return their int result as is.
     */
    public int deleteFinished(SQLiteDatabase db) {
        return transferTable.deleteNotCompleted(db);
    }

    public int countActive(SQLiteDatabase db) {
        return transferTable.deleteCompleted(db);
    }

    public int countUnfinished(SQLiteDatabase db) {
        return transferTable.deleteAll(db);
    }

    public int deleteById(long taskId, SQLiteDatabase db) {
        return transferTable.deleteById(taskId, db);
    }

    /**
     * Callers in this class move the cursor onto a row before calling this.
     */
    public UploadJobInfo readTask(Cursor cursor) {
        return (UploadJobInfo) transferTable.readRecord(cursor, 1);
    }

    public int countAll(SQLiteDatabase db) {
        return transferTable.deleteNotDoneOrCompleted(db);
    }

    public int deleteFailedAndCanceled(SQLiteDatabase db) {
        // The clause built by buildOrClause selects rows whose status is 4444 or 1010; the return
        // is the number of deleted rows.
        String clause = MiscUtils.buildOrClause("status", new int[]{4444, 1010});
        return db.delete(tableName, clause, null);
    }

    public int deleteByStatusAndSubtypes(SQLiteDatabase db, int[] subtypes) {
        // Same two status codes, further limited to the given subtypes, with both lists rendered
        // by formatLongList.
        String clause =
                "status in " + MiscUtils.formatLongList(new int[]{4444, 1010}) + " and " + "transfer_subtype" + " in " + MiscUtils.formatLongList(subtypes);
        return db.delete(tableName, clause, null);
    }

    public int countPendingBySubtype(SQLiteDatabase db, int... subtypes) {
        Cursor cursor = null;
        try {
            // The parentheses keep the OR local; without them AND binds first and every status-0
            // row of any subtype would be counted. Any exception makes the method return 0.
            String clause =
                    "transfer_subtype in " + MiscUtils.formatIntList(subtypes) + " and (status=0 or status=1)";

            cursor = db.query(tableName, new String[]{"_id"}, clause, null,
                    null, null, null);
            int count = cursor.getCount();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;

        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }

    /**
     * Each int or long argument of -1 and each null string leaves its column unchanged, e.g.
     * status 1 with every other argument -1 or null updates only status.
     */
    public final int updateTaskFields(long id, int status, int stage, int progress, int totalBlock,
                                      long finished, long fsize, String fhash, String nid,
                                      SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        if (status != -1) {
            contentValues.put("status", Integer.valueOf(status));
        }
        if (stage != -1) {
            contentValues.put("stage", Integer.valueOf(stage));
        }
        if (progress != -1) {
            contentValues.put("progress", Integer.valueOf(progress));
        }
        if (fhash != null) {
            contentValues.put("fhash", fhash);
        }
        if (totalBlock != -1) {
            contentValues.put("total_block", Integer.valueOf(totalBlock));
        }
        if (finished != -1) {
            contentValues.put("finished", finished);
        }
        if (fsize != -1) {
            contentValues.put("fsize", fsize);
        }
        if (nid != null) {
            contentValues.put("nid", nid);
        }
        return db.update(tableName, contentValues, "_id=" + id, null);
    }


    /**
     * Every argument is written, by position, into a column whose name differs from the parameter:
     * size to progress, fsize to total_block, md5v3 to local_file, realFsize to fsize, realFhash
     * to fhash, remoteDir to mtime, remoteName to ctime.
     */
    public final int updateFileInfo(long id, int stage, int size, int fsize, String md5v3,
                                    long realFsize, String realFhash, String remoteDir,
                                    String remoteName, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("stage", stage);
        values.put("progress", size);
        values.put("total_block", fsize);
        values.put("local_file", md5v3);
        values.put("fsize", realFsize);
        values.put("fhash", realFhash);
        values.put("mtime", remoteDir);
        values.put("ctime", remoteName);
        return db.update(tableName, values, "_id=" + id, null);
    }

    /**
     * Copies the job's upload session fields into its row: blockCount to auto_commit, remoteId to
     * addr_tk, serverHost host and ip list to url and proxy, jobType to ver, remoteDir to ptoken,
     * remoteName to pqid. serverHost must be non-null or this throws NullPointerException.
     */
    public final int updateUploadInfo(UploadJobInfo uploadJobInfo, int stage,
                                      SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("stage", Integer.valueOf(stage));
        contentValues.put("auto_commit",
                Integer.valueOf(uploadJobInfo.blockCount));
        contentValues.put("addr_tk", uploadJobInfo.remoteId);
        contentValues.put("url", uploadJobInfo.serverHost.host);
        contentValues.put("proxy", uploadJobInfo.serverHost.iplist);
        contentValues.put("ver", uploadJobInfo.jobType);
        contentValues.put("aid", uploadJobInfo.gid);
        contentValues.put("aid", uploadJobInfo.errorMessage);
        contentValues.put("ptoken", uploadJobInfo.remoteDir);
        contentValues.put("pqid", uploadJobInfo.remoteName);
        return db.update(this.tableName, contentValues, "_id=" + uploadJobInfo.id, null);
    }

    /**
     * step is stored in stage and status in progress, alongside the tid text.
     */
    public final int updateTid(long id, int step, int status, String text, SQLiteDatabase database) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("stage", Integer.valueOf(step));
        contentValues.put("progress", Integer.valueOf(status));
        contentValues.put("tid", text);
        return database.update(tableName, contentValues, "_id=" + id, null);
    }

    /**
     * The status argument is written into the stage column.
     */
    public final int updateCommitToken(long id, int status, String token, SQLiteDatabase database) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("stage", Integer.valueOf(status));
        contentValues.put("commit_tk", token);
        return database.update(tableName, contentValues, "_id=" + id, null);
    }

    /**
     * Appends each value and a comma, then deletes the last comma: {2, 3} becomes
     * "transfer_subtype in (2,3)". An empty argument list returns null.
     */
    private String subtypeClause(int... subtypes) {
        if (subtypes.length <= 0) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        buf.append("transfer_subtype");
        buf.append(" in (");
        for (int x : subtypes) {
            buf.append(x);
            buf.append(",");
        }
        buf.delete(buf.length() - 1, buf.length());
        buf.append(")");
        return buf.toString();
    }


    /**
     * Each id is followed by ", " and setLength drops the final two characters: ids 5 and 7 give
     * "_id in (5, 7) ". An empty collection returns null.
     */
    private String idClause(Collection<Long> ids) {
        if (ids.size() <= 0) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        buf.append("_id");
        buf.append(" in (");
        for (Long id : ids) {
            buf.append(id);
            buf.append(", ");
        }
        buf.setLength(buf.length() - 2);
        buf.append(") ");
        return buf.toString();
    }


    /**
     * Rows at status 10000 are left alone; every other row of the given subtypes goes back to
     * status 0.
     */
    public int resetToWaiting(SQLiteDatabase db, int... subTypes) {
        ContentValues values = new ContentValues();
        String clause = this.subtypeClause(subTypes);
        values.put("status", Integer.valueOf(0));
        return db.update(tableName, values, "status!=10000 and " + clause, null);
    }

    /**
     * Only rows at status 0 or 1 move to 1100; the parentheses stop the OR from escaping the
     * subtype filter.
     */
    public int markInterrupted(SQLiteDatabase db, int... subTypes) {
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(1100));
        String clause = subtypeClause(subTypes);
        return db.update(tableName, values,
                "(status=0 or status=1) and " +
                        clause, null);
    }

    /**
     * Sorting finished descending with limit "1" returns the status-10000 row with the largest
     * finished value among the subtypes, or null when there is none.
     */
    public UploadJobInfo queryLatestFinished(SQLiteDatabase db, int... subtypes) {
        Cursor query = db.query(tableName, TableSchemas.ExtendedTaskTable.columns3,
                "transfer_subtype in " +
                        MiscUtils.formatIntList(subtypes) + " and status=10000", null, null, null,
                "finished desc", "1");

        try {
            if (query.moveToNext()) {
                UploadJobInfo readTask = readTask(query);
                return readTask;
            }
            return null;
        } finally {
            MiscUtils.closeQuietly(query);
        }
    }

    /**
     * The limit string " 0," plus limit means offset 0 and at most limit rows, e.g. limit 20 gives
     * " 0,20". Rows are sorted by status, highest first.
     */
    public ArrayList<UploadJobInfo> queryActiveList(SQLiteDatabase db, int limit,
                                                    int... subtypes) {
        Cursor query = db.query(tableName, TableSchemas.ExtendedTaskTable.columns3,
                "transfer_subtype in " +
                        MiscUtils.formatIntList(subtypes) + " and status!=10000", null, null, null,
                "status desc ", " 0," + limit);
        ArrayList<UploadJobInfo> list = new ArrayList<UploadJobInfo>(query.getCount());
        try {
            while (query.moveToNext()) {
                list.add(readTask(query));
            }
        } finally {
            MiscUtils.closeQuietly(query);
        }
        return list;
    }

    /**
     * Returns null when the query yields no cursor or no matching row.
     */
    public UploadJobInfo queryById(long id, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            String selection = "_id=" + id;
            cursor = db.query(this.tableName, TableSchemas.ExtendedTaskTable.columns3, selection, null, null, null, null);

            if (cursor == null || !cursor.moveToNext()) {
                return null;
            }
            UploadJobInfo task = this.readTask(cursor);
            return task;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }

    /**
     * Any exception is caught and dropped, so the caller gets no signal whether rows were deleted.
     */
    public void deleteUnfinished(SQLiteDatabase db, int... subtypes) {
        try {
            StringBuffer sql = new StringBuffer();
            String clause = subtypeClause(subtypes);
            sql.append(clause);
            sql.append(" and ").append(unfinishedFilter);
            db.delete(tableName, sql.toString(), null);
        } catch (Exception e) {}
    }

    /**
     * Same as deleteUnfinished but keyed by row ids; failures are likewise silent.
     */
    public void deleteByIds(SQLiteDatabase db, ArrayList<Long> ids) {
        try {
            StringBuffer sql = new StringBuffer();
            String clause = idClause(ids);
            sql.append(clause);
            sql.append(" and ").append(unfinishedFilter);
            db.delete(tableName, sql.toString(), null);
        } catch (Exception e) {}
    }

    /**
     * Selects subtypes 2 and 3 at status 0 or 1, returning only the columns field; the caller
     * closes the cursor.
     */
    public Cursor queryPendingUploads(SQLiteDatabase db) {
        String selection =
                "transfer_subtype in " + MiscUtils.formatIntList(new int[]{2, 3}) + " and status in "
                        + MiscUtils.formatIntList(new int[]{1, 0});
        return db.query(tableName, columns, selection, null, null, null, null);
    }

    /**
     * An aggregate query always yields one row, so moveToNext positions the cursor before reading
     * the sum of fsize over pending rows still at stage 0.
     */
    public long sumPendingSize(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select sum(fsize) as total_size from " + tableName
                    + " where (status=0 or status=1) and stage=0", null);
            cursor.moveToNext();
            return cursor.getLong(0);
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }

    /**
     * All tasks share one created timestamp and start at status 0 and stage 0. Each task gets its
     * new row id written back, and the running count of successful inserts is passed to the
     * callback after every row.
     */
    public final int insertTasks(ArrayList<UploadJobInfo> tasks, SQLiteDatabase database, ProgressCallback callback) {
        int result = 0;
        ContentValues values = new ContentValues();
        Long timestamp = System.currentTimeMillis();
        Integer zero1 = 0;
        Integer zero2 = 0;
        int batchCount = 0;
        try {
            database.beginTransaction();
            for (UploadJobInfo task : tasks) {
                values.clear();
                MiscUtils.putValues(values, new Object[]{
                        "local_file", task.localFile,
                        "fpath", task.fpath,
                        "nid", task.nid,
                        "aid", task.errorMessage,
                        "auto", Integer.valueOf(task.mediaType),
                        "transfer_subtype", Integer.valueOf(task.priority),
                        "fsize", Long.valueOf(task.fsize),
                        "photo_compress", Integer.valueOf(task.photoCompress),
                        "status", zero1,
                        "stage", zero2,
                        "created", timestamp,
                        "job_uri", task.mediaPath,
                        "priority", task.mediaUri,
                        "ext_info", task.exifJson,
                        "real_local_file", task.mediaSource,
                        "real_fszie", Long.valueOf(task.realFsize),
                        "real_fhash", task.realFhash});

                long insertedId = database.insert(tableName, null, values);
                task.id = insertedId;

                // commit in batches so the transaction does not grow unbounded
                if (batchCount >= 300) {
                    // batchCount reaches 300 after the 300th row of a batch, so the 301st insert
                    // triggers the commit and each committed batch holds 301 rows.
                    batchCount = 0;
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                } else {
                    batchCount++;
                }

                result += (insertedId != -1) ? 1 : 0;

                // If the callback returns false, the finally block ends the transaction without
                // setTransactionSuccessful, so rows inserted since the last batch commit are
                // rolled back while earlier batches stay.
                if (callback != null && !callback.onProgress(result)) {
                    return result;
                }
            }

            // Marks the final partial batch for commit when the finally block ends the
            // transaction.
            database.setTransactionSuccessful();
            return result;
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
    }

}
