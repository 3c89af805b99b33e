/*
 * Builds and migrates the app's SQLite schema through SQLiteOpenHelper. onCreate makes a task
 * table and a block table each for downloads and uploads, then the transfer view and the tables
 * owned by other DAOs, while onUpgrade replays only the steps an older version lacks. One
 * StringBuilder is passed through the private helpers, and each resets it with setLength(0) before
 * writing its own statement, so no SQL text leaks from one statement into the next.
 */
package com.qihoo.flexcloud.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.module.light.ContactDbHelper;
import com.qihoo.flexcloud.core.util.MiscUtils;

public class CloudDbHelper extends SQLiteOpenHelper {

    public CloudDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        createDownloadTables("download_disk", "downloadblock_disk", sb, db);
        createUploadTables("upload_disk", "uploadblock_disk", sb, db);
        TransferDao2.createTransferView(db);
        UploadCacheDao.createTable(db);
        DbLocalContact.createTables(db);
        AppNodeDao.createTables(db);
        ContactDbHelper.createTables(db);
        GlobalTable.createTable(db);
    }

    private static void createDownloadTables(String tableName, String blockTableName, StringBuilder sb, SQLiteDatabase db) {
        sb.setLength(0);
        sb.append("create table ").append(tableName);
        sb.append(" ( ");
        // The schema arrays hold alternating column names and types, as the literal block schema
        // below shows.
        sb.append(MiscUtils.formatPairs(TableSchemas.TaskTable.createSql));
        sb.append(')');
        db.execSQL(sb.toString());
        createBlockTable(blockTableName, sb, db);
    }

    private static void createUploadTables(String tableName, String blockTableName, StringBuilder sb, SQLiteDatabase db) {
        sb.setLength(0);
        // This create has no IF NOT EXISTS, so running it on an existing upload_disk fails;
        // onUpgrade therefore drops the table first.
        sb.append("create table ").append(tableName);
        sb.append(" ( ");
        sb.append(MiscUtils.formatPairs(TableSchemas.ExtendedTaskTable.fullColumns));
        sb.append(')');
        db.execSQL(sb.toString());
        createBlockTable(blockTableName, sb, db);
    }

    private static void createBlockTable(String tableName, StringBuilder sb, SQLiteDatabase db) {
        sb.setLength(0);
        sb.append("CREATE TABLE IF NOT EXISTS  ").append(tableName).append(" ( ");
        // Apart from the key and the three Integer columns, each column is declared TEXT. The
        // block table uses IF NOT EXISTS, so when onUpgrade recreates upload tables the existing
        // uploadblock_disk and its rows stay.
        sb.append(MiscUtils.formatPairs(new String[]{"_id", "INTEGER PRIMARY KEY AUTOINCREMENT", "jobid", "TEXT", "bidx", "TEXT", "boffset", "TEXT", "bsize", "TEXT", "bhash", "TEXT", "dt", "TEXT", "status", "TEXT", "finished_time", "TEXT", "qid", "Text", "tid", "Text", "found", "Integer", "block_status", "Integer", "block_state", "Integer"}));
        sb.append(')');
        AppLog.debug("sql", "Executing sql: " + sb.toString());
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuilder sb = new StringBuilder();
        // A version-1 database has its upload and upload_cache tables replaced, losing their rows;
        // any version up to 3 gets the app-node tables. Upgrading from 1 runs both branches, from
        // 2 or 3 only the second, from 4 or later neither.
        if (oldVersion == 1) {
            dropTable("upload_disk", sb, db);
            createUploadTables("upload_disk", "uploadblock_disk", sb, db);
            dropTable("upload_cache", sb, db);
            UploadCacheDao.createTable(db);
        }
        if (oldVersion <= 3) {
            AppNodeDao.createTables(db);
        }
    }

    /**
     * The default SQLiteOpenHelper onDowngrade throws; this empty override lets the helper open a
     * database with a higher version number unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * IF EXISTS makes dropping a missing table a no-op instead of an error.
     */
    public void dropTable(String tableName, StringBuilder sb, SQLiteDatabase db) {
        sb.setLength(0);
        sb.append("DROP TABLE IF EXISTS  ").append(tableName);
        AppLog.debug("sql", "Executing sql: " + sb.toString());
        db.execSQL(sb.toString());
    }
}
