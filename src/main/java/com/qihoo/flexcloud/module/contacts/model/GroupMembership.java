/*
 * A group membership row whose name and title fall back on each other, so either one alone
 * identifies the group for matching and for the X-GROUP vCard line.
 */
package com.qihoo.flexcloud.module.contacts.model;

import java.util.Objects;

/**
 * A group membership row; the vCard carries the group by name (X-GROUP), the device by title.
 */
public class GroupMembership extends DataItem {
	private String groupName;
	private String groupTitle;

	public String getGroupName() {
		return groupName != null ? groupName : groupTitle;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupTitle() {
		return groupTitle != null ? groupTitle : groupName;
	}

	public void setGroupTitle(String groupTitle) {
		this.groupTitle = groupTitle;
	}

	@Override
	Object key() {
		return getGroupName();
	}

	/**
	 * Unlike the shared DataItem rule, type and label are ignored here: two memberships are equal
	 * when their names, falling back to titles, are equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof GroupMembership && Objects.equals(getGroupName(), ((GroupMembership) o).getGroupName());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getGroupName());
	}

	public String toVCardString() {
		return line("X-GROUP", null, getGroupName());
	}
}
