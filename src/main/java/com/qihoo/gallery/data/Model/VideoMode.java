/*
 * One video item with MediaStore metadata (duration, artist, album, resolution, size and position)
 * and a video thumbnail. The copy constructor copies these fields and rebuilds the formatted date
 * from mDateTaken.
 */
package com.qihoo.gallery.data.Model;

import com.qihoo.utils.AppContext;
import com.qihoo.utils.DateUtils;

import java.util.Date;

public class VideoMode extends BaseMode {

	public static final String TAG = "ImageMode";
	
	public long mSize;
	public String mDisplayName;
	public String mMimeType;
	public String mTitle;
	public long mDateAdded;
	public double mLatitude;
	public double mLongitude;
	public int mDurarion;
	public String mArtist;
	public String mAlbum;
	public String mResolution;
	public int mOrientation;
	public int mBucketId;
	public int mWidth;
	public int mHeight;
	/**
	 * Holds a VideoThumbNailMode, unlike ImageMode, which uses ThumbNailMode.
	 */
	public VideoThumbNailMode mThumbNailMode;
	
	public VideoMode() {
		super();
	}
	
    @Override
    public String toString() {
        return "id=" + mId + " mData" + mData + " bucketDisplayName="
                + mBucketDisplayName;
    }
    
	/**
	 * The thumbnail object is shared with the source, not cloned; mDateTakenFormat is rebuilt from
	 * mDateTaken instead of copied.
	 */
	public VideoMode(VideoMode mode) {
		this.mSize = mode.mSize;
		this.mDisplayName = mode.mDisplayName;
		this.mMimeType = mode.mMimeType;
		this.mTitle = mode.mTitle;
		this.mDateAdded = mode.mDateAdded;
		this.mDateModified = mode.mDateModified;
		this.mLatitude = mode.mLatitude;
		this.mLongitude = mode.mLongitude;
		this.mDurarion = mode.mDurarion;
		this.mArtist = mode.mArtist;
		this.mAlbum = mode.mAlbum;
		this.mResolution = mode.mResolution;
		this.mDateTaken = mode.mDateTaken;
		Date dateData = new Date(mDateTaken);
		mDateTakenFormat = DateUtils.formatDate(AppContext.getAppContext(),dateData);
		this.mOrientation = mode.mOrientation;
		this.mBucketId = mode.mBucketId;
		this.mBucketDisplayName = mode.mBucketDisplayName;
		this.mWidth = mode.mWidth;
		this.mHeight = mode.mHeight;
		this.mThumbNailMode = mode.mThumbNailMode;
		this.mId = mode.mId;
		this.mData = mode.mData;
		this.isChecked = mode.isChecked;
	}
}
