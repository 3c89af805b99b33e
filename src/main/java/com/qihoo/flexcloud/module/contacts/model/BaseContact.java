package com.qihoo.flexcloud.module.contacts.model;

/**
 * Ids and keys of a device contact that the sync and merge code keep beside the vCard data of
 * Contact: aggregate id, raw name row id, sort key, server photo id/hash; the group key is the
 * display name and the name key the given name, the two things duplicates are matched by.
 */
public abstract class BaseContact {
	private long id;
	private long nameId;
	private String sortKey;
	private String photoRid;
	private String photoHash;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the same field as getId; there is no separate contact id.
	 */
	public long getContactId() {
		return id;
	}

	public long getNameId() {
		return nameId;
	}

	public void setNameId(long nameId) {
		this.nameId = nameId;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public void setPhotoRid(String photoRid) {
		this.photoRid = photoRid;
	}

	public void setPhotoHash(String photoHash) {
		this.photoHash = photoHash;
	}

	/**
	 * Delegates to setFullName, so the subclass decides where the name is stored.
	 */
	public void setName(String name) {
		setFullName(name);
	}

	/**
	 * Duplicate grouping uses the subclass's display name; Contact never returns null for it.
	 */
	public String getGroupKey() {
		return getDisplayName();
	}

	/**
	 * Contact returns "" rather than null when no first name is set.
	 */
	public String getNameKey() {
		return getFirstName();
	}

	public abstract void setFullName(String fullName);

	public abstract String getDisplayName();

	public abstract String getFirstName();
}
