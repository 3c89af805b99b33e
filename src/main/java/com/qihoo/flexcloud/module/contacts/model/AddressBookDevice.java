package com.qihoo.flexcloud.module.contacts.model;

/**
 * One backed-up address book version on the server (Contact.history entry).
 */
public class AddressBookDevice {
	public String version;
	public String deviceId;
	public String deviceName;
	public String createTime;
	public int contactCount;
	public int groupCount;

	/** The version number, which orders the history (newest first). */
	public long getRank() {
		// A null or non-numeric version ranks 0, below every positive version.
		try {
			return Long.parseLong(version);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
