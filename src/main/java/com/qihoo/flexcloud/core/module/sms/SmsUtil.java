/*
 * Static helpers for the SMS module. They turn an SmsRecord into ContentValues for insert, get or
 * create a conversation thread id through the mms-sms threadID provider, and query device messages
 * and serialise them to JSON. They also close cursors and broadcast that a restore finished.
 * getThreadId wraps one phone in a set; getThreadIdForRecipients appends each recipient as a query
 * parameter, reducing name-plus-email forms to the bare address first.
 */
package com.qihoo.flexcloud.core.module.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.module.light.ContactDbHelper;
import com.qihoo.flexcloud.core.module.light.SmsConstants;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.sms.SmsRecord;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsUtil implements SmsConstants {
    /**
     * read is always set to true whatever the record says. subject and service_center are added
     * only when non-empty, and sim_id only when non-empty and the caller found that column.
     */
    protected static ContentValues buildValues(Context context,
                                               SmsRecord record, boolean hasGroupId, boolean hasHidden, boolean hasSimId) {
        ContentValues values = new ContentValues();

        values.put("thread_id", record.threadId);
        values.put("address", ContactDbHelper.normalizePhone(record.address));
        values.put("person", record.person);
        values.put("read", true);
        values.put("date", record.date);
        values.put("protocol", record.protocol);
        if (!TextUtils.isEmpty(record.subject))
            values.put("subject", record.subject);

        values.put("status", record.status);
        values.put("type", record.type);
        values.put("locked", record.locked);
        if (hasSimId && !TextUtils.isEmpty(record.simid)) {
            values.put("sim_id", record.simid);
            AppLog.logLightLog("smsid:" + record.simid);
        } else {
            AppLog.logLightLog("sms no simid");
        }

        values.put("body", record.body);

        if (!TextUtils.isEmpty(record.serviceCenter)) {
            values.put("service_center", record.serviceCenter);
        }
        // group id is written whenever the column exists, even if null. hidden is written only
        // when the group id parses to a number above 0 and the hidden column exists. A non-numeric
        // group id makes Integer.parseInt throw out of this method.
        if (hasGroupId) {
            values.put(GROUP_ID_KEYS.label, record.groupId);
            if (!TextUtils.isEmpty(record.groupId)) {
                if (Integer.parseInt(record.groupId) > 0) {
                    if (hasHidden) {
                        values.put(HIDDEN_KEYS.label, record.hidden);
                    }
                }
            }
        }
        return values;
    }

    protected static void closeQuietly(Cursor cursor) {
        try {
            // Skips null or already closed cursors and swallows any exception from close.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Exception ignores) {
        }
    }

    protected static void sendRecoverComplete(Context context) {
        if (context != null) {

            // Only one manufacturer value sends the broadcast; other devices get nothing, and a
            // null context is only logged.
            if ("QiKU".equals(Build.MANUFACTURER)) {
                Intent intent = new Intent("com.yulong.android.backup.SMSMMS_recovercomplete");
                intent.putExtra("application", "sms");
                context.sendBroadcast(intent);
            }

        } else {
            AppLog.logSerious("qiku sms is wrong");
        }
    }

    /**
     * Throws IllegalArgumentException when the provider gives no row; parseRecovered catches this
     * and stops the restore.
     */
    public static long getThreadId(Context context, String phone) throws IllegalArgumentException {
        Set<String> rec = new HashSet<String>();
        rec.add(phone);
        return getThreadIdForRecipients(context, rec);
    }

    private static long getThreadIdForRecipients(Context context, Set<String> recipients) {
        Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();

        for (String recipient : recipients) {
            // Phone numbers and other non-email recipients are passed on unchanged.
            if (isEmailAddress(recipient)) {
                recipient = extractAddress(recipient);
            }

            uriBuilder.appendQueryParameter("recipient", recipient);
        }

        Uri uri = uriBuilder.build();
        String[] columns = { "_id" };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            // The first column of the first row is the thread id; a null cursor or empty result
            // closes the cursor and falls through to the exception.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            MiscUtils.closeQuietly(cursor);
        }

        throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
    }

    private static boolean isEmailAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        // Matching runs on the extracted part, so a name-plus-address string whose address is an
        // email also counts.
        String s = extractAddress(address);
        Matcher match = Patterns.EMAIL_ADDRESS.matcher(s);
        return match.matches();
    }

    private static String extractAddress(String address) {
        Matcher match = NAME_ADDR_PATTERN.matcher(address);
        // If the whole string fits NAME_ADDR_PATTERN, group 2 is returned; otherwise the input
        // comes back unchanged.
        if (match.matches()) {
            return match.group(2);
        }
        return address;
    }

    protected static Cursor querySms(Context context, Uri uri) {
        // Returns only _id, address, date, type and body for rows whose type is not 0, 3, 5 or 6,
        // in ascending _id order.
        return context.getContentResolver().query(uri, new String[] { "_id", "address", "date", "type", "body" },
                "type != 0 and type != 3 and type != 5 and type != 6", null,
                "_id ASC");
    }

    protected static String toJson(Cursor cursor, ContentResolver cr,
                                   @SuppressWarnings("unused") boolean isNeedTlv,
                                   java.util.HashMap<String, String> contactMap, long date, String phone,
                                   String realPhone, int type) {
        // The cursor's current row must hold body, protocol, read, status, reply_path_present,
        // subject, service_center and sim_id. date, phone, realPhone and type come from the
        // caller, which has already read them, and isNeedTlv is ignored.
        JSONObject jsonSms = new JSONObject();
        String json = null;
        try {
            jsonSms.put("address_real", ContactDbHelper.nullToEmpty(phone));
            jsonSms.put("address", realPhone);
            jsonSms.put("body", ContactDbHelper.nullToEmpty(cursor.getString(cursor.getColumnIndex("body"))));
            jsonSms.put("date", ContactDbHelper.longOrEmpty(date));
            jsonSms.put("type", ContactDbHelper.intOrEmpty(type));
            jsonSms.put("protocol", ContactDbHelper.intOrEmpty(cursor.getInt(cursor.getColumnIndex("protocol"))));
            jsonSms.put("read", ContactDbHelper.intOrEmpty(cursor.getInt(cursor.getColumnIndex("read"))));
            jsonSms.put("_status", ContactDbHelper.intOrEmpty(cursor.getInt(cursor.getColumnIndex("status"))));
            jsonSms.put("reply_path_present",
                    ContactDbHelper.intOrEmpty(cursor.getInt(cursor.getColumnIndex("reply_path_present"))));
            jsonSms.put("subject", ContactDbHelper.nullToEmpty(cursor.getString(cursor.getColumnIndex("subject"))));
            jsonSms.put("serviceCenter",
                    ContactDbHelper.nullToEmpty(cursor.getString(cursor.getColumnIndex("service_center"))));

            int ix = cursor.getColumnIndex("sim_id");
            // sim_id is left out of the JSON when the row's value is null.
            if (cursor.isNull(ix)) {
                AppLog.logLightLog("sms no simid");
            } else {
                jsonSms.put("sim_id", ContactDbHelper.nullToEmpty(cursor.getString(ix)));
            }
            // person is the contact name found by normalized phone, or empty when the phone is
            // empty or has no match.
            String person = !TextUtils.isEmpty(realPhone) ? ContactDbHelper.nullToEmpty(contactMap.get(realPhone)) : "";
            jsonSms.put("person", person);

            json = jsonSms.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // After a JSONException the fields put so far are still serialised, so the result can
            // be partial but not null.
            json = jsonSms.toString();
        }
        return json;
    }

}
