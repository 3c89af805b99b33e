package com.qihoo.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Encodes a form body "k1=v1&k2=v2": each name and value is URL-encoded (UTF-8), the "&" and "="
     * that join them stay.
     */
    public static String encode(String body) {
        if (isEmpty(body)) {
            return body;
        }
        StringBuilder sb = new StringBuilder(body.length() + 16);
        try {
            for (String pair : body.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    sb.append(URLEncoder.encode(pair, "UTF-8"));
                } else {
                    sb.append(URLEncoder.encode(pair.substring(0, eq), "UTF-8")).append('=')
                            .append(URLEncoder.encode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            return body;
        }
        return sb.toString();
    }
}
