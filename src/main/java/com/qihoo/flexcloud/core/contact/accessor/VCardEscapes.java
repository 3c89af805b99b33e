package com.qihoo.flexcloud.core.contact.accessor;

/**
 * vCard 2.1 escapes: a backslash before '\\', ';', ':' or ',' stands for that character. Any
 * other backslash pair is not an escape, and the backslash stays in the value.
 */
public class VCardEscapes {

	/**
	 * Returns the character the escaped pair stands for, or null when "\" + ch is not an escape.
	 */
	public static String unescape(char ch) {
		// Returns a String rather than a char so that null can mark a pair that is not an escape.
		if (ch == '\\' || ch == ';' || ch == ':' || ch == ',') {
			return String.valueOf(ch);
		}
		return null;
	}
}
