/*
 * A nickname row; its name is both the equality key and the single NICKNAME vCard value.
 */
package com.qihoo.flexcloud.module.contacts.model;

/**
 * A nickname row (data1 name).
 */
public class Nickname extends DataItem {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	Object key() {
		return name;
	}

	public String toVCardString() {
		return line("NICKNAME", null, name);
	}
}
