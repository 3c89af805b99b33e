/*
 * Video thumbnail row: the video id and its size.
 */
package com.qihoo.gallery.data.Model;

public class VideoThumbNailMode extends BaseMode {

	public int mVideoId;
	public int mHeight;
	public int mWidth;
}
