/*
 * Turns MediaStore image cursor rows into ImageMode objects and attaches thumbnails to them.
 * getListFromCursor and getModeFromCursor both call the static parse method, which fills one
 * ImageMode from the cursor's current row using column indices cached in static fields on the
 * first call. getListFromCursor walks every row into a path-keyed map in cursor order.
 * combineImageAndThumbnail then matches each ImageMode in such a map against custom thumbnails by
 * path and system thumbnails by id. Both cursor readers close the cursor they are given.
 */
package com.qihoo.gallery.data.Model.parse;

import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore.Images;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ThumbNailMode;
import com.qihoo.gallery.helper.BucketNames;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.DateUtils;
import com.qihoo.utils.Logger;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageModeParse extends BaseModeParse<ImageMode>{
    

    private static final String TAG = "ImageModeParse";

    @Override
    public Map<String, ImageMode> getListFromCursor(Cursor cursor) {
        // LinkedHashMap keeps cursor order; a repeated path replaces the value but keeps the key's
        // first position.
        Map<String, ImageMode> modemap = new LinkedHashMap<String, ImageMode>();
        
        // A null or empty cursor gives an empty map, never null.
        if (null == cursor || cursor.getCount() == 0) {
            return modemap;
        }
        try {
            cursor.moveToFirst();
            
            do {
                ImageMode mode = new ImageMode();
                parse(mode, cursor);
                modemap.put(mode.mData, mode);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return modemap;
    }
    
    /**
     * Fills one ImageMode from the cursor's current row; the cursor must already be on a valid
     * row.
     */
    public static void parse(ImageMode mode, Cursor cursor)
    {
        // Localized album name used in place of the raw bucket name for camera photos.
        String resString = AppContext.getAppContext().getString(R.string.photo_album_name);
    	String strBucketName = "";
    	// 列索引只在首次解析时查询
    	if(0 == dataCol) {
	    	idCol = cursor.getColumnIndex(Images.Media._ID);
	        dataCol = cursor.getColumnIndex(Images.Media.DATA);
	        sizeCol = cursor.getColumnIndex(Images.Media.SIZE);
	        displayNameCol = cursor.getColumnIndex(Images.Media.DISPLAY_NAME);
	        mimeTypeCol = cursor.getColumnIndex(Images.Media.MIME_TYPE);
	        titleCol = cursor.getColumnIndex(Images.Media.TITLE);
	        dateAddedCol = cursor.getColumnIndex(Images.Media.DATE_ADDED);
	        dateModifyCol = cursor.getColumnIndex(Images.Media.DATE_MODIFIED);
	        latitudeCol = cursor.getColumnIndex(Images.Media.LATITUDE);
	        longitudeCol = cursor.getColumnIndex(Images.Media.LONGITUDE);
	        dateTakenCol = cursor.getColumnIndex(Images.Media.DATE_TAKEN);
	        orientationCol = cursor.getColumnIndex(Images.Media.ORIENTATION);
	        bucketIdCol = cursor.getColumnIndex(Images.Media.BUCKET_ID);
	        bucketDisplayNameCol = cursor.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME);
    	}
    	// The WIDTH and HEIGHT columns are looked up only on API 16 and above; on older versions
    	// both indices stay 0.
    	if(0 == widthCol && Build.VERSION.SDK_INT >= 16)
    	{
	        widthCol = cursor.getColumnIndex(Images.Media.WIDTH);
	        heightCol = cursor.getColumnIndex(Images.Media.HEIGHT);
    	}
      	mode.mId = cursor.getInt(idCol);
        mode.mData = cursor.getString(dataCol);
        mode.mSize = cursor.getLong(sizeCol);
        mode.mDisplayName = cursor.getString(displayNameCol);
        mode.mMimeType = cursor.getString(mimeTypeCol);
        mode.mTitle = cursor.getString(titleCol);
        mode.mDateAdded = cursor.getLong(dateAddedCol);
        
        mode.mDateModified = cursor.getLong(dateModifyCol);
        mode.mLatitude = cursor.getDouble(latitudeCol);
        mode.mLongitude = cursor.getDouble(longitudeCol);
        mode.mDateTaken = cursor.getLong(dateTakenCol);
        // DATE_TAKEN is in milliseconds, which is what Date expects.
        Date dateData = new Date(mode.mDateTaken);
        mode.mDateTakenFormat = DateUtils.formatDate(AppContext.getAppContext(),dateData);
        mode.mOrientation = cursor.getInt(orientationCol);
        mode.mBucketId = cursor.getInt(bucketIdCol);
        strBucketName = cursor.getString(bucketDisplayNameCol);
        // Camera photos get the localized album name; other buckets are passed through
        // BucketNames.translate.
        if(GalleryUtils.isCameraPath(strBucketName, mode.mData) == true)
        {
        	mode.mBucketDisplayName = resString;
        } else {
        	mode.mBucketDisplayName = BucketNames.translate(strBucketName);
        }

		mode.mWidth = cursor.getInt(widthCol);
		mode.mHeight = cursor.getInt(heightCol);
    }

	/**
	 * Attaches a thumbnail to each ImageMode in place: its custom thumbnail when there is one,
	 * else its system thumbnail. Either map may be null or empty.
	 */
	public void combineImageAndThumbnail(Map<String, BaseMode> map,
			Map<Integer, ThumbNailMode> thumbNailMap,
			Map<String, ThumbNailMode> customThumbNailMap) {

		Logger.log(TAG, "combinImageAndThumbnail start");
		// A null map returns at once, before the end log line.
		if (null == map) {
			return;
		}
		Collection<BaseMode> collection = map.values();
		Iterator iter = collection.iterator();
		BaseMode baseMode = null;
		while (iter.hasNext()) {
			baseMode = (BaseMode) iter.next();
			// Entries that are not ImageMode, such as title entries, are left untouched.
			if (baseMode instanceof ImageMode) {
				ImageMode image = (ImageMode) baseMode;
				// 逻辑首先判断是否是自定义的缩略图
				image.mThumbNailMode = null == customThumbNailMap ? null : customThumbNailMap.get(image.mData);
				if(null == image.mThumbNailMode && null != thumbNailMap){
				// The system thumbnail is looked up by image id.
				ThumbNailMode mode = thumbNailMap.get(image.mId);
				// 只在缩略图和大图的宽高比例一致时使用
				if (null != mode && image.mWidth* mode.mHeight == image.mHeight*mode.mWidth) {
					image.mThumbNailMode = mode;
				} 
				} 
			}
		}
		Logger.log(TAG, "combinImageAndThumbnail end");
	}
    
	@Override
	public ImageMode getModeFromCursor(Cursor cursor) {
		ImageMode mode = null;
		try {
			if(null != cursor && cursor.moveToFirst()) {
	            mode = new ImageMode();
	            parse(mode, cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(null != cursor) {
				cursor.close();
			}
		}
		return mode;
	}
    
    /**
     * Static column indices shared by all parse calls; 0 means the index has not been looked up
     * yet.
     */
    static int idCol = 0;
    static int dataCol = 0;
    static int sizeCol = 0;
    static int displayNameCol = 0;
    static int mimeTypeCol = 0;
    static int titleCol = 0;
    static int dateAddedCol = 0;
    static int dateModifyCol = 0;
    static int latitudeCol= 0;
    static int longitudeCol = 0;
    static int dateTakenCol = 0;
    static int orientationCol = 0;
    static int bucketIdCol = 0;
    static int bucketDisplayNameCol = 0;
    static int widthCol = 0;
    static int heightCol = 0;
}
