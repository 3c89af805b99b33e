/*
 * Callback that receives a HashSet of PhotoBackupItem; addBackupSetListener registers it.
 */
package com.qihoo.flexcloud.module.photo;

import java.util.HashSet;

public interface PhotoItemSetListener {
    void onItemsChanged(HashSet<PhotoBackupItem> itemSet);
}
