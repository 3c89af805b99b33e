/*
 * Fields shared by every gallery item: id, file path, dates, bucket name, check state and a header
 * id.
 */
package com.qihoo.gallery.data.Model;

public abstract class BaseMode {
    	
	public int mId;
	public String mData;
	public long mDateModified;
	public long mDateTaken;
	public String mDateTakenFormat;
	/**
	 * Starts as an empty string, so the bucket name is never null unless a caller assigns null.
	 */
	public String mBucketDisplayName= "";
	public boolean isChecked = false;
	public int headId = 0;
	public static final String BUCKET_NAME_RESIDUAL = "bucket_name_residual";

	
	
}
