/*
 * Static helpers that turn parsed vCard parameters and values into contact data. resolveType
 * reduces a list of TYPE tokens to one numeric type or a custom label, using typeMap and fax,
 * mobile and pager flags, and passes the number through ContactAccessor's instance. orderNameParts
 * and formatName arrange and join name parts by the order code that PhoneTypeResolver gives for a
 * culture. splitValues cuts a ';'-separated value into fields and undoes backslash escapes. The
 * map is filled once at class load and is only read afterwards.
 */
package com.qihoo.flexcloud.core.contact.accessor;

import android.text.TextUtils;

import com.qihoo.flexcloud.core.util.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 处理联系人VCard过程中产生的各种帮助方法和类。
 */
public class VCardUtils {
    /**
     * Maps upper-case type tokens to numeric type codes. The lookup in resolveType is
     * case-insensitive only because tokens are upper-cased first.
     */
    private static final Map<String, Integer> typeMap;

    /**
     * 从字符串到联系人属性类型的映射表。
     */
    static {
        typeMap = new HashMap<String, Integer>();
        typeMap.put("CAR", 9);
        typeMap.put("PAGER", 6);
        typeMap.put("ISDN", 11);
        typeMap.put("HOME", 1);
        typeMap.put("WORK", 3);
        typeMap.put("CELL", 2);
        typeMap.put("OTHER", 7);
        typeMap.put("CALLBACK", 8);
        typeMap.put("COMPANY-MAIN", 10);
        typeMap.put("RADIO", 14);
        typeMap.put("TTY-TDD", 16);
        typeMap.put("ASSISTANT", 19);
    }

    /**
     * 根据类型获得联系人属性类型。
     * 
     * @param types
     *            类型列表字符串。
     * @param value
     *            用于判断邮件地址类型的字符串。
     * @return 对应的属性类型。
     */
    public static Object resolveType(Collection<String> types, String value) {
        // -1 means no type chosen yet and 0 means a custom label is held in label. For example,
        // ["WORK","FAX"] sets type to 3, and the fax step below then changes it to 4.
        int type = -1;
        String label = null;
        boolean isPrimary = false;
        boolean isFax = false;
        boolean isMobile = false;
        boolean isPager = false;
        if (value == null) {
            value = "";
        }
        
        if (types != null) {
            for (String typeStr : types) {
                if (typeStr != null) {
                    // Tokens are upper-cased with the default locale so that lower-case tokens
                    // match the map keys.
                    String name = typeStr.toUpperCase(Locale.getDefault());
                    if (name.equals("PREF")) {
                        isPrimary = true;
                    } else if (name.equals("FAX")) {
                        isFax = true;
                    } else {
                        if (name.equals("CELL"))
                            isMobile = true;
                        if (name.equals("PAGER"))
                            isPager = true;
                        // An "X-" prefix is dropped only while no type is chosen. "X-FOO" becomes
                        // the custom label "FOO", but after "HOME" it is looked up unchanged and
                        // ignored.
                        if (name.startsWith("X-") && type < 0) {
                            name = name.substring(2);
                        }
                        if (name.length() != 0) {
                            Integer cat = typeMap.get(name);
                            if (cat != null) {
                                int newType = (cat).intValue();
                                int index = value.indexOf("@");
                                // Because && binds tighter than ||, a mapped code replaces the
                                // current one when none is chosen, when a custom label is held, or
                                // when it is the pager code 6 and the value has "@" neither first
                                // nor last. For example, ["HOME","PAGER"] with "a@b" ends as 6.
                                if (newType == 6
                                        && (index > 0 && index < value.length() - 1)
                                        || type < 0 || type == 0) {
                                    type = newType;
                                }
                            } else {
                                if (type < 0) {
                                    type = 0;
                                    label = name;
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no mapped or custom token, PREF alone gives 12 and everything else, including null
        // types, gives 1.
        if (type < 0) {
            if (isPrimary) {
                type = 12;
            } else {
                type = 1;
            }
        }
        // FAX turns 1 into 5, 3 into 4 and 7 into 13. Without FAX, CELL or PAGER next to WORK
        // turns 3 into 17 or 18: ["WORK","CELL"] keeps 3 from WORK and then becomes 17.
        if (isFax) {
            if (type == 1) {
                type = 5;
            } else if (type == 3) {
                type = 4;
            } else if (type == 7) {
                type = 13;
            }
        } else if (isMobile && type == 3) {
            type = 17;
        } else if (isPager && type == 3) {
            type = 18;
        }
        
        ContactAccessor accessor = ContactAccessor.getInstance();
        type = accessor.identity(type);
        // If identity yields 0, the custom label is returned as a String; it is null when no
        // unmapped token was seen. Any other value is returned boxed.
        if (type == 0)
            return label;
        return Integer.valueOf(type);
    }

    public static Object resolveRelation(Collection<String> types, String value) {
        // Each recognised token overwrites rel, so the last match wins. Matching is
        // case-sensitive, and a null element throws NullPointerException at equals.
        int rel = -1;
        if (types != null) {
            for (String name : types) {
                if (name.equals("ASSISTANT")) {
                    rel = 1;
                } else if (name.equals("BROTHER")) {
                    rel = 2;
                } else if (name.equals("CHILD")) {
                    rel = 3;
                } else if (name.equals("DOMESTIC_PARTNER")) {
                    rel = 4;
                } else if (name.equals("FATHER")) {
                    rel = 5;
                } else if (name.equals("FRIEND")) {
                    rel = 6;
                } else if (name.equals("MANAGER")) {
                    rel = 7;
                } else if (name.equals("MOTHER")) {
                    rel = 8;
                } else if (name.equals("PARENT")) {
                    rel = 9;
                } else if (name.equals("PARTNER")) {
                    rel = 10;
                } else if (name.equals("REFERRED_BY")) {
                    rel = 11;
                } else if (name.equals("RELATIVE")) {
                    rel = 12;
                } else if (name.equals("SISTER")) {
                    rel = 13;
                } else if (name.equals("SPOUSE")) {
                    rel = 14;
                } else if (name.startsWith("X-") && rel < 0) {
                    name.substring(2);
                }
            }
        }
        // Callers get either an Integer code or an empty String, so the result must be
        // type-checked.
        if (rel == -1) {
            return "";
        }
        return Integer.valueOf(rel);
    }

    /**
     * 根据联系人文化设置，java数据，得到排序后文化规则的串。
     * 
     * @param cultureId
     *            联系人文化设置。
     * @param family
     *            姓。
     * @param middle
     *            中间名。
     * @param given
     *            名。
     * @see PhoneTypeResolver
     */
    public static String[] orderNameParts(int cultureId, String family,
            String middle, String given) {
        String[] ordered = new String[3];
        // Order code 4 gives middle, given, family. Code 8 puts family first unless both family
        // and given pass isBlankArray. Any other code gives given, middle, family.
        switch (PhoneTypeResolver.getNameOrder(cultureId)) {
        case 4:
            ordered[0] = middle;
            ordered[1] = given;
            ordered[2] = family;
            break;

        case 8:
            // With code 8, "Smith" and "John" are both printable ASCII, so the Western order is
            // kept. A family name with a non-ASCII character such as a CJK one switches to family
            // first.
            if (isBlankArray(family) && isBlankArray(given)) {
                ordered[0] = given;
                ordered[1] = middle;
                ordered[2] = family;
            } else {
                ordered[0] = family;
                ordered[1] = middle;
                ordered[2] = given;
            }
            break;

        default:
            ordered[0] = given;
            ordered[1] = middle;
            ordered[2] = family;
            break;
        }
        return ordered;
    }

    /**
     * 按照联系人文化规则合成联系人。
     * 
     * @param cultureId
     *            联系人文化设置。
     * @param family
     *            姓。
     * @param middle
     *            中间名。
     * @param given
     *            名。
     * @param prefix
     *            联系人前缀。
     * @param suffix
     *            联系人后缀。
     * @return 联系人名字符串。
     * @see PhoneTypeResolver
     */
    public static String formatName(int cultureId, String family, String middle,
            String given, String prefix, String suffix) {
        String[] ordered = orderNameParts(cultureId, family, middle, given);
        StringBuilder sb = new StringBuilder();
        // notspace stays true until something has been appended, so no leading space is added. A
        // prefix clears it, so the first name part after a prefix gets a space.
        boolean notspace = true;
        if (!DataUtils.isEmptyOrNull(prefix)) {
            notspace = false;
            sb.append(prefix);
        }
        // Order code 8 joins parts with no spaces. With the default order, prefix "Dr", given
        // "Ann" and family "Lee" give "Dr Ann Lee"; with code 8, family and given "王" and "小明"
        // give "王小明".
        int cat = PhoneTypeResolver.getNameOrder(cultureId);
        for (String name : ordered) {
            if (!DataUtils.isEmptyOrNull(name)) {
                if (notspace) {
                    notspace = false;
                } else if (cat != 8) {
                    sb.append(' ');
                }
                sb.append(name);
            }
        }
        if (!DataUtils.isEmptyOrNull(suffix)) {
            // The suffix gets a space only when something precedes it and the order code is not 8.
            // A suffix alone is returned as it is.
            if (!notspace) {
                if (cat != 8) {
                    sb.append(' ');
                }
            }
            sb.append(suffix);
        }
        return sb.toString();
    }

    /**
     * 逐项分析字符串。
     * 
     * @param value
     *            要分析的字符串
     * @param convert
     *            是否需要做转义反向。
     * @see VCardEscapeReader
     */
    public static List<String> splitValues(String value, boolean convert) {
        List<String> values = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            // A trailing lone backslash fails this check and is kept as a literal character.
            if (ch == '\\' && i < len - 1) {
                char nc = value.charAt(i + 1);
                String str = null;
                if (convert) {
                    str = VCardEscapeReader.unescapeChar(nc);
                } else {
                    // When this lookup returns null, the backslash is kept and the next character
                    // is handled on the next pass, so an escaped ';' can still split. With
                    // convert, unescapeChar never returns null.
                    str = VCardEscapes.unescape(nc);
                }
                if (str != null) {
                    builder.append(str);
                    i++;
                } else {
                    builder.append(ch);
                }
            } else if (ch == ';') {
                // Unescaped ';' ends a field. With convert, "a\;b;c" yields ["a;b","c"].
                values.add(builder.toString());
                builder = new StringBuilder();
            } else {
                builder.append(ch);
            }
        }
        // The last field is always added, so "a;" gives ["a",""] and "" gives [""]. A null value
        // throws at length().
        values.add(builder.toString());
        return values;
    }

    /**
     * 帮助函数，判断数组里字符串是否全是空字符串或可打印的ASCII字符串。
     */
    public static boolean isBlankArray(String... strings) {
        // A null array counts as blank. A single null string becomes a one-element list, which
        // isBlankList also treats as blank.
        return strings == null ? true : isBlankList(Arrays.asList(strings));
    }

    /**
     * 帮助函数，判断列表里字符串是否全是空字符串或可打印的ASCII字符串。
     */
    public static boolean isBlankList(Collection<String> values) {
        if (values != null) {
            for (String value : values) {
                // Null or empty strings are skipped. The first non-empty string containing a
                // character outside the printable set makes the result false. A null or empty
                // collection gives true.
                if (!TextUtils.isEmpty(value) && !isPrintableText(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断字符是否是可打印的ASCII字符或回车、换行。
     */
	public static boolean isPrintableChar(char ch) {
        // Accepts 0x20 through 0x7E plus CR and LF. Tab and any non-ASCII character, such as '中',
        // are rejected.
        return (' ' <= ch && ch <= '~') || ch == '\r' || ch == '\n';
    }

    /**
     * 判断字符串是否可用字符串。
     */
    public static boolean isPrintableText(final CharSequence value) {
        // An empty sequence has no characters to reject, so it returns true.
        final int length = value.length();
        for (int i = 0; i < length; i++) {
            final char ch = value.charAt(i);
            if (!isPrintableChar(ch)) {
                return false;
            }
        }
        return true;
    }
}
