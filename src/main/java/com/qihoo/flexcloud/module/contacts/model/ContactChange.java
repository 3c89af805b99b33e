package com.qihoo.flexcloud.module.contacts.model;

/**
 * One change the server reports or accepts for a contact or group (type 1 add, 2 modify, 3 delete;
 * localId ↔ rid).
 */
public class ContactChange {
	public int changeType;
	public int type;
	public boolean deleted;
	public boolean isContact;
	public boolean isGroup;
	/**
	 * Device-side id; the class comment pairs it with the server's rid.
	 */
	public long localId;
	public String remoteId;
	public String rid;
}
