/*
 * Builds VideoMode objects from MediaStore video rows, either as a map keyed by file path or as
 * one object from the first row, both through the static parse. parse fills one object from the
 * current row, naming the bucket after the photo album for paths GalleryUtils.isVideoPath accepts
 * and passing other bucket names through BucketNames.translate. combineVideoAndThumbnail then
 * links each video in a mixed map to its thumbnail, using the video-id keys that
 * VideoThumbNailModeParse produces.
 */
package com.qihoo.gallery.data.Model.parse;

import android.database.Cursor;
import android.provider.MediaStore;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.data.Model.VideoThumbNailMode;
import com.qihoo.gallery.helper.BucketNames;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.DateUtils;
import com.qihoo.utils.Logger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class VideoModeParse extends BaseModeParse<VideoMode> {
    private final static String TAG="VideoModeParse";
    public VideoModeParse() {
    };

    @Override
    public Map<String, VideoMode> getListFromCursor(Cursor cursor) {
        // Insertion order follows the cursor; rows with the same path collapse into one entry that
        // holds the last row's object at the first row's position.
        Map<String, VideoMode> videoModeMap = new LinkedHashMap<>();
        // Only a cursor with rows is closed here; a non-null empty cursor stays open and remains
        // the caller's to close.
        if (cursor != null && cursor.getCount() != 0) {
            try {
                cursor.moveToFirst();
                do {
                    VideoMode videoMode = new VideoMode();
                    parse(videoMode,cursor);
                    Logger.d(TAG, "loadData = " + videoMode.toString());
                    videoModeMap.put(videoMode.mData, videoMode);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                // A failure partway through the loop keeps the videos parsed so far.
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return videoModeMap;
    }


    /**
     * Reads the cursor's current row without moving it, resolving every index by column name on
     * each call; DURATION is read as an int.
     */
    public static void parse(VideoMode videoMode , Cursor cursor) {
        String photoAlbumName = AppContext.getAppContext().getString(R.string.photo_album_name);
        int indexID = cursor.getColumnIndex(MediaStore.Video.Media._ID);
        int indexData = cursor.getColumnIndex(MediaStore.Video.Media.DATA );
        int indexSize = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
        int indexDisplayName = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
        int indexMimeType = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
        int indexTitle = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
        int indexDateAdded = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
        int indexDateModified = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
        int indexLatitude = cursor.getColumnIndex(MediaStore.Video.Media.LATITUDE);
        int indexLongitude = cursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE);
        int indexDateTaken = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
        int indexDurarion = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        int indexBucketID = cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID);
        int indexBucketDisplayName = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        int indexWidth = 0, indexHeight = 0;
        // Before Jelly Bean (API 16), WIDTH and HEIGHT are not looked up and both indices stay 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            indexWidth = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH );
            indexHeight = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);
        }
        videoMode.mId = cursor.getInt(indexID);
        videoMode.mData = cursor.getString(indexData);
        videoMode.mSize = cursor.getLong(indexSize);
        videoMode.mDisplayName = cursor.getString(indexDisplayName);
        videoMode.mMimeType = cursor.getString(indexMimeType);
        videoMode.mTitle = cursor.getString(indexTitle);
        videoMode.mDateAdded = cursor.getLong(indexDateAdded);
        videoMode.mDateModified = cursor.getLong(indexDateModified);
        videoMode.mLatitude = cursor.getDouble(indexLatitude);
        videoMode.mLongitude = cursor.getDouble(indexLongitude);
        videoMode.mDateTaken = cursor.getLong(indexDateTaken);
        // DATE_TAKEN is in milliseconds since the epoch, matching the Date constructor.
        Date date = new Date(videoMode.mDateTaken);
        videoMode.mDateTakenFormat = DateUtils.formatDate(AppContext.getAppContext(), date);
        videoMode.mDurarion = cursor.getInt(indexDurarion);
        videoMode.mBucketId = cursor.getInt(indexBucketID);
        String bucketDisplayName = cursor.getString(indexBucketDisplayName);
        if(GalleryUtils.isVideoPath(bucketDisplayName,videoMode.mData))
            videoMode. mBucketDisplayName = photoAlbumName;
        else
            videoMode. mBucketDisplayName = BucketNames.translate(bucketDisplayName);
        videoMode.mWidth = cursor.getInt(indexWidth);
        videoMode.mHeight = cursor.getInt(indexHeight);
    }

    /**
     * Changes the VideoMode entries of map in place and returns nothing. A null argument makes it
     * a no-op, entries of other types are skipped, and a video with no matching thumbnail keeps
     * its current mThumbNailMode.
     */
    public void combineVideoAndThumbnail(Map<String, BaseMode> map,Map<Integer, VideoThumbNailMode> videoThumbNailModeMap) {
        Logger.d(TAG,"combineVideoAndThumbnail start");
        if(map == null || videoThumbNailModeMap == null)
            return;
        for (Map.Entry<String, BaseMode> entry : map.entrySet())  {
            BaseMode mode = entry.getValue();
            if(mode instanceof VideoMode) {
                // The lookup key is the video's own id, which must match the VIDEO_ID the
                // thumbnail map is keyed by.
                VideoThumbNailMode thumbNailMode = videoThumbNailModeMap.get(mode.mId);
                // The ratio test cross-multiplies instead of dividing, so no division by zero can
                // occur. A 1920x1080 video and a 512x288 thumbnail give 1920*288 = 552960 and
                // 1080*512 = 552960, so the thumbnail is attached, while a 96x96 thumbnail gives
                // 184320 against 103680 and is not. A video whose width and height are both 0
                // matches any thumbnail.
                if(thumbNailMode!=null ) {
                    // only attach thumbnails with the same aspect ratio as the video
                    if (((VideoMode) mode).mWidth * thumbNailMode.mHeight == ((VideoMode) mode).mHeight * thumbNailMode.mWidth)
                        ((VideoMode) mode).mThumbNailMode = thumbNailMode;
                }
            }
        }
        Logger.d(TAG,"combineVideoAndThumbnail end");

    }

    /**
     * Parses only the first row and closes the cursor; a null cursor, a cursor with no rows or any
     * failure before the object is created returns null.
     */
    @Override
    public VideoMode getModeFromCursor(Cursor cursor ){
        VideoMode videoMode = null;
        try {
            // A null cursor throws here, the catch logs it and the finally skips closing, so null
            // is returned; the early return for an empty cursor still closes it in finally.
            if (!cursor.moveToFirst())
                return null;
            // If parse throws, this partly filled object is returned rather than null.
            videoMode = new VideoMode();
            parse(videoMode,cursor);
            Logger.d(TAG, "loadData = " + videoMode.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return videoMode;
    };
}
