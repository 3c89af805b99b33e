package com.qihoo.flexcloud.module.contacts.model;

/**
 * One row of the local contact relation table (device contact id ↔ server rid, versions, photo,
 * pending operation 1 add / 2 modify / 3 delete).
 */
public class ContactEntity {
	/**
	 * Device contact id; remoteId holds the server rid this row maps it to.
	 */
	public long contactId;
	public String accountName;
	public String accountType;
	public String fullName;
	public String groupKey;
	public String lookupKey;
	public String sortKey;
	public String starred;
	public long localVersion;
	public int mergeState;
	public int operate;
	public String photoHash;
	public long photoId;
	public String photoRid;
	public String remoteId;
}
