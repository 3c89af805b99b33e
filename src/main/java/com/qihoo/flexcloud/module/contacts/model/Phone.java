/*
 * A phone row keyed by its number and written as a TEL line whose TYPE is looked up from the
 * Android type code.
 */
package com.qihoo.flexcloud.module.contacts.model;

/**
 * A phone number row (ContactsContract Phone: data1 number, data2 type, data3 label).
 */
public class Phone extends DataItem {
	private static final String[] TYPE_NAMES = { null, "HOME", "CELL", "WORK", "WORK,FAX", "HOME,FAX", "PAGER",
			"OTHER", "CALLBACK", "CAR", "COMPANY-MAIN", "ISDN", "PREF", "OTHER,FAX", "RADIO", null, "TTY-TDD",
			"WORK,CELL", "WORK,PAGER", "ASSISTANT" };
	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	Object key() {
		return number;
	}

	public String toVCardString() {
		// Codes 1 to 19 index TYPE_NAMES, and code 15 maps to null, so it gets no TYPE. Code 0 and
		// out-of-range codes use the custom label.
		String typeName = type > 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : customType(label);
		// Type 12 already maps to PREF, so the primary flag adds no second PREF.
		return line("TEL", types(typeName, primary == 1 && type != 12 ? "PREF" : null), number);
	}

	@Override
	public String toString() {
		return "Phone{" + type + "," + number + "}";
	}
}
