/*
 * Reads the device call log and turns each row whose key is in a given filter set into a JSON
 * object string, returning the set of those strings. buildCallLogJson first checks whether the
 * provider has a SIM-id column and picks its projection from that. It fills a missing cached name
 * from a contact map keyed by normalized number. queryCallLog returns a plainer cursor, ordered by
 * id, which the caller must iterate and close.
 */
package com.qihoo.flexcloud.core.module.calllog;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.module.light.ContactDbHelper;
import com.qihoo.flexcloud.core.module.light.SmsConstants;
import com.qihoo.flexcloud.core.util.MiscUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CallLogHelper {

    /**
     * 获取通话记录
     */
    public static Set<String> buildCallLogJson(Context context, HashSet<String> filterSet) {
        Set<String> recordSet = new HashSet<String>();

        Cursor cursor = null;
        try {
            // The "simid" column is requested only when the provider reports it, so the projection
            // never names a column the provider lacks.
            boolean isSupportSimId = ContactDbHelper.queryColumns(CallLog.Calls.CONTENT_URI,
                    context.getContentResolver(), SmsConstants.SIM_ID_KEYS);
            if (isSupportSimId) {
                cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                                CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                                "simid" },
                        null, null, null);
            } else {
                cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE},
                        null, null, null);
            }
            // Contacts are loaded once before the loop and looked up per row only when the log's
            // cached name is empty.
            HashMap<String, String> contacts = ContactDbHelper.loadContacts(context);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
                String original_number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                String number = ContactDbHelper.normalizePhone(original_number);
                String type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));

                // The key joins the raw date string, normalized number and type with no separator,
                // e.g. date "1000", number "5551234", type "1" give "100055512341"; keys in
                // filterSet must be built the same way or no row matches.
                String recordKey = date + number + type;
                if (filterSet.contains(recordKey)) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("{");
                    // Quotes and backslashes in numbers and names are escaped so the record stays
                    // valid JSON.
                    sb.append("\"phone_real\":" + "\"" + escapeJson(ContactDbHelper.nullToEmpty(original_number)) + "\"" + ",");
                    sb.append("\"phone\":" + "\"" + escapeJson(number) + "\"" + ",");
                    // Date and duration are written without escaping, unlike number and name.
                    sb.append("\"date\":" + "\"" + ContactDbHelper.nullToEmpty(date) + "\"" + ",");
                    sb.append("\"duration\":" + "\""
                            + ContactDbHelper.nullToEmpty(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)))
                            + "\"" + ",");

                    String name = ContactDbHelper.nullToEmpty(
                            cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)));
                    if (TextUtils.isEmpty(name)) {
                        // The contact map is keyed by the normalized number, not the raw one.
                        name = ContactDbHelper.nullToEmpty(contacts.get(number));
                    }
                    sb.append("\"name\":" + "\"" + escapeJson(name) + "\"" + ",");

                    // The simid field is added only when the column exists and the row's value is
                    // non-null; otherwise the object simply lacks that key and a log line is
                    // written.
                    if (isSupportSimId) {
                        int simidColumnIndex = cursor.getColumnIndex("simid");
                        if (cursor.isNull(simidColumnIndex)) {
                            AppLog.logLightLog("calllog no simid");
                        } else {
                            sb.append("\"simid\":" + "\"" + ContactDbHelper.nullToEmpty(cursor.getString(simidColumnIndex))
                                    + "\"" + ",");
                        }
                    } else {
                        AppLog.logLightLog("calllog no support simid");
                    }

                    // Type is written last with no trailing comma, so every earlier field can end
                    // with a comma and the object closes correctly whether or not simid was added.
                    sb.append("\"type\":" + "\"" + ContactDbHelper.nullToEmpty(type) + "\"");
                    sb.append("}");

                    // Because results go into a Set, two rows producing identical JSON collapse
                    // into one string.
                    recordSet.add(sb.toString());
                }
            }
        } finally {
            // The cursor is closed even if the loop throws.
            MiscUtils.closeQuietly(cursor);
        }
        return recordSet;
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled
     * again, e.g. a"b becomes a\"b; null passes through as null.
     */
    private static String escapeJson(String s) {
        return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static Cursor queryCallLog(Context context, Uri uri) {
        // This projection leaves out the cached name and simid; rows come back in ascending _ID
        // order.
        return context.getContentResolver().query(uri, new String[] {
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE
        }, null, null, CallLog.Calls._ID + " ASC");
    }

}
