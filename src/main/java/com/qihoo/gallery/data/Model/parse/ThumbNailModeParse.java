/*
 * Turns MediaStore image-thumbnail rows into ThumbNailMode objects, either as a map keyed by the
 * id of the image each thumbnail belongs to or as one object from the first row. getListFromCursor
 * closes the cursor, while getModeFromCursor leaves it open for the caller.
 */
package com.qihoo.gallery.data.Model.parse;

import android.database.Cursor;
import android.provider.MediaStore;

import com.qihoo.gallery.data.Model.ThumbNailMode;

import java.util.HashMap;
import java.util.Map;

public class ThumbNailModeParse extends BaseModeParse<ThumbNailMode> {
    @Override
    public Map<Integer, ThumbNailMode> getListFromCursor(Cursor cursor) {
        Map<Integer, ThumbNailMode> thumbNailModeMap = null;
        try {
            if(thumbNailModeMap != null)
                thumbNailModeMap.clear();
            // A null or empty cursor yields null rather than an empty map, so callers must check
            // for null; the finally block still closes an empty cursor.
            if(cursor == null || cursor.getCount() == 0)
                return thumbNailModeMap;
            thumbNailModeMap = new HashMap<>();
            cursor.moveToFirst();
            // Column indices are resolved once and reused for every row.
            int indexID = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
            int indexData = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            int indexImageID = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int indexWidth = cursor.getColumnIndex(MediaStore.Images.Thumbnails.WIDTH);
            int indexHeight = cursor.getColumnIndex(MediaStore.Images.Thumbnails.HEIGHT);

            do{
                ThumbNailMode thumbNailMode = new ThumbNailMode();
                thumbNailMode.mId = cursor.getInt(indexID);
                thumbNailMode.mData = cursor.getString(indexData);
                thumbNailMode.mImageId = cursor.getInt(indexImageID);
                thumbNailMode.mWidth = cursor.getInt(indexWidth);
                thumbNailMode.mHeight = cursor.getInt(indexHeight);
                // Keyed by the image id, so if one image has several thumbnail rows, the last one
                // read wins; HashMap keeps no row order.
                thumbNailModeMap.put(thumbNailMode.mImageId,thumbNailMode);
            }while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return thumbNailModeMap;
    }
    @Override
    public ThumbNailMode getModeFromCursor(Cursor cursor){
        // Only null is checked here; the cursor's first row is read and the cursor is not closed,
        // so the caller keeps ownership of it.
        ThumbNailMode thumbNailMode = null ;
        if(cursor == null)
            return thumbNailMode;
        cursor.moveToFirst();
        int indexID = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
        int indexData = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
        int indexImageID = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
        int indexWidth = cursor.getColumnIndex(MediaStore.Images.Thumbnails.WIDTH);
        int indexHeight = cursor.getColumnIndex(MediaStore.Images.Thumbnails.HEIGHT);
        thumbNailMode= new ThumbNailMode();
        thumbNailMode.mId = cursor.getInt(indexID);
        thumbNailMode.mData = cursor.getString(indexData);
        thumbNailMode.mImageId = cursor.getInt(indexImageID);
        thumbNailMode.mWidth = cursor.getInt(indexWidth);
        thumbNailMode.mHeight = cursor.getInt(indexHeight);
        return thumbNailMode;
    };
}
