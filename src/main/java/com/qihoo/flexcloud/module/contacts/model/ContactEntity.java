package com.qihoo.flexcloud.module.contacts.model;

/**
 * One row of the local contact relation table (device contact id ↔ server rid, versions, photo,
 * pending operation op 1 add / 2 modify / 3 delete).
 */
public class ContactEntity {
	public long id;
	public long contactId;
	public String accountName;
	public String accountType;
	public String displayName;
	public String fullName;
	public String name;
	public String groupKey;
	public String lookupKey;
	public String sortKey;
	public String starred;
	public long localVersion;
	public long version;
	public int mergeState;
	public int op;
	public int operate;
	public String photoHash;
	public long photoId;
	public String photoRid;
	public String remoteId;
	public String rid = "0";
}
