/*
 * Reads custom thumbnail rows (image_id, image_path, time) from a cursor into ThumbNailMode
 * objects. getListFromCursor collects every row into a map keyed by image path and always closes
 * the cursor; getModeFromCursor reads only the first row and leaves the cursor open.
 */
package com.qihoo.gallery.data.Model.parse;

import android.database.Cursor;

import com.qihoo.gallery.data.Model.ThumbNailMode;

import java.util.HashMap;
import java.util.Map;

public class CustomThumbNailModeParse extends BaseModeParse<ThumbNailMode> {
    
    @Override
    public Map<String, ThumbNailMode> getListFromCursor(Cursor cursor) {
        Map<String, ThumbNailMode> modemap = null;
        try {
            if (null != modemap) {
                modemap.clear();
            }
            // A null or empty cursor gives null here, not an empty map, so callers must check for
            // null.
            if (null == cursor || cursor.getCount() == 0) {
                return null;
            }
            modemap = new HashMap<String, ThumbNailMode>();
            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 for a column the cursor lacks, so the cursor must
                // carry all three columns.
                int imageIdColumn = cursor.getColumnIndex("image_id");
                int dataColumn = cursor.getColumnIndex("image_path");
                // 该列记录的是时间
                int titleColumn = cursor.getColumnIndex("time");
                
                do {
                    ThumbNailMode mode = new ThumbNailMode();
                    mode.mImageId = cursor.getInt(imageIdColumn);
                    mode.mImagePath = cursor.getString(dataColumn);
                    mode.mTakenTime = cursor.getLong(titleColumn);
                    // Keyed by path: a later row with the same path replaces the earlier one.
                    modemap.put(mode.mImagePath, mode);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in every case, so the caller must not use the cursor after this call.
            if (null != cursor) {
                cursor.close();
            }
        }
        return modemap;
    }
    
    /**
     * Reads the first row only and does not close the cursor, which stays with the caller; gives
     * null for a null or empty cursor.
     */
    @Override
    public ThumbNailMode getModeFromCursor(Cursor cursor) {
        ThumbNailMode mode = null;
        if (null == cursor || cursor.moveToFirst() == false) {
            return null;
        }
        int imageIdColumn = cursor.getColumnIndex("image_id");
        int dataColumn = cursor.getColumnIndex("image_path");
        // 该列记录的是时间
        int titleColumn = cursor.getColumnIndex("time");
        
        mode = new ThumbNailMode();
        mode.mImageId = cursor.getInt(imageIdColumn);
        mode.mImagePath = cursor.getString(dataColumn);
        mode.mTakenTime = cursor.getLong(titleColumn);
        
        return mode;
    }
}
