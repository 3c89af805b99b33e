/*
 * Group title entry with the title text and its bucket id.
 */
package com.qihoo.gallery.data.Model;

public class TitleMode extends BaseMode {

	public String mTitle;
	public int mBucketId;
	
	public TitleMode(String title, int bucketId) {
		mTitle = title;
		mBucketId = bucketId;
	}
}
