/*
 * Common backup record that extends ImageMode with cloud identifiers (qid, nid), the photo node, a
 * type code, an extension string and a delete-failure flag.
 */
package com.qihoo.gallery.data.Model;

import com.qihoo.flexcloud.module.photo.PhotoNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.qbusict.cupboard.annotation.Ignore;

/**
 * 备份数据库需要保存的数据
 */
public class BackupMode extends ImageMode {
    
    @Ignore
    public PhotoNode mPhotoNode;
    
    // QID
    public String qid;
    // 备份图片有对应的nid
    public String nid;
    
    public String mPhotoNodeString;
    public int type;
    public boolean isSystemPhoto;
    
    public String m2;
    // 扩展字段
    public String extra;
    
    // 近期备份列表删除失败
    public boolean isRemovedFailed = false;
    
    @Ignore
    public final Map<String, Object> mapVal = new ConcurrentHashMap<String, Object>();
    
    public BackupMode() {
    }
    
    public BackupMode(ImageMode imageMode) {
        super(imageMode);
    }
    
}
