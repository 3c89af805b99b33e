package com.qihoo.flexcloud.module.contacts.model;

/**
 * An event row (data1 date, data2 type 1 anniversary, 2 other, 3 birthday, 0 custom label).
 */
public class ContactEvent extends DataItem {
	private String date;

	public String getDate() {
		return date;
	}

	public String getStartDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	Object key() {
		return date;
	}

	public String toVCardString() {
		if (type == 3) {
			return line("BDAY", null, date);
		}
		if (type == 1) {
			return line("X-ANNIVERSARY", null, date);
		}
		// Type 2 (other) and unknown codes also become X-EVENT, with no TYPE; only type 0 adds its
		// label, so label "party" gives TYPE=X-PARTY.
		return line("X-EVENT", types(type == 0 ? customType(label) : null), date);
	}
}
