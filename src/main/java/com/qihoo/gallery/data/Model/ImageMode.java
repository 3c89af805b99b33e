/*
 * One image item with its MediaStore metadata, a thumbnail and a mode type that marks it as local,
 * server or backup. mModeType together with mBackupInfoMode decides in canRestore whether the
 * image can be restored.
 */
package com.qihoo.gallery.data.Model;

import android.net.Uri;
import android.provider.MediaStore;

import com.qihoo.utils.AppContext;
import com.qihoo.utils.DateUtils;

import java.util.Date;

public class ImageMode extends BaseMode {
	public static final int TYPE_LOCAL = 1;
	public static final int TYPE_SERVER = 2;
	public static final int TYPE_BACKUP = 3;
	public static final String TAG = "ImageMode";
	
	public long mSize;
	public String mDisplayName;
	public String mMimeType;
	public String mTitle;
	public long mDateAdded;
	public double mLatitude;
	public double mLongitude;
	public int mOrientation;
	public int mBucketId;
	public int mWidth;
	public int mHeight;

	public ThumbNailMode mThumbNailMode;
	/**
	 * New images count as local; the copy constructor does not copy this field, so a copy is also
	 * TYPE_LOCAL until it is set.
	 */
	public int mModeType = TYPE_LOCAL;
	public BackupInfoBase mBackupInfoMode;

	public ImageMode() {
		super();
	}
	
	/**
	 * Copies the metadata fields but not mModeType or mBackupInfoMode; the thumbnail object is
	 * shared, not cloned.
	 */
	public ImageMode(ImageMode mode) {
		this.mSize = mode.mSize;
		this.mDisplayName = mode.mDisplayName;
		this.mMimeType = mode.mMimeType;
		this.mTitle = mode.mTitle;
		this.mDateAdded = mode.mDateAdded;
		this.mDateModified = mode.mDateModified;
		this.mLatitude = mode.mLatitude;
		this.mLongitude = mode.mLongitude;
		this.mDateTaken = mode.mDateTaken;
		// The formatted date is rebuilt from the copied mDateTaken (milliseconds) rather than
		// copied from the source.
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

	public Uri getUri() {
		Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		return Uri.parse(base + "/" + mId);
	}
    @Override
    public String toString() {
        return "id=" + mId + " mData" + mData + " bucketDisplayName="
                + mBucketDisplayName;
    }
    
    /**
     * A backup image defers to its BackupImageInfo flags; a server image can always be restored;
     * local images and any other type give false.
     */
    public boolean canRestore()
	{
		if(TYPE_BACKUP == mModeType && mBackupInfoMode != null && mBackupInfoMode instanceof BackupImageInfo)
		{
			BackupImageInfo backupInfo = (BackupImageInfo)mBackupInfoMode;
			return backupInfo.canRestore();
		} else if(TYPE_SERVER == mModeType) {
			return true;
		}
		
		return false;
	}
}
