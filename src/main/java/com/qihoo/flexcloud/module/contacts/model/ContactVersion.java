package com.qihoo.flexcloud.module.contacts.model;

/**
 * A device contact's lookup key, source id and version numbers.
 */
public class ContactVersion {
	public String lookupKey;
	public String sourceId;
	public long localVersion;
	public long version;
}
