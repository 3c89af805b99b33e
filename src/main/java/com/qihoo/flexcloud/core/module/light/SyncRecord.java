/*
 * Holds one row for the light tables: the date, the text to hash, the help text and an optional
 * rid, which the three-argument constructor leaves null.
 */
package com.qihoo.flexcloud.core.module.light;

public class SyncRecord {

    long dateMillis;
    String md5Source;
    String helpText;
	String rid;

    public SyncRecord(String help, long date, String md5) {
        dateMillis = date;
        md5Source = md5;
        helpText = help;
    }

	public SyncRecord(String help, long date, String md5, String rid) {
        dateMillis = date;
        md5Source = md5;
        helpText = help;
		this.rid = rid;
    }
}
