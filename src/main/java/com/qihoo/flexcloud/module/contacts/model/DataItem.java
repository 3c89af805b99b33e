package com.qihoo.flexcloud.module.contacts.model;

import com.qihoo.flexcloud.core.util.DataUtils;

import java.util.Objects;

/**
 * Common part of one contact data row (a phone, an email ...): row id, type code, custom label and
 * primary flag, plus the vCard line writer the rows share.
 */
abstract class DataItem {
	protected long id;
	protected int type;
	protected String label;
	protected int primary;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns the raw flag, not a boolean; the toVCardString methods treat only 1 as primary.
	 */
	public int isPrimary() {
		return primary;
	}

	public int getIsPrimary() {
		return primary;
	}

	public void setPrimary(int primary) {
		this.primary = primary;
	}

	/** The value that tells two rows of one kind apart (number, address ...). */
	abstract Object key();

	@Override
	public boolean equals(Object o) {
		// Exact class match, so a Phone never equals an Email that has the same type, label and
		// key.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		DataItem other = (DataItem) o;
		return type == other.type && Objects.equals(label, other.label) && Objects.equals(key(), other.key());
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal rows hash alike.
		return Objects.hash(type, label, key());
	}

	/** The TYPE parameter for a custom label: "X-" + label. */
	static String customType(String label) {
		// A null or empty label gives null, which line() skips; "Gym" gives "X-GYM".
		return label == null || label.length() == 0 ? null : "X-" + label.toUpperCase();
	}

	/** vCard escaping of one value: backslash, semicolon and newline. */
	static String escape(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '\\' || ch == ';') {
				sb.append('\\').append(ch);
			} else if (ch == '\n') {
				sb.append("\\n");
			} else if (ch != '\r') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * One vCard 2.1 line: name, the non-null TYPE parameters, then the escaped values joined by ';'.
	 * A value that is not 7-bit is written quoted-printable, as Contact writes its name lines.
	 */
	static String line(String name, String[] types, String... values) {
		StringBuilder sb = new StringBuilder(name);
		if (types != null) {
			for (String t : types) {
				if (t != null) {
					sb.append(";TYPE=").append(t);
				}
			}
		}
		StringBuilder value = new StringBuilder();
		boolean ascii = true;
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				value.append(';');
			}
			value.append(escape(values[i]));
			// Checked on the raw value, with null counting as ""; escaping adds only ASCII, so the
			// answer is the same.
			ascii &= DataUtils.areAllAscii(new String[] { values[i] == null ? "" : values[i] });
		}
		// One non-ASCII value encodes the whole joined value; all-ASCII gives e.g.
		// TEL;TYPE=CELL:123 followed by CRLF.
		if (ascii) {
			sb.append(':').append(value);
		} else {
			sb.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:").append(DataUtils.encodeString(value.toString()));
		}
		return sb.append("\r\n").toString();
	}

	static String[] types(String... types) {
		return types;
	}
}
