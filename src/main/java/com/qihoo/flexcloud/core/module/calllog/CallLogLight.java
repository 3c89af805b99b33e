/*
 * Backs up and restores the call log on top of the Light base class; most overrides only supply
 * the table name, content URI, permission, service method names and error codes the base uses.
 * Restore starts in parseRecovered, which parses a JSON payload into entries, snapshots existing
 * rows as CallFilter keys through countRecords, and hands both to recoverList. That loop inserts
 * each entry not already present through insertRecord and insertRow, updating the shared progress
 * field and the filter set as it goes, then passes the inserted rows to insertRecovered.
 * getRecordKey, getRecordHelp and parseRecords derive keys and per-phone counts from cursors.
 */
package com.qihoo.flexcloud.core.module.calllog;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.core.module.light.ContactDbHelper;
import com.qihoo.flexcloud.core.module.light.Light;
import com.qihoo.flexcloud.core.module.light.SyncRecord;
import com.qihoo.flexcloud.core.net.JsonBeanParser.CallLogParser;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.calllog.CallLogEntry;
import com.qihoo.flexcloud.module.light.Message2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 通话记录光速备份
 */
public class CallLogLight extends Light {

    /**
     * Restore percentage built up across insertRecord calls; reset at the start of each
     * recoverList.
     */
    private float progress = 0;

    public CallLogLight(Context context, FlexCloudCore fcos) {
        super(context, fcos);
    }

    @Override
    public String getTableName() {
        return LOCAL_TABLES[0];
    }

    @Override
    public Set<String> normalizeKeys(HashSet<String> keys) {
        return CallLogHelper.buildCallLogJson(context, keys);
    }

    @Override
    public Cursor querySystemData() {
        return CallLogHelper.queryCallLog(context, CallLog.Calls.CONTENT_URI);
    }

    @Override
    public String getSignKey() {
        return "CallLog.checkHash";
    }

    @Override
    public String getDatesUrl() {
        return "CallLog.getSnapshootList";
    }

    @Override
    public String getMd5Url() {
        return "CallLog.getCallLogInfos";
    }

    @Override
    public String getUploadUrl() {
        return "CallLog.uploadCallLogWithGzBody";
    }

    @Override
    public String getCountUrl() {
        return "CallLog.getCallLogCount";
    }

    @Override
    protected String getDeleteUrl() {
        return "CallLog.delCallLogById";
    }

    @Override
    protected String getNodeUrl() {
        return "CallLog.getCallLogList";
    }

    @Override
    protected String getPullCountUrl() {
        return null;
    }

    @Override
    protected Uri getContentUri() {
        return CallLog.Calls.CONTENT_URI;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected String getPermission() {
        return android.Manifest.permission.READ_CALL_LOG;
    }
    @Override
    protected String getPullDataUrl() {
        return "CallLog.getDateList";
    }
    @Override
    protected String getPullListUrl() {
        return "CallLog.getNumList";
    }

    /**
     * Returns the number of entries inserted, or -1 on pause, cancel or the first failed insert;
     * those early returns skip insertRecovered, so rows already inserted in that run are not
     * recorded.
     */
    public int recoverList(List<CallLogEntry> infoList, HashSet<CallFilter> filterSet, boolean isRestore) {
        int total = 0;
        // Each inserted entry advances progress by its share of 100, e.g. 200 entries give 0.5
        // each.
        float step = 100 / (float) infoList.size();
        int count = 0;
        progress = 0;
        //统计恢复后变化的文件
        List<SyncRecord> records = new ArrayList<SyncRecord>(infoList.size());
        // SIM column support is checked once for the whole batch rather than per entry.
        boolean isSupportSimId = ContactDbHelper.queryColumns(CallLog.Calls.CONTENT_URI,
                context.getContentResolver(), SIM_ID_KEYS);
        for (CallLogEntry item : infoList) {
            // Pause and cancel are checked before each entry, so a stop takes effect between
            // inserts.
            if (getRecoverStatus() == RecoverStatus.PAUSE || isCancelled()) {
                self.sendMessage(196608007);
                AppLog.logSerious("calllog recover pause");
                total = -1;
                return total;
            }

            // insertRecord returns 1 when inserted, 0 when skipped as a duplicate, and -1 when the
            // insert failed.
            count = insertRecord(item, step, isRestore, isSupportSimId, filterSet);
            if (count == -1) {
                //表示通话记录插入失败
                total = count;
                return total;
            } else {
                total += count;
                if (count == 1) {
                    //表示通话记录插入成功
                    StringBuilder md5Key = new StringBuilder();
                    String number = ContactDbHelper.nullToEmpty(item.phone);
                    md5Key.append(number);
                    md5Key.append(ContactDbHelper.longOrEmpty(item.date));
                    md5Key.append(ContactDbHelper.longOrEmpty(item.duration));
                    md5Key.append(ContactDbHelper.intOrEmpty(item.type));

                    // The first argument pairs phone with type, mirroring the number-plus-type
                    // string that getRecordHelp builds.
                    records.add(new SyncRecord(item.phone + item.type, item.date,
                            md5Key.toString(), item.id));
                }
            }
        }

        // Only entries that were actually inserted reach this call.
        super.insertRecovered(records);
        return total;
    }

    private int insertRecord(CallLogEntry item, float step, boolean isRestore, boolean isSupportSimId, HashSet<CallFilter> filterSet) {
        int count = 0;
        boolean needInsert = true;

        // The duplicate test ignores the number: an entry whose date, type and duration equal any
        // existing row is skipped.
        CallFilter filterCheck = new CallFilter(item);
        if (filterSet.contains(filterCheck)) {
            needInsert = false;
        }

        if (needInsert && insertRow(item, isSupportSimId)) {
            // Adding the new key makes a later identical entry in the same payload count as a
            // duplicate too.
            filterSet.add(filterCheck);

            if (isRestore) {
                // 显示进度
                progress += step;
                int temp2 = (int) progress;
                ContactDbHelper.continueSync(self, temp2, 196608001, 393216005);
            }

            count = 1;
        } else if (needInsert) {
            count = -1;
        }
        // 单条信息插入结束
        return count;
    }

    private boolean insertRow(CallLogEntry item, boolean isSupportSimId) {
        boolean success = true;

        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, item.phone);
        values.put(CallLog.Calls.DATE, item.date);
        values.put(CallLog.Calls.DURATION, item.duration);
        values.put(CallLog.Calls.TYPE, item.type);
        values.put(CallLog.Calls.NEW, item.isNew);
        values.put(CallLog.Calls.CACHED_NAME, item.name);
        // Cached number type and label are set to 0 and empty rather than taken from the entry.
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        // simid is written only when the column exists and the entry carries a non-empty value.
        if (isSupportSimId && !TextUtils.isEmpty(item.simid)) {
            values.put("simid", item.simid);
            AppLog.logLightLog("SIM" + item.simid);
        } else {
            AppLog.logLightLog("call no simid");
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(CallLog.Calls.CONTENT_URI, values);

        // A null URI or one whose last segment is "0" counts as failure and is reported with 451,
        // the same value getFailCode returns.
        if (uri == null || uri.getLastPathSegment().equals("0")) {
            AppLog.logSerious("calllog insert fail");
            self.sendMessage(196608002,
                    451, ErrorUtils.describeCode(451));
            success = false;
        }
        return success;
    }

    @Override
    protected ContentValues buildPermissionValues() {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, "10086");
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        values.put(CallLog.Calls.DURATION, 0);
        return values;
    }

    @Override
    protected String getDeleteWhere() {
        return "number=10086 AND duration=0 AND type=" + CallLog.Calls.INCOMING_TYPE;
    }

    @Override
    protected String getRecordKey(Cursor cursor) {
        String number = ContactDbHelper.normalizePhone(
                cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
        String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
        String duration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
        String type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));

        StringBuilder keyValue = new StringBuilder();
        keyValue.append(ContactDbHelper.nullToEmpty(number));
        keyValue.append(ContactDbHelper.nullToEmpty(date));
        keyValue.append(ContactDbHelper.nullToEmpty(duration));
        keyValue.append(ContactDbHelper.nullToEmpty(type));
        return keyValue.toString();
    }

    @Override
    protected String getRecordHelp(Cursor cursor) {
        StringBuilder keyValue = new StringBuilder();
        keyValue.append(ContactDbHelper.normalizePhone(
                cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER))));
        keyValue.append(cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
        return keyValue.toString();
    }

    @Override
    public int parseRecovered(Object dataValue, boolean isRestore) {
        int count = -1;
        List<CallLogEntry> infoList = null;
        try {
            // dataValue must be a String holding a JSON array; any other type ends in the generic
            // Exception handler.
            JSONArray array = new JSONArray((String) dataValue);
            infoList = CallLogParser.parseCallLogList(array);
        } catch (ManagedRuntimeException e) {
            sendMessage(196608002, ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
            return count;
        } catch (JSONException e) {
            sendMessage(196608002, 30,
                    ErrorUtils.describeCode(30));
            return count;
        } catch (Exception e) {
            sendMessage(196608002, -1, e.getMessage());
            return count;
        }

        if (infoList != null && infoList.size() > 0) {
            // Existing rows are snapshotted once, before any insert, and then the set grows as
            // entries are inserted.
            HashSet<CallFilter> filters = countRecords();
            if (isRestore) {
                // In restore mode an initial progress message goes out before the first insert.
                sendMessage(196608001,
                        393216004,
                        recoverProgressCalc.getCumulativeProgress(393216004, 100));
            }
            count = recoverList(infoList, filters, isRestore);
        } else {
            AppLog.logLightLog("calllog service no data");
            sendMessage(196608002,
                    201,
                    ErrorUtils.describeCode(201));
        }

        return count;
    }

    /**
     * Collects a CallFilter for every existing call-log row; on any exception it returns what was
     * gathered so far, possibly nothing, and the cursor is still closed.
     */
    private HashSet<CallFilter> countRecords() {
        HashSet<CallFilter> filters = new HashSet<CallFilter>();
        Cursor c = null;
        String fields[] = {
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
        };
        try {
            c = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, fields, null, null,
                    CallLog.Calls.DATE + " DESC");

            if (c != null) {
                CallFilter entry = null;
                final int recDateId = c.getColumnIndex(CallLog.Calls.DATE);
                final int typeId = c.getColumnIndex(CallLog.Calls.TYPE);
                final int durationId = c.getColumnIndex(CallLog.Calls.DURATION);

                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    entry = new CallFilter();
                    // setType only stores the value; none of its switch cases does anything more.
                    entry.setType(c.getInt(typeId));
                    entry.date = c.getLong(recDateId);
                    entry.duration = c.getLong(durationId);
                    filters.add(entry);
                }
            }
        } catch (Exception e) {
            AppLog.logSeparator();
        } finally {
            AppLog.logLightLog("initFilterList:" + filters.size());
            MiscUtils.closeQuietly(c);
        }
        return filters;
    }

    @Override
    protected List<Message2> parseRecords(Cursor cursor) {
        Map<String, Message2> map = new HashMap<String, Message2>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String phone = cursor.getString(cursor.getColumnIndex("phone"));
            if (map.containsKey(phone)) {
                Message2 item = map.get(phone);
                item.count++;
                map.put(phone, item);
            } else {
                Message2 item2 = new Message2();
                item2.phone = cursor.getString(cursor.getColumnIndex("phone"));
                item2.count = 1;
                map.put(phone, item2);
            }
        }

        List<Message2> datas = new ArrayList<Message2>(map.size());
        for (Message2 item : map.values()) {
            datas.add(item);
        }
        return datas;
    }

    @Override
    protected int getNoPermissionCode() {
        // Error code used when the call-log permission is missing.
        return 450;
    }

    @Override
    protected int getFailCode() {
        // Same code insertRow sends when an insert fails.
        return 451;
    }
}
