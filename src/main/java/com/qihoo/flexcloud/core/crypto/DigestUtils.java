/*
 * Computes MD5 with MessageDigest and turns the 16-byte result into hex through HashUtils.toHex;
 * hash is only another name for digest. Strings are encoded as UTF-8 first, so the same text gives
 * the same digest on every device, whatever its default charset.
 */
package com.qihoo.flexcloud.core.crypto;

import com.qihoo.flexcloud.core.util.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex MD5 digests of strings (request signatures, device ids) and files.
 */
public class DigestUtils {

	public static String hash(String text) {
		return digest(text);
	}

	public static String digest(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return HashUtils.toHex(md.digest(text.getBytes("UTF-8")), new StringBuilder());
		} catch (Exception e) {
			// Any failure is wrapped in IllegalStateException, including a missing MD5 or UTF-8
			// and a null text, whose NullPointerException is caught here too.
			throw new IllegalStateException(e);
		}
	}

	public static String getFileMd5(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The file is read in 64 KB chunks, so memory use does not grow with file size. Only
			// the n bytes actually read in each pass are fed to the digest.
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
			return HashUtils.toHex(md.digest(), new StringBuilder());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} finally {
			// The stream is closed whether the digest succeeds or a read throws. IOExceptions from
			// reading still reach the caller.
			in.close();
		}
	}
}
