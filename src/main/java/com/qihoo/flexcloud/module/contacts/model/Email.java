package com.qihoo.flexcloud.module.contacts.model;

/**
 * An email row (data1 address, data2 type 1 home, 2 work, 3 other, 4 mobile, 0 custom label).
 */
public class Email extends DataItem {
	private String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	Object key() {
		return address;
	}

	public String toVCardString() {
		// Type 3 (other) and unknown codes get no TYPE; type 4 is written as CELL.
		String typeName = type == 1 ? "HOME" : type == 2 ? "WORK" : type == 4 ? "CELL" : type == 0 ? customType(label) : null;
		return line("EMAIL", types(typeName, primary == 1 ? "PREF" : null), address);
	}
}
