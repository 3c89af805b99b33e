/*
 * Stand-in for the T9 search library's cn.infinity.t9.T9Converter (not served by any registry here).
 * toPinyin makes a text's search key: for each of its characters, the character followed by its
 * readings (from the PinyinProvider; a letter or digit without one reads as itself, lower case),
 * separated by '/' and ended by '|', e.g. "张三" -> "张zhang|三san|". T9Matcher.matchPinyin reads it.
 */
package cn.infinity.t9;

import java.util.ArrayList;
import java.util.List;

public final class T9Converter {
    static final char END = '|';
    static final char ALT = '/';
    private static final String KEYS = "22233344455566677778889999";

    private T9Converter() {
    }

    public static String toPinyin(String str, PinyinProvider provider) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            sb.append(ch);
            String[] readings = provider != null ? provider.getPinyins(ch) : null;
            boolean first = true;
            if (readings != null) {
                for (String reading : readings) {
                    if (reading != null && reading.length() > 0) {
                        if (!first) {
                            sb.append(ALT);
                        }
                        sb.append(reading.toLowerCase());
                        first = false;
                    }
                }
            }
            if (first && Character.isLetterOrDigit(ch) && ch < 0x80) {
                sb.append(Character.toLowerCase(ch));
            }
            sb.append(END);
        }
        return sb.toString();
    }

    /** Keys of a phone keypad: digits, '*' and '#'. */
    public static boolean isT9Char(char ch) {
        return (ch >= '0' && ch <= '9') || ch == '*' || ch == '#';
    }

    /** The keypad digit of a Latin letter; any other character is returned as it is. */
    public static char toT9Char(char ch) {
        char lower = Character.toLowerCase(ch);
        if (lower >= 'a' && lower <= 'z') {
            return KEYS.charAt(lower - 'a');
        }
        return ch;
    }

    /** The search key cut back into its characters: each entry is the character, then its readings. */
    static List<String[]> parse(String key) {
        List<String[]> entries = new ArrayList<String[]>();
        int i = 0;
        while (i < key.length()) {
            int end = key.indexOf(END, i + 1);
            if (end < 0) {
                end = key.length();
            }
            String readings = key.substring(i + 1, end);
            String[] alts = readings.length() > 0 ? readings.split(String.valueOf(ALT)) : new String[0];
            String[] entry = new String[alts.length + 1];
            entry[0] = String.valueOf(key.charAt(i));
            System.arraycopy(alts, 0, entry, 1, alts.length);
            entries.add(entry);
            i = end + 1;
        }
        return entries;
    }
}
