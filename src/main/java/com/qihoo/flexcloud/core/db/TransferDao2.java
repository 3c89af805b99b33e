package com.qihoo.flexcloud.core.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.util.MiscUtils;

/**
 * DAO helper methods for transfer-related database operations.
 *
 * <p>These helpers provide access to upload/download records,
 * transfer statistics, and paginated queries.</p>
 */
public class TransferDao2 {

    /**
     * Create a convenience view that merges `upload_disk` and `download_disk`
     * with an added `transfer_type` discriminator column (1 = upload, 2 = download).
     */
    public static final void createTransferView(SQLiteDatabase db) {
        StringBuffer sqlBuff = new StringBuffer("");
        sqlBuff.setLength(0);

        String viewName = "transfer_v1";

        try {
            String cols = MiscUtils.joinWithComma(new String[] {
                "_id", "nid", "status", "stage", "local_file", "fpath",
                "display_progress",
                "created", "job_uri", "fsize", "finished",
                "transfer_subtype", "error_num", "error_desc", "type"
            });

            // The view stacks both tables with UNION ALL and adds transfer_type, 1 for upload rows
            // and 2 for download rows. Both tables must have every column listed in cols. Without
            // IF NOT EXISTS, a second call fails, and that failure is swallowed by the catch
            // below.
            sqlBuff.append("create view ").append(viewName).append(" as ")
                .append("select ").append(cols).append(",")
                .append(1).append(" as ").append("transfer_type").append(" from ").append("upload_disk")
                .append(" union all ")
                .append("select ").append(cols).append(",")
                .append(2).append(" as ").append("transfer_type").append(" from ").append("download_disk");

            db.execSQL(sqlBuff.toString());
        } catch (Exception e) {
            // Exceptions are ignored
        }
    }

    /**
     * Query upload tasks with status 0, 1, 1000, 1020 or 1010 limited to the provided subtypes.
     * Returns a cursor over columns defined in {@link TableSchemas.TransferRecordTable}.
     */
    public static final Cursor queryUploadTasks(SQLiteDatabase sdb, int[] subtypes) {
        // The subtype list is written into the SQL text as an IN list rather than passed as
        // selection args.
        Cursor cursor = sdb.query("transfer_v1", TableSchemas.TransferRecordTable.columns,
            "(status=0 or status=1 or status=1000 or status=1020 or status=1010) and transfer_type=1"
                + " and transfer_subtype in " + MiscUtils.formatLongList(subtypes),
            null, null, null, "_id asc");
        return cursor;
    }

    /**
     * Return upload tasks that possess the status 4444.
     */
    public static final Cursor queryUploadsByStatus4444(SQLiteDatabase sdb, int[] subtypes) {
        // The helper's non-10000 branch applies here: status 4444, uploads only, sorted by
        // finished ascending with no limit.
        return queryUploadsByStatus(4444, sdb, subtypes);
    }

    /**
     * Return upload tasks with status 10000 ordered by finished time descending, at most 1000 rows.
     */
    public static final Cursor queryUploadsCompleted(SQLiteDatabase sdb, int[] subtypes) {
        // The helper's 10000 branch applies here: newest finished first, capped at 1000 rows.
        return queryUploadsByStatus(10000, sdb, subtypes);
    }

    /**
     * Return upload tasks whose status is not 10000.
     */
    public static final Cursor queryUploadsCompletedLimited(SQLiteDatabase sdb, int[] subtypes) {
        // transferType 1 picks upload rows. Every status except 10000 is returned, sorted by
        // finished ascending.
        return queryTasksNotInStatus(10000, 1, sdb, subtypes);
    }

    /**
     * Query download tasks with status 0, 1, 1000, 1020 or 1010 limited to provided subtypes.
     */
    public static final Cursor queryDownloadTasks(SQLiteDatabase sdb, int[] subtypes) {
        Cursor cursor = sdb.query("transfer_v1", TableSchemas.TransferRecordTable.columns,
            "(status=0 or status=1 or status=1000 or status=1020 or status=1010) and transfer_type=2"
                + " and transfer_subtype in " + MiscUtils.formatLongList(subtypes),
            null, null, null, "_id asc");
        return cursor;
    }

    /**
     * Return downloads that possess the status 4444.
     */
    public static final Cursor queryDownloadsByStatus4444(SQLiteDatabase sdb, int[] subtypes) {
        // startId 0 is passed, but the non-10000 branch ignores it. The result is status-4444
        // downloads sorted by finished ascending.
        return queryDownloadsByStatus(0, 4444, sdb, subtypes);
    }

    /**
     * Return download rows with id greater than `startId` and status 10000, at most 20 rows.
     */
    public static final Cursor queryUploadsFrom(int startId, int reserved, SQLiteDatabase sdb, int[] subtypes) {
        // The query reads download rows, not uploads. startId feeds the _id filter, and reserved
        // is not read.
        return queryDownloadsByStatus(startId, 10000, sdb, subtypes);
    }

    /**
     * Return download tasks whose status is not 10000.
     */
    public static final Cursor queryDownloadsCompleted(SQLiteDatabase sdb, int[] subtypes) {
        // transferType 2 picks download rows. Every status except 10000 is returned.
        return queryTasksNotInStatus(10000, 2, sdb, subtypes);
    }

    /**
     * Return uploads and downloads with status 4444 ordered by transfer_type ascending.
     */
    public static final Cursor queryDownloadsOrdered(SQLiteDatabase sdb, int[] subtypes) {
        // There is no transfer_type filter, so uploads (1) come before downloads (2).
        Cursor cursor = sdb.query("transfer_v1", TableSchemas.TransferRecordTable.columns,
            "status=4444 and transfer_subtype in " + MiscUtils.formatLongList(subtypes),
            null, null, null, "transfer_type asc");
        return cursor;
    }

    private static final Cursor queryUploadsByStatus(int targetStatus, SQLiteDatabase sdb, int[] subtypes) {
        Cursor cursor = null;
        if (targetStatus == 10000) {
            StringBuffer sb = new StringBuffer("");
            sb.append("status=" + targetStatus + " and ");
            sb.append("transfer_type=1");
            sb.append(" and (transfer_subtype in " + MiscUtils.formatLongList(subtypes));
            sb.append(")");

            String sel = sb.toString();
            // "limit 0,1000" is offset 0 with at most 1000 rows, taken after sorting by finished
            // descending.
            String oderStr = "finished desc limit 0,1000";
            cursor = sdb.query("transfer_v1", TableSchemas.TransferRecordTable.columns,
                sel, null, null, null, oderStr);
        } else {
            String sel = "status=" + targetStatus + " and transfer_type=1"
                + " and transfer_subtype in " + MiscUtils.formatLongList(subtypes);
            cursor = sdb.query("transfer_v1", TableSchemas.TransferRecordTable.columns,
                sel, null, null, null, "finished asc");
        }
        return cursor;
    }

    private static final Cursor queryDownloadsByStatus(int startId, int targetStatus, SQLiteDatabase sdb, int[] subtypes) {
        Cursor cursor = null;
        if (targetStatus == 10000) {
            StringBuffer sb = new StringBuffer("");
            sb.append("(status=" + targetStatus + " and ");
            // _id must be greater than startId. For example, startId 0 allows every id, and
            // passing the largest _id already seen moves on past those rows.
            sb.append("transfer_type=2 and _id>" + startId + ")");
            sb.append(" and transfer_subtype in " + MiscUtils.formatLongList(subtypes));

            String sel = sb.toString();
            // At most 20 rows are returned, newest finished first.
            String oderStr = "finished desc limit 0,20";
            cursor = sdb.query("transfer_v1", TableSchemas.TransferRecordTable.columns,
                sel, null, null, null, oderStr);
        } else {
            String sel = "status=" + targetStatus + " and transfer_type=" + 2
                + " and transfer_subtype in " + MiscUtils.formatLongList(subtypes);
            cursor = sdb.query("transfer_v1", TableSchemas.TransferRecordTable.columns,
                sel, null, null, null, "finished asc");
        }
        return cursor;
    }

    private static final Cursor queryTasksNotInStatus(int status, int transferType, SQLiteDatabase sdb, int[] subtypes) {
        // Uses != so rows in any status other than the given one are returned.
        String sel = "status!=" + status + " and transfer_type=" + transferType
            + " and transfer_subtype in " + MiscUtils.formatLongList(subtypes);
        String oderStr = "finished asc";
        Cursor cursor = sdb.query("transfer_v1", TableSchemas.TransferRecordTable.columns,
            sel, null, null, null, oderStr);
        return cursor;
    }

    /**
     * Count of rows of the download table with status 1000.
     */
    public static final Long getDownloadFirst(SQLiteDatabase db) {
        // The table name is passed straight to BaseTaskDao. The upload variants below differ
        // only by table.
        return BaseTaskDao.countStatus1000(db, "download_disk");
    }

    /**
     * Count of rows of the download table with status 1020.
     */
    public static final Long getDownloadLast(SQLiteDatabase db) {
        return BaseTaskDao.countStatus1020(db, "download_disk");
    }

    /**
     * Count of rows of the download table with status 1010.
     */
    public static final Long getDownloadTotal(SQLiteDatabase db) {
        return BaseTaskDao.countStatus1010(db, "download_disk");
    }

    /**
     * Count of rows of the download table that are active (status 0 or 1).
     */
    public static final Long getDownloadCount(SQLiteDatabase db) {
        return BaseTaskDao.countActive(db, "download_disk");
    }

    /**
     * Count of rows of the upload table with status 1000.
     */
    public static final Long getUploadFirst(SQLiteDatabase db) {
        return BaseTaskDao.countStatus1000(db, "upload_disk");
    }

    /**
     * Count of rows of the upload table with status 1020.
     */
    public static final Long getUploadLast(SQLiteDatabase db) {
        return BaseTaskDao.countStatus1020(db, "upload_disk");
    }

    /**
     * Count of rows of the upload table with status 1010.
     */
    public static final Long getUploadTotal(SQLiteDatabase db) {
        return BaseTaskDao.countStatus1010(db, "upload_disk");
    }

    /**
     * Count of rows of the upload table that are active (status 0 or 1).
     */
    public static final Long getUploadCount(SQLiteDatabase db) {
        return BaseTaskDao.countActive(db, "upload_disk");
    }
}
