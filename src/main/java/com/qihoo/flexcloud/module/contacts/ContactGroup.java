package com.qihoo.flexcloud.module.contacts;

/**
 * A contact group: local relation row, server rid, name, pending operation.
 */
public class ContactGroup {
	public long localId;
	public String name;
	public int operate;
	public int changeType;
	public String remoteId;
	/**
	 * "0" until the server assigns a rid.
	 */
	public String rid = "0";
}
