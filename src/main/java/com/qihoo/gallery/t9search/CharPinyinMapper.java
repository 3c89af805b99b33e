/*
 * Supplies the T9 library with pinyin for a character as a one-element array holding PinyinTable's
 * single reading.
 */
package com.qihoo.gallery.t9search;

import cn.infinity.t9.PinyinProvider;
import cn.infinity.t9.pinyin.PinyinTable;

final class CharPinyinMapper implements PinyinProvider {

    @Override
    public String[] getPinyins(char ch) {
        return new String[]{PinyinTable.getPinyin(ch)};
    }
}
