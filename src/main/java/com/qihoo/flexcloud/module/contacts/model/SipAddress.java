package com.qihoo.flexcloud.module.contacts.model;

/**
 * A SIP address row (data1 address, data2 type 1 home, 2 work, 3 other, 0 custom).
 */
public class SipAddress extends DataItem {
	private String address;

	public String getAddress() {
		return address;
	}

	public String getSipAddress() {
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
		// Type 3 (other) and unknown codes get no TYPE; PREF is added only when primary is 1.
		String typeName = type == 1 ? "HOME" : type == 2 ? "WORK" : type == 0 ? customType(label) : null;
		return line("X-SIP", types(typeName, primary == 1 ? "PREF" : null), address);
	}
}
