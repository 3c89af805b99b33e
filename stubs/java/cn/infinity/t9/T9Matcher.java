/*
 * Stand-in for the T9 search library's cn.infinity.t9.T9Matcher (not served by any registry here).
 * matchPinyin matches a query of keypad digits (and Chinese characters) against a search key made by
 * T9Converter.toPinyin: starting at some character of the text, each following character is matched
 * by the character itself or by the keypad digits of a prefix of one of its readings, so "97" (z s),
 * "94264" (zhang) and "9426726" (zhang san) all find "张三". The match is the run of text characters
 * used. matchNumber finds the query in a phone number, across spaces and
 * dashes.
 */
package cn.infinity.t9;

import java.util.List;

public final class T9Matcher {

    private T9Matcher() {
    }

    public static T9MatchInfo matchPinyin(String pinyin, String filter) {
        if (pinyin == null || filter == null || filter.length() == 0) {
            return T9MatchInfo.noMatch();
        }
        List<String[]> entries = T9Converter.parse(pinyin);
        for (int start = 0; start < entries.size(); start++) {
            int end = matchFrom(entries, start, filter, 0);
            if (end > start) {
                return new T9MatchInfo(true, start, end - start);
            }
        }
        return T9MatchInfo.noMatch();
    }

    /** The index after the last entry used when filter[q..] matches from entry i on, or -1. */
    private static int matchFrom(List<String[]> entries, int i, String filter, int q) {
        if (q == filter.length()) {
            return i;
        }
        if (i == entries.size()) {
            return -1;
        }
        String[] entry = entries.get(i);
        char f = filter.charAt(q);
        if (Character.toLowerCase(entry[0].charAt(0)) == Character.toLowerCase(f)) {
            int end = matchFrom(entries, i + 1, filter, q + 1);
            if (end >= 0) {
                return end;
            }
        }
        for (int r = 1; r < entry.length; r++) {
            String reading = entry[r];
            for (int len = Math.min(reading.length(), filter.length() - q); len > 0; len--) {
                if (keysEqual(reading, filter, q, len)) {
                    int end = matchFrom(entries, i + 1, filter, q + len);
                    if (end >= 0) {
                        return end;
                    }
                }
            }
        }
        return -1;
    }

    private static boolean keysEqual(String reading, String filter, int q, int len) {
        for (int k = 0; k < len; k++) {
            if (T9Converter.toT9Char(reading.charAt(k)) != filter.charAt(q + k)) {
                return false;
            }
        }
        return true;
    }

    public static T9MatchInfo matchNumber(String number, String filter) {
        if (number == null || filter == null || filter.length() == 0) {
            return T9MatchInfo.noMatch();
        }
        for (int start = 0; start < number.length(); start++) {
            int j = start;
            int q = 0;
            while (q < filter.length() && j < number.length()) {
                char c = number.charAt(j);
                if (T9Converter.toT9Char(c) == filter.charAt(q)) {
                    q++;
                    j++;
                } else if (q > 0 && (c == ' ' || c == '-')) {
                    j++;
                } else {
                    break;
                }
            }
            if (q == filter.length()) {
                return new T9MatchInfo(true, start, j - start);
            }
        }
        return T9MatchInfo.noMatch();
    }
}
