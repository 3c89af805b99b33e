/*
 * An organization row with company, title and department. The company and name accessors share one
 * field. getDisplayName builds a one-line label, and toVCardString writes ORG and TITLE lines.
 */
package com.qihoo.flexcloud.module.contacts.model;

import java.util.Objects;

/**
 * An organization row (data1 company, data4 title, data5 department); written as ORG and TITLE.
 */
public class Organization extends DataItem {
	private String company;
	private String title;
	private String department;

	public String getCompany() {
		return company;
	}

	public String getName() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setName(String name) {
		this.company = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	/** Company and title joined by a space, the one that is set alone otherwise. */
	public String getDisplayName() {
		StringBuilder sb = new StringBuilder();
		// Example: company Acme and title Engineer give "Acme Engineer"; a title alone gives
		// "Engineer"; with neither, the result is an empty string.
		if (company != null && company.length() > 0) {
			sb.append(company);
		}
		if (title != null && title.length() > 0) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(title);
		}
		return sb.toString();
	}

	@Override
	Object key() {
		// All three parts go into the key, so two rows match only when company, title and
		// department all match.
		return Objects.toString(company) + "|" + title + "|" + department;
	}

	public String toVCardString() {
		StringBuilder sb = new StringBuilder();
		// ORG is written when company or department is non-null, even if it is empty. A null
		// company becomes an empty first value, and the department is added as a second value only
		// when it is non-empty.
		if (company != null || department != null) {
			sb.append(department == null || department.length() == 0
					? line("ORG", types(primary == 1 ? "PREF" : null), company == null ? "" : company)
					: line("ORG", types(primary == 1 ? "PREF" : null), company == null ? "" : company, department));
		}
		// TITLE is a separate line and is skipped for a null or empty title.
		if (title != null && title.length() > 0) {
			sb.append(line("TITLE", null, title));
		}
		return sb.toString();
	}
}
