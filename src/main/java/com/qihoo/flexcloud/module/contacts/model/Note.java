/*
 * A note row; its text is the equality key and is written as one escaped NOTE line, with newlines
 * as backslash-n.
 */
package com.qihoo.flexcloud.module.contacts.model;

/**
 * A note row (data1 text).
 */
public class Note extends DataItem {
	private String note;

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Override
	Object key() {
		return note;
	}

	public String toVCardString() {
		return line("NOTE", null, note);
	}
}
