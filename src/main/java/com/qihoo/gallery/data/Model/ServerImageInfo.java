/*
 * Server-side info holding preview and thumbnail URLs.
 */
package com.qihoo.gallery.data.Model;

/**
 * 同步数据库需要保存的数据
 */
public class ServerImageInfo extends BackupInfoBase {
    public String previewUrl;
    public String thumbnailUrl;
    
    public ServerImageInfo() {
    }
}
