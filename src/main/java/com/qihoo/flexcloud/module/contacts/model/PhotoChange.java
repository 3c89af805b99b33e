package com.qihoo.flexcloud.module.contacts.model;

/**
 * A contact photo waiting to be uploaded or fetched.
 */
public class PhotoChange {
	public long contactId;
	public long photoId;
	public String remoteId;
	public String path;
	public int op;
	public int changed;
}
