/*
 * Keeps an upload_cache table of local files with their size, hash and compression results.
 * insertCache adds a row, exists looks for a row matching type, local path and size, hasEntries
 * reports whether any row exists, and clearAll empties the table. Every method is static and works
 * on the database passed in.
 */
package com.qihoo.flexcloud.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.util.MiscUtils;

public class UploadCacheDao {

    /**
     * IF NOT EXISTS means a repeat call leaves an existing table and its rows in place.
     */
    public static void createTable(SQLiteDatabase database) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append("upload_cache");
        sql.append(" ( ");
        sql.append(MiscUtils.formatPairs(TableSchemas.CompressTable.createSql));
        sql.append(')');
        database.execSQL(sql.toString());
    }

    /**
     * status is stored in photo_compress. The insert result is ignored, so a failed insert gives
     * the caller no signal.
     */
    public static void insertCache(SQLiteDatabase database, int type, String nid, String localPath, long fileSize, String md5, int status, long compressSize, String compressHash) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("nid", nid);
        values.put("local_file", localPath);
        values.put("size", fileSize);
        values.put("md5", md5);
        values.put("photo_compress", status);
        values.put("compress_size", compressSize);
        values.put("compress_hash", compressHash);
        database.insert("upload_cache", null, values);
    }

    public static boolean exists(SQLiteDatabase database, int type, String localFile, long fileSize) {
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            selection.append("type").append("=?");
            selection.append(" and ");
            selection.append("local_file").append("=?");
            selection.append(" and ");
            selection.append("size").append("=?");


            // Values are bound as arguments instead of concatenated, so a path containing quotes
            // still matches literally. Any exception makes the method answer false.
            String[] selectionArgs = new String[]{String.valueOf(type), localFile, String.valueOf(fileSize)};
            cursor = database.query("upload_cache", null, selection.toString(), selectionArgs, null, null, null);
            return (cursor.getCount() > 0) ? true : false;
        } catch (Exception e) {
            return false;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }

    public static boolean hasEntries(SQLiteDatabase database) {
        Cursor cursor = null;

        try
        {
            // Every row is fetched just to count them; an exception makes the method answer false.
            cursor = database.query("upload_cache", null, null, null, null, null, null);
            return (cursor.getCount() > 0) ? true : false;
        }
        catch(Exception e)
        {
            return false;
        }
        finally
        {
           MiscUtils.closeQuietly(cursor);
        }
    }

    /**
     * Empties the cache before it is rebuilt from the server's list.
     */
    public static int clearAll(SQLiteDatabase database) {
        return database.delete("upload_cache", null, null);
    }
}
