/*
 * An instant-messaging row written as one vCard line: a numeric protocol code picks a named
 * property, and any other protocol goes out as X-SNS with the custom protocol as its first type.
 */
package com.qihoo.flexcloud.module.contacts.model;

/**
 * An instant messaging row (data1 handle, data2 type, data5 protocol code, data6 custom protocol).
 */
public class InstantMessage extends DataItem {
	/** vCard property per protocol code 0..7, as Contact reads them. */
	private static final String[] PROTOCOL_NAMES = { "X-AIM", "X-MSN", "X-YAHOO", "X-SKYPE-USERNAME", "X-QQ",
			"X-GOOGLE-TALK", "X-ICQ", "X-JABBER" };
	private String handle;
	private String protocol;
	private String customProtocol;
	private String customLabel;

	public String getHandle() {
		return handle;
	}

	public String getData() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getCustomProtocol() {
		return customProtocol;
	}

	public void setCustomProtocol(String customProtocol) {
		this.customProtocol = customProtocol;
	}

	/**
	 * Falls back on the inherited label when no custom label was set; toVCardString reads it for
	 * type 0.
	 */
	public String getCustomLabel() {
		return customLabel != null ? customLabel : label;
	}

	public void setCustomLabel(String customLabel) {
		this.customLabel = customLabel;
	}

	@Override
	Object key() {
		// The key joins protocol, custom protocol and handle, so the same handle under two
		// protocols counts as two rows.
		return protocol + ":" + customProtocol + ":" + handle;
	}

	public String toVCardString() {
		String typeName = type == 1 ? "HOME" : type == 2 ? "WORK" : type == 0 ? customType(getCustomLabel()) : null;
		// Stays -1 when protocol is null or not a number, since Integer.parseInt throws
		// NumberFormatException for both.
		int code = -1;
		try {
			code = Integer.parseInt(protocol);
		} catch (NumberFormatException e) {
			// custom protocol
		}
		// Example: protocol "4" gives X-QQ, while "9" or "-1" falls through to X-SNS.
		if (code >= 0 && code < PROTOCOL_NAMES.length) {
			return line(PROTOCOL_NAMES[code], types(typeName, primary == 1 ? "PREF" : null), handle);
		}
		// Null entries, such as a missing custom protocol or no PREF, are dropped by line, so no
		// empty TYPE is written.
		return line("X-SNS", types(customProtocol == null ? null : customProtocol.toUpperCase(), typeName,
				primary == 1 ? "PREF" : null), handle);
	}
}
