package com.qihoo.flexcloud.core.contact.accessor;

/**
 * Reads the name order out of a contact's vCard type value (Contact.region). The two name-order
 * bits are 0 (given name first), 4 (European: middle, given, family) and 8 (family name first,
 * the order of Chinese and Japanese names).
 */
public class PhoneTypeResolver {
	private static final int NAME_ORDER_MASK = 0xC;
	private static final int NAME_ORDER_FAMILY_FIRST = 0x8;

	public static int getNameOrder(int vcardType) {
		// Keeps only bits 2 and 3: type 0x1C gives 0xC, which is none of 0, 4 or 8.
		return vcardType & NAME_ORDER_MASK;
	}

	/**
	 * True for the family-name-first types, whose phone numbers are formatted the Japanese way.
	 */
	public static boolean isJapanRegion(int vcardType) {
		// Types 0 and 4 and any 0xC value all give false.
		return getNameOrder(vcardType) == NAME_ORDER_FAMILY_FIRST;
	}
}
