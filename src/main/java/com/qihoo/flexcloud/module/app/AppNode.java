package com.qihoo.flexcloud.module.app;

/**
 * An app in the backed-up app list, and its restore download state.
 */
public class AppNode {
	public String mRid;
	public String mPackageName;
	public String mAppName;
	public String mVersionName;
	public int mVersionCode;
	public long mFileSize;
	public long mFinishSize;
	public int mProgress;
	public int mStatus;
	public String mDownUrl;
	public String mLogoUrl;
	public String mFilePath;
	public String md5;

	@Override
	public String toString() {
		// Prints only the package, status and progress.
		return "AppNode{" + mPackageName + ", status=" + mStatus + ", progress=" + mProgress + "}";
	}
}
