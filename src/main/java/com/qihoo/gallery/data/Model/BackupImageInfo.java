/*
 * Backup-side details attached to an ImageMode; ImageMode.canRestore calls canRestore here for
 * backup entries.
 */
package com.qihoo.gallery.data.Model;

/**
 * 备份数据库需要保存的数据
 */
public class BackupImageInfo extends BackupInfoBase {
    // 是否有缩略图
    public boolean isThumbnail = false;
    // 是否已经缩略图索引
    public boolean isInitFinish = false;
    // 上次获取缩略图的时间
    public long lastShowTime = 0l;
    
    /**
     * Restore needs both flags set: a thumbnail exists and its index is initialised.
     */
    public boolean canRestore() {
        return isThumbnail && isInitFinish;
    }
}
