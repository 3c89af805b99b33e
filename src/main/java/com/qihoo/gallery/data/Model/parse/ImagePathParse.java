/*
 * Builds ImageMode objects from MediaStore image query rows, either all rows as a map keyed by the
 * image id in string form or only the first row as a single object. getListFromCursor walks the
 * cursor and hands each row to the static parse, which resolves columns by name and fills the
 * given object; getModeFromCursor performs the same lookups and copies inline. Both entry points
 * close the cursor they receive, so a caller must not read from it afterwards.
 */
package com.qihoo.gallery.data.Model.parse;

import android.database.Cursor;
import android.provider.MediaStore;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.DateUtils;
import com.qihoo.utils.Logger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImagePathParse extends BaseModeParse<ImageMode> {
    private final static String TAG="ImageModeParse";

    public ImagePathParse() {
    };

    @Override
    public Map<String, ImageMode> getListFromCursor(Cursor cursor) {
        // A LinkedHashMap keeps the cursor's row order, so iteration follows the query's sort
        // order; if two rows share an id, the later row's object replaces the value but the key
        // keeps its first position.
        Map<String, ImageMode> imageModeMap = new LinkedHashMap<>();
        // A null or empty cursor yields an empty map, not null; an empty cursor is closed in the
        // else branch below.
        if (cursor != null && cursor.getCount() != 0) {
            try {
                // The do-while reads the current row before advancing, so moveToFirst must come
                // first; the loop ends when moveToNext returns false past the last row.
                cursor.moveToFirst();
                do {
                    ImageMode imageMode = new ImageMode();
                    parse(imageMode,cursor);
                    Logger.d(TAG, "loadData = " + imageMode.toString());
                    // The id becomes a string key; for example, id 42 is stored under "42".
                    imageModeMap.put(imageMode.mId + "", imageMode);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                // An exception on any row stops the loop, but the rows parsed before it remain in
                // the returned map.
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return imageModeMap;
    }

    /**
     * Fills imageMode from the cursor's current row without moving the cursor, so the caller must
     * position it first. Indices are looked up by column name on every call, so the projection
     * order does not matter; a column absent from the projection gives index -1.
     */
    public static void parse(ImageMode imageMode ,Cursor cursor) {
        // The album name is resolved from resources on every call and is used only when the row is
        // judged a camera path.
        String photoAlbumName = AppContext.getAppContext().getString(R.string.photo_album_name);
        int indexID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int indexData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int indexSize = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
        int indexDisplayName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
        int indexMimeType = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
        int indexTitle = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
        int indexDateAdded = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
        int indexDateModified = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
        int indexLatitude = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
        int indexLongitude = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
        int indexDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
        int indexOrientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        int IndexBucketID = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
        int indexBucketDisplayName = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        // WIDTH and HEIGHT are looked up only on Jelly Bean (API 16) and newer; on older platforms
        // both indices keep their starting value of 0.
        int indexWidth = 0, indexHeight = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            indexWidth = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
            indexHeight = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
        }
        imageMode.mId = cursor.getInt(indexID);
        imageMode.mData = cursor.getString(indexData);
        imageMode.mSize = cursor.getLong(indexSize);
        imageMode.mDisplayName = cursor.getString(indexDisplayName);
        imageMode.mMimeType = cursor.getString(indexMimeType);
        imageMode.mTitle = cursor.getString(indexTitle);
        imageMode.mDateAdded = cursor.getLong(indexDateAdded);
        imageMode.mDateModified = cursor.getLong(indexDateModified);
        imageMode.mLatitude = cursor.getDouble(indexLatitude);
        imageMode.mLongitude = cursor.getDouble(indexLongitude);
        imageMode.mDateTaken = cursor.getLong(indexDateTaken);
        // DATE_TAKEN holds milliseconds since the epoch, which is what the Date constructor takes,
        // and the formatted text is stored next to the raw value.
        Date date = new Date(imageMode.mDateTaken);
        imageMode.mDateTakenFormat = DateUtils.formatDate(AppContext.getAppContext(), date);
        imageMode.mOrientation = cursor.getInt(indexOrientation);
        imageMode.mBucketId = cursor.getInt(IndexBucketID);
        // The raw bucket name is kept in a local first because the camera check below may replace
        // it.
        String bucketDisplayName = cursor.getString(indexBucketDisplayName);
        // camera folders are shown under the photo album name
        if(GalleryUtils.isCameraPath(bucketDisplayName,imageMode.mData))
            imageMode. mBucketDisplayName = photoAlbumName;
        else
        imageMode. mBucketDisplayName = bucketDisplayName;
        imageMode.mWidth = cursor.getInt(indexWidth);
        imageMode.mHeight = cursor.getInt(indexHeight);
    }

    /**
     * Reads only the first row and closes the cursor; returns null if the cursor is null or has no
     * rows, and also if the failure happens before the object is created.
     */
    @Override
    public ImageMode getModeFromCursor (Cursor cursor){
        // Stays null until a first row is confirmed, which is what lets the early failures return
        // null.
        ImageMode imageMode = null;
        try {
            // With a null cursor the first getColumnIndex call throws, the catch logs it and the
            // finally skips closing, so null comes back.
            String photoAlbumName = AppContext.getAppContext().getString(R.string.photo_album_name);
            int indexID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int indexData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int indexSize = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int indexDisplayName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int indexMimeType = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            int indexTitle = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
            int indexDateAdded = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int indexDateModified = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            int indexLatitude = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
            int indexLongitude = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
            int indexDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int indexOrientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            int IndexBucketID = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
            int indexBucketDisplayName = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int indexWidth = 0, indexHeight = 0;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                indexWidth = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                indexHeight = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
            }
            // Returning here still runs the finally block, so an empty cursor is closed as well.
            if (!cursor.moveToFirst())
                return null;
            // Created only after moveToFirst succeeds; an exception in the reads below returns
            // this object with only the fields set before the failure.
            imageMode = new ImageMode();
            imageMode.mId = cursor.getInt(indexID);
            imageMode.mData = cursor.getString(indexData);
            imageMode.mSize = cursor.getLong(indexSize);
            imageMode.mDisplayName = cursor.getString(indexDisplayName);
            imageMode.mMimeType = cursor.getString(indexMimeType);
            imageMode.mTitle = cursor.getString(indexTitle);
            imageMode.mDateAdded = cursor.getLong(indexDateAdded);
            imageMode.mDateModified = cursor.getLong(indexDateModified);
            imageMode.mLatitude = cursor.getDouble(indexLatitude);
            imageMode.mLongitude = cursor.getDouble(indexLongitude);
            imageMode.mDateTaken = cursor.getLong(indexDateTaken);
            imageMode.mOrientation = cursor.getInt(indexOrientation);
            imageMode.mBucketId = cursor.getInt(IndexBucketID);
            String bucketDisplayName = cursor.getString(indexBucketDisplayName);
            // Uses the same camera-path rule as parse: matching rows take the localized photo
            // album name instead of the bucket name.
            if (GalleryUtils.isCameraPath(bucketDisplayName, imageMode.mData))
                imageMode.mBucketDisplayName = photoAlbumName;
            else
                imageMode.mBucketDisplayName = bucketDisplayName;
            imageMode.mWidth = cursor.getInt(indexWidth);
            imageMode.mHeight = cursor.getInt(indexHeight);
            Logger.d(TAG, "loadData = " + imageMode.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return imageMode;
    }
}
