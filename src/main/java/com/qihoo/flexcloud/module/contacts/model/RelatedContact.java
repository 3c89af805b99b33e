/*
 * Holds one device contact's id, display name, structured name parts and phones for duplicate
 * matching. Only the id, display name, given name and phones can be read back.
 */
package com.qihoo.flexcloud.module.contacts.model;

import java.util.LinkedHashSet;

/**
 * A device contact reduced to what duplicate matching compares: id, names and phones.
 */
public class RelatedContact {
	private long contactId;
	private String displayName;
	private String givenName;
	private String familyName;
	private String middleName;
	private String prefix;
	private String suffix;
	private LinkedHashSet<Phone> phones;

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * True when any of given, family or middle name is non-empty. Prefix and suffix alone do not
	 * count, so a contact with only a prefix has no structured name.
	 */
	public boolean hasStructuredName() {
		return notEmpty(givenName) || notEmpty(familyName) || notEmpty(middleName);
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Null until setPhones is called; the set is the same instance that was passed in, so changes
	 * to either are seen by both.
	 */
	public LinkedHashSet<Phone> getPhones() {
		return phones;
	}

	public void setPhones(LinkedHashSet<Phone> phones) {
		this.phones = phones;
	}
}
