package com.qihoo.flexcloud.module.contacts.model;

/**
 * A device contact's lookup key and local version.
 */
public class ContactVersion {
	public String lookupKey;
	/**
	 * Same meaning as ContactSummary.localVersion, without the name and phones.
	 */
	public long localVersion;
}
