package com.qihoo.flexcloud.core.util;

import android.database.Cursor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Emptiness checks, cursor and string helpers, and the gzip body encoding of uploads.
 */
public class DataUtils {

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isEmpty(Collection<?> items) {
		return items == null || items.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Object[] items) {
		return items == null || items.length == 0;
	}

	/** Empty, blank or the text "null". */
	public static boolean isEmptyOrNull(String text) {
		return text == null || text.trim().length() == 0 || "null".equalsIgnoreCase(text);
	}

	public static boolean moveToNextSafely(Cursor cursor) {
		try {
			return cursor != null && cursor.moveToNext();
		} catch (Exception e) {
			return false;
		}
	}

	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			try {
				cursor.close();
			} catch (Exception ignored) {
			}
		}
	}

	public static int toInt(String text) {
		return toInt(text, 0);
	}

	public static int toInt(String text, int fallback) {
		if (text == null) {
			return fallback;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** True when every non-null string is 7-bit ascii. */
	public static boolean areAllAscii(String[] values) {
		if (values == null) {
			return true;
		}
		for (String value : values) {
			if (value == null) {
				continue;
			}
			for (int i = 0; i < value.length(); i++) {
				if (value.charAt(i) > 0x7f) {
					return false;
				}
			}
		}
		return true;
	}

	/** Escapes a vCard property value: backslash, semicolon, comma and line breaks. */
	public static String encodeString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
			case ';':
			case ',':
				sb.append('\\').append(c);
				break;
			case '\r':
				if (i + 1 < value.length() && value.charAt(i + 1) == '\n') {
					i++;
				}
				sb.append("\\n");
				break;
			case '\n':
				sb.append("\\n");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Contacts are merged through raw-contact aggregation exceptions (API 5+, always here). */
	public static boolean shouldUseAggregation() {
		return true;
	}

	/** The "GzBody" form of upload bodies: gzip of the UTF-8 text, Base64 without line breaks. */
	public static String compress(String text) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bytes);
			gzip.write(text.getBytes("UTF-8"));
			gzip.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			throw new ManagedRuntimeException("compress failed", e);
		}
	}
}
