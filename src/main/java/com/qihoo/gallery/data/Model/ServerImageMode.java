/*
 * Image record built from cloud data, either copied from a BackupImageMode or filled from a
 * PhotoNode by setValue. Its type is set to 1 by every constructor and by setValue, and toString
 * adds the nid to the usual id, path and bucket output.
 */
package com.qihoo.gallery.data.Model;

import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.DateUtils;

import java.util.Date;

/**
 * 云端获取的图片信息
 */
public class ServerImageMode extends BackupMode {
    public Long _id;

    public String previewUrl;
    public String thumbnailUrl;
    
    public ServerImageMode() {
        super();
        type = 1;
    }

    /**
     * The ImageMode copy does not carry nid, so it is copied from the backup record here.
     */
    public ServerImageMode(BackupImageMode backupMode) {
        super(backupMode);
        nid = backupMode.nid;
        type = 1;
    }
    
    @Override
    public String toString() {
        return "id=" + mId + " mData" + mData + " bucketDisplayName=" + mBucketDisplayName + " mDisplayName=" + mDisplayName + " nid=" + nid;
    }

    /**
     * Overwrites the name, dates, bucket and node from the PhotoNode; date_taken is taken as
     * milliseconds when building the formatted date.
     */
    public void setValue(PhotoNode photoNode) {
        nid = photoNode.nid;
        mDisplayName = photoNode.name;
        mDateAdded = photoNode.create_time;
        mDateModified = photoNode.modify_time;
        mDateTaken = photoNode.date_taken;
        Date dateData = new Date(photoNode.date_taken);
        mDateTakenFormat = DateUtils.formatDate(AppContext.getAppContext(), dateData);
        mBucketDisplayName = photoNode.bucket_display_name;
        mPhotoNode = photoNode;
        type = 1;
    }
}
