/*
 * Stand-in for the T9 search library's cn.infinity.t9.PinyinProvider (not served by any registry here):
 * gives the pinyin readings of a character (null or empty when it has none).
 */
package cn.infinity.t9;

public interface PinyinProvider {
    String[] getPinyins(char ch);
}
