package com.qihoo.flexcloud.core.util;

import java.security.MessageDigest;

public class HashUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex digest of data[offset, offset+length); the digest and the builder are reset
	 * and reused.
	 */
	public static String computeHash(byte[] data, int offset, int length, StringBuilder out, MessageDigest md) {
		md.reset();
		md.update(data, offset, length);
		return toHex(md.digest(), out);
	}

	public static String toHex(byte[] bytes, StringBuilder out) {
		out.setLength(0);
		for (byte b : bytes) {
			out.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return out.toString();
	}
}
