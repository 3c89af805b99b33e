/*
 * Turns MediaStore video-thumbnail rows into VideoThumbNailMode objects, either as a map keyed by
 * the id of the video each thumbnail belongs to (the form combineVideoAndThumbnail looks up) or as
 * one object from the first row. getListFromCursor closes the cursor; getModeFromCursor does not.
 */
package com.qihoo.gallery.data.Model.parse;

import android.database.Cursor;
import android.provider.MediaStore;

import com.qihoo.gallery.data.Model.VideoThumbNailMode;

import java.util.HashMap;
import java.util.Map;

public class VideoThumbNailModeParse extends BaseModeParse<VideoThumbNailMode> {
    @Override
    public Map<Integer, VideoThumbNailMode> getListFromCursor(Cursor cursor) {
        Map<Integer, VideoThumbNailMode> videoModeMap  =null;
        try {
            if(videoModeMap != null)
                videoModeMap.clear();

            // A null or empty cursor returns null, not an empty map; the finally block still
            // closes a non-null empty cursor.
            if(cursor == null || cursor.getCount() == 0)
                return videoModeMap;
            videoModeMap = new HashMap<>();
            cursor.moveToFirst();
            // Indices are resolved once before the loop and reused for every row.
            int indexID = cursor.getColumnIndex(MediaStore.Video.Thumbnails._ID);
            int indexData = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
            int indexVideoID = cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
            int indexWidth = cursor.getColumnIndex(MediaStore.Video.Thumbnails.WIDTH);
            int indexHeight = cursor.getColumnIndex(MediaStore.Video.Thumbnails.HEIGHT);
            do {
                VideoThumbNailMode videoThumbNailMode = new VideoThumbNailMode();
                videoThumbNailMode.mId = cursor.getInt(indexID);
                videoThumbNailMode.mData = cursor.getString(indexData);
                videoThumbNailMode.mVideoId = cursor.getInt(indexVideoID);
                videoThumbNailMode.mWidth  = cursor.getInt(indexWidth);
                videoThumbNailMode.mHeight = cursor.getInt(indexHeight);
                // The map holds one entry per video id: when a video has several thumbnail rows,
                // the last one read replaces the others, and HashMap order is unrelated to cursor
                // order.
                videoModeMap.put(videoThumbNailMode. mVideoId,videoThumbNailMode);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return videoModeMap;
    }
    @Override
    public VideoThumbNailMode getModeFromCursor(Cursor cursor){
        VideoThumbNailMode videoThumbNailMode = null ;
        // Apart from this null check, the first row is read unconditionally, and the cursor is
        // left open for the caller.
        if(cursor == null)
            return videoThumbNailMode;
        cursor.moveToFirst();
        int indexID = cursor.getColumnIndex(MediaStore.Video.Thumbnails._ID);
        int indexData = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
        int indexVideoID = cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
        int indexWidth = cursor.getColumnIndex(MediaStore.Video.Thumbnails.WIDTH);
        int indexHeight = cursor.getColumnIndex(MediaStore.Video.Thumbnails.HEIGHT);
        videoThumbNailMode= new VideoThumbNailMode();
        videoThumbNailMode.mId = cursor.getInt(indexID);
        videoThumbNailMode.mData = cursor.getString(indexData);
        videoThumbNailMode.mVideoId = cursor.getInt(indexVideoID);
        videoThumbNailMode.mWidth = cursor.getInt(indexWidth);
        videoThumbNailMode.mHeight = cursor.getInt(indexHeight);
        return videoThumbNailMode;
    };
}
