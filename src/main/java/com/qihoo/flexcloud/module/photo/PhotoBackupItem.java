/*
 * Describes one photo or video queued for backup. It is either filled in directly or copied field
 * by field from a PhotoNode. Equality and hashing use only name, bucketName and size, so items
 * that differ only in other fields count as one entry in a HashSet.
 */
package com.qihoo.flexcloud.module.photo;

import java.util.Locale;

/**
 * Backup entry whose equality depends on name, bucketName and size.
 */
public class PhotoBackupItem {
    public String name;
    public String bucketName;
    public long size;
    public String localPath;
    public String remotePath;
    public int status;
    
    public int mediaId;  // original media id
    public long dateTaken;
    public long modifyTime;
    public long mediaType;

    public double latitude;
    public double longitude;
    public String description;
    public long width;
    public long height;
    
    /**
     * Leaves every field at its default, so name and bucketName stay null until set.
     */
    public PhotoBackupItem() {}
    
    public PhotoBackupItem(PhotoNode node) {
    	mediaId = node.id;
    	// name takes the node's local path, not its display name, so for items built here it
    	// always equals localPath.
    	name = node.path_local;
    	bucketName = node.bucket_display_name;
    	size = node.size;
    	localPath = node.path_local;
    	dateTaken = node.date_taken;
    	modifyTime = node.modify_time;
    	mediaType = node.type;
    	latitude = node.latitude;
    	longitude = node.longitude;
    	description = node.description;
    	width = node.width;
    	height = node.height;
    }
    
    /**
     * Another PhotoBackupItem with the same name, bucketName and size counts as equal.
     */
    @Override
    public boolean equals(Object o) {
    	if (this == o)
    		return true;
    	if (!(o instanceof PhotoBackupItem))
    		return false;
    	PhotoBackupItem other = (PhotoBackupItem) o;
    	// Throws NullPointerException if this item's name or bucketName is null. A null on the
    	// other item just makes the result false.
    	return size == other.size && name.equals(other.name) && bucketName.equals(other.bucketName);
    }
    
    @Override
    public int hashCode() {
    	// Uses the same three fields as equals, so equal items get equal hashes. name and
    	// bucketName must be non-null here too.
    	return name.hashCode() + bucketName.hashCode() + ((int)size << 32) + (int)size;
    }
    
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), 
        		"[PhotoBackupItem: name=%s, bucketName=%s, size=%d, localPath=%s, remotePath=%s]",
        		name, bucketName, size, localPath, remotePath);
    }
}
