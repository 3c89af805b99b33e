package com.qihoo.flexcloud.module.contacts.model;

import java.util.LinkedHashSet;

/**
 * A device contact's full name, lookup key, version and phones, read to find what changed since the last sync.
 */
public class ContactSummary {
	public String fullName;
	public String lookupKey;
	public long localVersion;
	/**
	 * Stays null until the first addPhone, so getPhones returns null for a contact without phones.
	 */
	private LinkedHashSet<Phone> phones;

	public void addPhone(Phone phone) {
		if (phones == null) {
			phones = new LinkedHashSet<Phone>();
		}
		// A phone equal in type, label and number is kept once, in first-seen order.
		phones.add(phone);
	}

	public LinkedHashSet<Phone> getPhones() {
		return phones;
	}
}
