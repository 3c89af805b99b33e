package com.qihoo.gallery.data.Model;

/**
 * 备份数据库需要保存的数据
 */
public class BackupInfoBase {
    // 备份图片有对应的nid
    public String nid;
}
