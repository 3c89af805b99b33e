package com.qihoo.flexcloud.module.contacts.model;

/**
 * A website row (data1 url, data2 type 1 homepage, 2 blog, 3 profile, 4 home, 5 work, 6 ftp, 7 other).
 */
public class Website extends DataItem {
	private static final String[] TYPE_NAMES = { null, "HOMEPAGE", "BLOG", "PROFILE", "HOME", "WORK", "FTP" };
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	Object key() {
		return url;
	}

	public String toVCardString() {
		// Codes past the table, 7 (other) included, get no TYPE; only 0 uses the custom label, and
		// no PREF is written.
		String typeName = type > 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : type == 0 ? customType(label) : null;
		return line("URL", types(typeName), url);
	}
}
