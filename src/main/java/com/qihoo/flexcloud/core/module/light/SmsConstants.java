/*
 * Constants for SMS and call-log handling: local table names, the SMS content URI, groups of alias
 * column names and a pattern for name-and-address text.
 */
package com.qihoo.flexcloud.core.module.light;

import android.net.Uri;

import java.util.regex.Pattern;

public interface SmsConstants {

    public static final String[] LOCAL_TABLES = new String[] { "local_calllog", "local_sm" };

    public static final Uri SMS_URI = Uri.parse("content://sms");

    public static final ColumnAlias GROUP_ID_KEYS = new ColumnAlias(new String[] { "gid", "group_id" });

    public static final ColumnAlias HIDDEN_KEYS = new ColumnAlias(new String[] { "hidden" });

    public static final ColumnAlias SIM_ID_KEYS = new ColumnAlias(new String[] { "simid" });

    public static final ColumnAlias SIM_KEYS = new ColumnAlias(new String[] { "sim_id" });

    /**
     * Matches text such as name <addr>. Group 1 is the name, either quoted or free of quotes and
     * angle brackets, and group 2 is the text inside the brackets.
     */
    public static final Pattern NAME_ADDR_PATTERN = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    /**
     * Nested in an interface, so it is implicitly static; the constructor sets names but leaves
     * label null.
     */
    public class ColumnAlias {

        public String label;
        public String[] names;

        public ColumnAlias(final String[] array) {
            this.names = array;
        }
    }
}
