/*
 * A relation row keyed by the related person's name and written as one X-RELATION line.
 */
package com.qihoo.flexcloud.module.contacts.model;

/**
 * A relation row (data1 name, data2 type 1 assistant ... 14 spouse, 0 custom label).
 */
public class Relation extends DataItem {
	private static final String[] TYPE_NAMES = { null, "ASSISTANT", "BROTHER", "CHILD", "DOMESTIC_PARTNER",
			"FATHER", "FRIEND", "MANAGER", "MOTHER", "PARENT", "PARTNER", "REFERRED_BY", "RELATIVE", "SISTER",
			"SPOUSE" };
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
		// Codes 1 to 14 index TYPE_NAMES, so 14 gives SPOUSE. Code 0 or any other code uses the
		// custom label, and a missing label writes no TYPE.
		String typeName = type > 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : customType(label);
		return line("X-RELATION", types(typeName), name);
	}
}
