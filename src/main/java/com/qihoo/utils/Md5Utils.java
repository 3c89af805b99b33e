/*
 * Computes MD5 digests and renders them as hexadecimal text. The string overload hashes the UTF-8
 * bytes and returns lowercase hex. The file overload streams the file through the digest in
 * 1024-byte chunks and returns uppercase hex, so the same data gives results that differ in letter
 * case. Both hex helpers turn each byte into two characters from the shared tables.
 */
package com.qihoo.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    private static final char HEX_UPPER[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final char HEX_LOWER[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    //=== 系统MD5加密（失败时返回原字符串） ===
    public static String md5(String str) {
        // Null and empty input both return an empty string, not the digest of zero bytes.
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        // Starts as the input, so any failure below returns the original text unchanged instead of
        // a hash.
        String md5Str = str;
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");//此 MessageDigest 类为应用程序提供信息摘要算法的功能，如 MD5或 SHA 算法。
            instance.update(str.getBytes("UTF-8"));//添加要计算其摘要的字节数组。
            byte[] digest = instance.digest(); // 通过执行诸如填充之类的最终操作完成哈希计算。在调用此方法之后，摘要被重置。
            md5Str = toHexLower(digest);
        } catch (NoSuchAlgorithmException ignored) {
        } catch (UnsupportedEncodingException ignored) {
        } catch (Exception ignored) {
        }
        return md5Str;
    }

    //=== 系统MD5加密文件 ===
    public static String md5(File file) {
        InputStream in = null;
        // Stays null when the file cannot be opened or read, so callers get null rather than an
        // empty string.
        String md5Str = null;
        try {
            byte[] buffer = new byte[1024];
            in = new FileInputStream(file);
            MessageDigest instance = MessageDigest.getInstance("MD5");
            int len;
            // read returns -1 at end of file, which ends the loop, and only the bytes actually
            // read are fed to the digest.
            while ((len = in.read(buffer)) > 0) {
                instance.update(buffer, 0, len); // 使用指定的字节数组更新摘要
            }
            byte[] digest = instance.digest();
            md5Str = toHexUpper(digest);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 释放资源
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5Str;
    }

    private static String toHexUpper(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int offset = 0; offset < bytes.length; offset++) {
            // Masking with 0xf0 before shifting drops the sign extension. For example, byte 0xA7
            // (-89) gives high nibble 10 and low nibble 7, appended as "A7". Each byte yields
            // exactly two characters, so a 16-byte MD5 becomes 32.
            final int i = (bytes[offset] & 0xf0) >> 4;
            final int j = bytes[offset] & 0xf;
            builder.append(HEX_UPPER[i]);
            builder.append(HEX_UPPER[j]);
        }
        return builder.toString();
    }

    private static String toHexLower(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int offset = 0; offset < bytes.length; offset++) {
            final int i = (bytes[offset] & 0xf0) >> 4;
            final int j = bytes[offset] & 0xf;
            builder.append(HEX_LOWER[i]);
            builder.append(HEX_LOWER[j]);
        }
        return builder.toString();
    }
}
