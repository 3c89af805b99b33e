/*
 * Opens gallery.db at version 1 and, on first creation, builds the thumbnail table from a format
 * string.
 */
package com.qihoo.gallery.thumbnail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.utils.Logger;

public class ThumbnailSQLiteHelper extends SQLiteOpenHelper {

    private final static String DATABASE_NAME = "gallery.db";
    private final static int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "thumbnail";
    public static final String COLUMN_IMAGE_ID = "image_id";
    public static final String COLUMN_IMAGE_PATH = "image_path";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_THUMBNAIL_DATA = "thumbnail_data";
    /**
     * Placeholders fill in order: table name, image_id as INT, image_path as the TEXT primary key,
     * thumbnail_data as BLOB, time as TEXT.
     */
    private String sql = "CREATE TABLE IF NOT EXISTS %1$s(%2$s INT, %3$s TEXT PRIMARY KEY, %4$s BLOB, %5$s TEXT );";

    public ThumbnailSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("ThumbnailSQLiteHelper", "onCreate");
        String sqlStr = createTableSql();
        try {
            // A failed CREATE is printed and swallowed, so the database opens without the table
            // and later queries raise SQLException.
            db.execSQL(sqlStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("ThumbnailSQLiteHelper", "onUpgrade");
    }

    private String createTableSql() {
        return String.format(sql, TABLE_NAME, COLUMN_IMAGE_ID, COLUMN_IMAGE_PATH, COLUMN_THUMBNAIL_DATA, COLUMN_TIME);
    }
}
