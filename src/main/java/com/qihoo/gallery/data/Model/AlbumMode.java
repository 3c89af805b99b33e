/*
 * Holds another BaseMode together with a remaining count, a video count and a last-modified time,
 * all set by the constructor.
 */
package com.qihoo.gallery.data.Model;

public class AlbumMode extends BaseMode {

	public BaseMode mBaseMode;
	public int mRemainNum;
	public int mVideoNum;
	public long lastModifyTime = 0l;
	
	public AlbumMode(BaseMode mode, int index ,int videoNum, long time)
	{
		mBaseMode = mode;
		mRemainNum = index;
		mVideoNum = videoNum;
		lastModifyTime = time;
	}
	
}
