package com.qihoo.flexcloud.core.jsonSign;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON object of string values that keeps insertion order, so the signed text is the same on
 * client and server: {"a":"1","b":"2"} with JSON string escaping.
 */
public class SignJsonObject {
	private final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

	public SignJsonObject put(String key, String value) throws JSONException {
		if (key == null) {
			throw new JSONException("Null key.");
		}
		map.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			quote(entry.getKey(), sb);
			sb.append(':');
			if (entry.getValue() == null) {
				sb.append("null");
			} else {
				quote(entry.getValue(), sb);
			}
		}
		return sb.append('}').toString();
	}

	private static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
			case '\\':
			case '/':
				sb.append('\\').append(c);
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
