/*
 * Holds one phone row for T9 search: the name, the cleaned number, the pinyin key, and the match
 * results attached during filtering.
 */
package com.qihoo.gallery.t9search;

import cn.infinity.t9.T9MatchInfo;

public class Contact {

    public String name;
    public String number;
    public String pinyin;
    public T9MatchInfo nameMatch;
    public T9MatchInfo numberMatch;

    public Contact(String name, String number, String pinyin) {
        this.name = name;
        this.number = number;
        this.pinyin = pinyin;
    }

    /**
     * Copies name, number and pinyin but leaves the match fields null. Filtering can then annotate
     * the copies while the loaded list stays untouched.
     */
    public Contact(Contact other) {
        this(other.name, other.number, other.pinyin);
    }


}
