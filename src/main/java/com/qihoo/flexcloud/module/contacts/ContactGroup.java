package com.qihoo.flexcloud.module.contacts;

/**
 * A contact group: device group id, local relation row, server rid, name, pending operation.
 */
public class ContactGroup {
	public long id;
	public long groupId;
	public long localId;
	public String name;
	public String title;
	public int op;
	public int operate;
	public int changeType;
	public String remoteId;
	public String rid = "0";
}
