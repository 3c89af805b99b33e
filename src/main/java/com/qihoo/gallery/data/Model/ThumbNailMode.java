/*
 * Thumbnail row: the id and path of its image, a time and a size.
 */
package com.qihoo.gallery.data.Model;

public class ThumbNailMode extends BaseMode {
	public int mImageId;
	public String mImagePath;
	public long mTakenTime;
	public int mWidth;
	public int mHeight;
}
