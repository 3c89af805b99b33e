package com.qihoo.flexcloud.core.util;

import android.database.Cursor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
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

	/**
	 * Quoted-printable form of the UTF-8 bytes of a vCard value (for ENCODING=QUOTED-PRINTABLE):
	 * printable ascii other than '=' stays, every other byte becomes =XX.
	 */
	public static String encodeString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		for (byte b : bytes) {
			int c = b & 0xff;
			if (c >= 32 && c <= 126 && c != '=') {
				sb.append((char) c);
			} else {
				sb.append('=').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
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
