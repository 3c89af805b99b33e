/*
 * Resolves a Uri to a local file path: file Uris give their decoded path, content Uris are queried
 * for the media DATA column, and any other scheme is logged and yields null.
 */
package com.qihoo.gallery.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.qihoo.utils.Logger;

public class UriUtils {

    public static String getFilePathFromUri(Context context, Uri uri) {
        String filePath = null;
        if (null == uri) {
            return filePath;
        }

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String encodePath = uri.getEncodedPath();

            if (null != encodePath) {
                encodePath = Uri.decode(encodePath);
            }

            if (null != encodePath) {
                filePath = encodePath;
            }
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // Only the first row is read, and the cursor is closed whether or not a row exists; a
            // null cursor leaves the path null.
            Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    // Returns -1 if the provider has no DATA column; the path then stays null.
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0) {
                        filePath = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
        } else {
            Logger.warn("UriUtils", "Uri Scheme:" + uri.getScheme());
        }

        return filePath;
    }
}
