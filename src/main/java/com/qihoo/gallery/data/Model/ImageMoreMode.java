/*
 * Holds another BaseMode with a remaining count passed in as index.
 */
package com.qihoo.gallery.data.Model;

public class ImageMoreMode extends BaseMode {

	public BaseMode mBaseMode;
	public int mRemainNum;
	
	public ImageMoreMode(BaseMode mode, int index)
	{
		mBaseMode = mode;
		mRemainNum = index;
	}
}
