/*
 * Reads and writes the thumbnail table through a single lazily created instance that owns a
 * ThumbnailSQLiteHelper on the application context. Rows are keyed by image path. insert builds
 * the thumbnail bytes itself when none are given. SQL errors are reported to CrashHandler and
 * turned into false or null results instead of being thrown.
 */
package com.qihoo.gallery.thumbnail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.crash.CrashHandler;

public class ThumbnailDao {

    private ThumbnailSQLiteHelper dbHelper;
    private static ThumbnailDao instance;

    public static ThumbnailDao getInstance() {
        if (instance == null) {
            instance = new ThumbnailDao();
        }
        return instance;
    }

    private ThumbnailDao() {
        dbHelper = new ThumbnailSQLiteHelper(AppContext.getAppContext());
    }

    /**
     * A second insert for the same path breaks the primary key, so insertOrThrow throws and this
     * returns false; success means a row id of zero or more.
     */
    public boolean insert(String imagePath, byte[] bytes) {
        Logger.debug("ThumbnailDBHelper", "insert imagePath=" + imagePath);
        long n = -1;
        try {
            ContentValues values = buildValues(imagePath, bytes);
            n = dbHelper.getWritableDatabase().insertOrThrow(ThumbnailSQLiteHelper.TABLE_NAME, null, values);
        } catch (SQLException e) {
            CrashHandler.getInstance().onError(e);
            Logger.logResult(n > 0);
            return false;
        }
        return n >= 0;
    }

    public ContentValues buildValues(String imagePath, byte[] bytes) {
        ContentValues values = new ContentValues();
        values.put(ThumbnailSQLiteHelper.COLUMN_IMAGE_PATH, imagePath);
        // With no bytes supplied, the thumbnail is built synchronously through the full decode
        // path of ThumbnailUtils2, so this call can be slow; a failed build stores a null blob.
        if (bytes == null) {
            Logger.debug("ThumbnailDBHelper", "getImageThumbnailByte start");
            bytes = ThumbnailUtils2.getThumbnailBytes(imagePath);
            Logger.debug("ThumbnailDBHelper", "getImageThumbnailByte end");
        }
        values.put(ThumbnailSQLiteHelper.COLUMN_THUMBNAIL_DATA, bytes);
        return values;
    }


    public boolean delete(String imagePath) {
        Logger.debug("ThumbnailDBHelper", "deleteData");
        long n = -1;
        try {
            n = dbHelper.getWritableDatabase().delete(ThumbnailSQLiteHelper.TABLE_NAME,
                    ThumbnailSQLiteHelper.COLUMN_IMAGE_PATH + "=?",
                    new String[]{imagePath + ""});
        } catch (SQLException e) {
            CrashHandler.getInstance().onError(e);
            Logger.logResult(n > 0);
            return false;
        }
        // Zero deleted rows still returns true; only an SQLException gives false.
        return n >= 0;
    }

    /**
     * Returns null when the query fails; otherwise the caller owns the cursor and must close it.
     */
    public Cursor queryByPath(String imagePath) {
        Logger.debug("ThumbnailDBHelper", "loadData imagePath=" + imagePath);
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(ThumbnailSQLiteHelper.TABLE_NAME, null, ThumbnailSQLiteHelper.COLUMN_IMAGE_PATH + "=?",
                    new String[]{imagePath}, null, null, null);
        } catch (SQLException e) {
            CrashHandler.getInstance().onError(e);
        }
        return cursor;
    }

    /**
     * Loads every row, blobs included, with the same null-on-error and closing rule as
     * queryByPath.
     */
    public Cursor queryAll() {
        Logger.debug("ThumbnailDBHelper", "loadAllData");

        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(ThumbnailSQLiteHelper.TABLE_NAME, null, null, null, null, null, null);
        } catch (SQLException e) {
            CrashHandler.getInstance().onError(e);
        }
        return cursor;
    }

}
