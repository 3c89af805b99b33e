/*
 * Backup record for one image, built either from a local ImageMode or from a ServerImageMode, with
 * backup and restore times, the last md5 and failure flags.
 */
package com.qihoo.gallery.data.Model;

/**
 * 备份数据库需要保存的数据
 */
public class BackupImageMode extends BackupMode {
    public Long _id;
    public long backupTime;
    public boolean isThumbnail;
    
    // 上一次更新的 md5
    public String strLastMd5;
    
    // 上次获取缩略图的时间
    public long lastShowTime = 0l;
    public long restoreTime;
    
    // 云端别的地方删掉了
    public boolean isRemovedInOther = false;
    // 更新近期备份失败
    public boolean isUpdataFailed = false;
    
    public BackupImageMode() {
    }
    
    /**
     * The ImageMode copy constructor fills only ImageMode fields; type is then set to 2 for a
     * record built from a local image.
     */
    public BackupImageMode(ImageMode imageMode) {
        super(imageMode);
        type = 2;
    }
    
    public BackupImageMode(ServerImageMode serverImageMode) {
        super(serverImageMode);
        // The BackupMode fields nid, qid and mPhotoNode are not carried by the ImageMode copy, so
        // they are copied here from the server mode.
        this.nid = serverImageMode.nid;
        qid = serverImageMode.qid;
        mPhotoNode = serverImageMode.mPhotoNode;
        mBucketDisplayName = serverImageMode.mBucketDisplayName;
        mTitle = serverImageMode.mTitle;
    }
    
    @Override
    public String toString() {
        return "id=" + super.mId + " mData" + mData + " bucketDisplayName="
                + mBucketDisplayName + " mDisplayName=" + mDisplayName + " nid="
                + nid;
    }
}
