package com.qihoo.flexcloud.core.contact.accessor;

/**
 * vCard转义反向的帮助类。 "\\n" 代表换行，其余被转义的字符代表其本身。
 */

public class VCardEscapeReader extends VCardEscapes {

	/**
	 * Never returns null, so every backslash pair is consumed; 'n' and 'N' both give a newline.
	 */
	public static String unescapeChar(char ch) {
		switch (ch) {
		case 'n':
		case 'N': {
			return "\n"; // unescape "\\n" to a newline
		}
		default: {
			return String.valueOf(ch);
		}
		}
	}
}
