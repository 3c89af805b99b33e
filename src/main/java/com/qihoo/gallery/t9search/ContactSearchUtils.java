/*
 * Matches contacts against typed T9 input and renders the matches. filterContacts normalises the
 * query and tests each contact's precomputed pinyin and number. It copies every hit along with its
 * match info and sorts the copies with MatchComparator. highlightMatches then turns a chain of
 * match records into coloured spans for display. toPinyin builds each contact's pinyin key once,
 * when contacts load.
 */
package com.qihoo.gallery.t9search;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import cn.infinity.t9.PinyinProvider;
import cn.infinity.t9.T9Converter;
import cn.infinity.t9.T9MatchInfo;
import cn.infinity.t9.T9Matcher;
import cn.infinity.t9.pinyin.PinyinTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ContactSearchUtils {

    private static final PinyinProvider PINYIN_TABLE = new CharPinyinMapper();
    private static final Comparator<Contact> NAME_COMPARATOR = new MatchComparator();

    public static String toPinyin(String str) {
        return T9Converter.toPinyin(str, PINYIN_TABLE);
    }

    /**
     * Returns a new list and does not change the input list or its contacts. A null or empty
     * origin gives an empty list.
     */
    public static List<Contact> filterContacts(List<Contact> origin, String filter) {
        List<Contact> filtered = new ArrayList<Contact>();
        StringBuffer sb = new StringBuffer();
        // Normalises the query one character at a time. Characters with a pinyin entry, and
        // characters already accepted as T9, are kept. Every other character is converted with
        // toT9Char, so mixed input can be matched against both pinyin and numbers.
        for (char ch : filter.toCharArray()) {
            if (PinyinTable.hasPinyin(ch)) {
                sb.append(ch);
            } else if (!T9Converter.isT9Char(ch)) {
                sb.append(T9Converter.toT9Char(ch));
            } else {
                sb.append(ch);
            }
        }
        String f = sb.toString();
        if (origin != null && origin.size() > 0) {
            for (Contact origin_item : origin) {
                T9MatchInfo nameMatch = T9Matcher.matchPinyin(origin_item.pinyin, f);
                T9MatchInfo numberMatch = T9Matcher.matchNumber(origin_item.number, f);
                // && binds tighter than ||, so the last test reads "name is non-null and contains
                // the normalised query". This lets plain substring hits through even when neither
                // T9 matcher matched.
                if (nameMatch.isMatched() || numberMatch.isMatched() || origin_item.name != null && origin_item.name.contains(f)) {
                    Contact item = new Contact(origin_item);
                    item.nameMatch = nameMatch;
                    item.numberMatch = numberMatch;
                    filtered.add(item);
                }
            }
            // The comparator reads nameMatch and numberMatch, so both must be set on every copy
            // before sorting.
            Collections.sort(filtered, NAME_COMPARATOR);
        }
        return filtered;
    }

    /**
     * Clears and refills the caller's builder, so one builder can be reused across rows. Null or
     * empty text yields an empty builder. Each node in the info chain adds a span only when it is
     * marked matched and its range from start to start+length fits inside the text. For example,
     * start 1 with length 2 on "abcd" colours "bc".
     */
    public static SpannableStringBuilder highlightMatches(SpannableStringBuilder builder, T9MatchInfo info, String text, int color) {
        builder.clear();
        if (!TextUtils.isEmpty(text)) {
            builder.append(text);
            int size = text.length();
            while (info != null) {
                int start = info.getStart();
                int end = start + info.getLength();
                if (info.isMatched() && start < size && end <= size) {
                    builder.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                info = info.getNext();
            }
        }
        return builder;
    }
}
