/*
 * Supplies the SMS-specific parts of a Light sync module: server method names, result codes, the
 * content URI, the keys that identify a message, and the code that reads device messages for
 * upload and writes server messages back. normalizeKeys walks the SMS table and turns each
 * recoverable message whose date, phone and type key is in a requested set into JSON.
 * parseRecovered parses a JSON array of records, skips those already on the device, and inserts
 * the rest with a cached thread id per phone. It then hands SyncRecord entries for the inserted
 * rows to the base class. buildPermissionValues and getDeleteWhere must agree on thread and body
 * so the probe row can be found again.
 */
package com.qihoo.flexcloud.core.module.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.core.module.light.ContactDbHelper;
import com.qihoo.flexcloud.core.module.light.Light;
import com.qihoo.flexcloud.core.module.light.SyncRecord;
import com.qihoo.flexcloud.core.net.JsonBeanParser;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.light.Message2;
import com.qihoo.flexcloud.module.sms.SmsRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsModule extends SmsModuleBase {

    /**
     * Clears cacheKey and logs the device model, SDK level, OS release and manufacturer.
     */
    public SmsModule(Context context, FlexCloudCore self) {
        super(context, self);
        cacheKey = null;
        String manufacturer = Build.MODEL;
        String manufacturer2 = String.valueOf(Build.VERSION.SDK_INT);
        String manufacturer3 = Build.VERSION.RELEASE;
        String manufacturer4 = Build.MANUFACTURER;
        AppLog.logLightLog("phone model:" + manufacturer);
        AppLog.logLightLog("sdk version" + manufacturer2);
        AppLog.logLightLog("system version" + manufacturer3);
        AppLog.logLightLog("phone company" + manufacturer4);
    }

    @Override
    protected Uri getContentUri() {
        return SMS_URI;
    }

    @Override
    protected String getDeleteUrl() {
        return "Sms.delSmsBySids";
    }

    @Override
    protected ContentValues buildPermissionValues() {
        // Builds a throwaway message to number "10086", used to test whether this app can write to
        // the SMS table; getDeleteWhere removes it again by the same thread id and body.
        SmsRecord record = new SmsRecord();
        record.address = "10086";
        record.threadId = SmsUtil.getThreadId(context, record.address);
        record.body = "1234567";
        record.status = -1;
        record.date = System.currentTimeMillis();
        record.locked = false;
        record.seen = true;
        // All optional-column flags are false, so the probe row carries no group, hidden or sim
        // columns.
        return SmsUtil.buildValues(context, record, false, false, false);
    }

    @Override
    protected String getDeleteWhere() {
        // Must match the thread id and body set in buildPermissionValues; the thread id is
        // resolved again here, so both calls must map the same address to the same thread.
        return new StringBuilder("thread_id").append('=')
                .append(SmsUtil.getThreadId(context, "10086"))
                .append(" AND body='1234567'").toString();
    }

    @Override
    protected String getRecordKey(Cursor sms) {
        // Joins the normalized address, date, type and body with no separators, turning a null
        // address or body into an empty string; parseRecovered builds detailMD5 in the same order
        // for rows it inserts.
        String body = ContactDbHelper.nullToEmpty(sms.getString(sms.getColumnIndex("body")));
        return new StringBuilder(ContactDbHelper.nullToEmpty(ContactDbHelper.normalizePhone(sms.getString(sms.getColumnIndex("address")))))
                .append(ContactDbHelper.longOrEmpty(sms.getLong(sms.getColumnIndex("date"))))
                .append(ContactDbHelper.intOrEmpty(sms.getInt(sms.getColumnIndex("type")))).append(body).toString();
    }

    @Override
    protected String getRecordHelp(Cursor sms) {
        // Normalized address followed by type; parseRecovered appends the date to this to build
        // its keys for messages already on the device.
        return new StringBuilder(ContactDbHelper.normalizePhone(sms.getString(sms.getColumnIndex("address"))))
                .append(ContactDbHelper.intOrEmpty(sms.getInt(sms.getColumnIndex("type")))).toString();
    }

    @Override
    protected List<Message2> parseRecords(Cursor records) {
        HashMap<String, Message2> smsMap = new HashMap<String, Message2>();

        // The cursor is read from its first row to past its last and is not closed here.
        records.moveToFirst();
        while (!records.isAfterLast()) {

            String key = records.getString(records.getColumnIndex("address"));
            if (smsMap.containsKey(key)) {
                Message2 msg = smsMap.get(key);
                msg.count++;
                smsMap.put(key, msg);
            } else {
                Message2 msg = new Message2();
                msg.body = records.getString(records.getColumnIndex("body"));
                msg.address = records.getString(records.getColumnIndex("address"));
                msg.count = 1;
                smsMap.put(key, msg);
            }
            records.moveToNext();
        }

        List<Message2> res = new ArrayList<Message2>(smsMap.size());
        for (Message2 msg : smsMap.values()) {
            res.add(msg);
        }

        return res;
    }

    @Override
    protected String getPermission() {
        return "android.permission.READ_SMS";
    }

    @Override
    protected String getPullDataUrl() {
        return "Sms.getDateList";
    }

    @Override
    protected String getPullListUrl() {
        return "Sms.getNumList";
    }

    @Override
    protected String getNodeUrl() {
        return "Sms.getSmsInfoByContactV2";
    }

    @Override
    protected int getNoPermissionCode() {
        return 400;
    }

    @Override
    protected int getFailCode() {
        return 401;
    }

    @Override
    protected String getPullCountUrl() {
        return "Sms.getNumByDates";
    }

    @Override
    public String getDatesUrl() {
        return "Sms.getContactList";
    }

    @Override
    public String getMd5Url() {
        return "Sms.getSmsInfos";
    }

    @Override
    public String getUploadUrl() {
        return "Sms.uploadSmsWithGzBody";
    }

    @Override
    public String getCountUrl() {
        return "Sms.getSmsNum";
    }

    @Override
    public String getSignKey() {
        return "Sms.uploadCheckHash";
    }

    @Override
    public Cursor querySystemData() {
        // SmsUtil.querySms leaves out types 0, 3, 5 and 6, the same types isRecoverableType
        // rejects.
        return SmsUtil.querySms(context, SMS_URI);
    }

    @Override
    public String getTableName() {
        // Uses entry 1 of Light.LOCAL_TABLES as this module's table.
        return Light.LOCAL_TABLES[1];
    }

    @Override
    public Set<String> normalizeKeys(HashSet<String> center) {
        Set<String> sms_list = new HashSet<String>(500);
        long startTime = System.currentTimeMillis();
        // Every column is queried because toJson reads columns beyond those querySms selects; the
        // contact map is loaded once and reused for each row's person field.
        Cursor sms = context.getContentResolver().query(SMS_URI, null, null, null, null);
        HashMap<String, String> contactMap = ContactDbHelper.loadContacts(context);

        sms.moveToFirst();
        while (!sms.isAfterLast()) {
            int type = sms.getInt(sms.getColumnIndex("type"));
            long date = sms.getLong(sms.getColumnIndex("date"));
            String phone = sms.getString(sms.getColumnIndex("address"));
            String realPhone = ContactDbHelper.normalizePhone(phone);
            String hashKey = new StringBuilder(ContactDbHelper.longOrEmpty(date)).append(realPhone)
                    .append(ContactDbHelper.intOrEmpty(type)).toString();

            if (!isRecoverableType(type)) {// 不需要的短信

            } else {// 需要加入的短信
                if (center.contains(hashKey)) {
                    String json = SmsUtil.toJson(sms, context.getContentResolver(), false, contactMap, date, phone, realPhone, type);
                    sms_list.add(json);
                }

            }
            sms.moveToNext();
        }
        AppLog.logLightTime("getNode-sms-time:" + (System.currentTimeMillis() - startTime));

        SmsUtil.closeQuietly(sms);
        return sms_list;
    }

    /**
     * Only types 0, 3, 5 and 6 are rejected; any other value, including unlisted ones, counts as
     * recoverable. The long is narrowed to int before the switch.
     */
    private boolean isRecoverableType(long type) {
        switch ((int) type) {
            case 0: // all
                return false;

            case 3: // draft
                return false;

            case 5: // failed
                return false;

            case 6: // queued
                return false;

            default:
                return true;
        }
    }

    @Override
    public int parseRecovered(Object data, boolean hasProgress) {
        long startTime = System.currentTimeMillis();
        // These column checks decide which optional values buildValues adds, so inserts do not
        // name columns the provider lacks.
        boolean hasGroupId = ContactDbHelper.queryColumns(SMS_URI, context.getContentResolver(), GROUP_ID_KEYS);
        boolean hasHiddenKey = ContactDbHelper.queryColumns(SMS_URI, context.getContentResolver(), HIDDEN_KEYS);
        boolean hasSimId = ContactDbHelper.queryColumns(SMS_URI, context.getContentResolver(), SIM_KEYS);

        List<SmsRecord> smsList = null;

        try {
            JSONArray json = new JSONArray((String) data);
            smsList = JsonBeanParser.SmsParser.parseSmsList(json);

        } catch (ManagedRuntimeException e) {
            notifyEvent(196608002, ErrorUtils.getErrorCode(e),
                    ErrorUtils.getErrorMessage(e));
            return -1;
        } catch (JSONException e) {
            notifyEvent(196608002, 30,
                    ErrorUtils.describeCode(30));
            return -1;
        } catch (Exception secondary) {
            notifyEvent(196608002, -1, secondary.getMessage());
            return -1;
        }

        // A null or empty list is reported with code 201 and also returns -1, the same as a
        // failure.
        if (smsList == null || smsList.size() <= 0) {
            AppLog.logLightLog("sms service no data");
            notifyEvent(196608002, 201,
                    ErrorUtils.describeCode(201));
            return -1;
        }

        Collections.sort(smsList);
        Cursor sms = context.getContentResolver().query(getContentUri(), new String[] { "address", "date", "type" }, null, null,
                null);

        HashSet<String> hashKey = new HashSet<String>(500);
        HashMap<String, Long> phones = new HashMap<String, Long>();
        sms.moveToFirst();
        while (!sms.isAfterLast()) {
            long date = sms.getLong(sms.getColumnIndex("date"));
            // Built as getRecordHelp (normalized phone plus type) followed by the date, which is
            // the order hashKey1 uses below. A restored record already on the device is therefore
            // skipped.
            hashKey.add(new StringBuilder(getRecordHelp(sms)).append(ContactDbHelper.longOrEmpty(date)).toString());
            sms.moveToNext();
        }
        AppLog.logLightLog("hashKey- length:"+hashKey.size());

        MiscUtils.closeQuietly(sms);
        AppLog.logLightTime("sms-recover-step1:" + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        AppLog.logLightLog("service-sms-length:"+smsList.size());
        AppLog.logLightLog("service-sms-length-hashSet-filter:"+smsList.size());
        AppLog.logLightTime("sms-recover-step2:" + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();

        // Each record, skipped or inserted, moves progress by 100 divided by the total; with 400
        // records each step is 0.25. The value is capped at 99, so this loop never reports 100.
        float smsTotal = smsList.size();
        float pieceSize = 100.0f / smsTotal;
        float nowValue = 0;
        int writedSms = 0;
        List<SyncRecord> smsMD5 = new ArrayList<SyncRecord>(smsList.size());
        smsMD5.clear();
        for (SmsRecord sms1 : smsList) {
            // Pause or cancel is checked before each record, not only at the start.
            if (getRecoverStatus() == Light.RecoverStatus.PAUSE || isCancelled()) {
                notifyEvent(196608007, new Object[0]);
                AppLog.logSerious("sms-recover-pause");
                return -1;
            }

            String realPhone = ContactDbHelper.normalizePhone(sms1.address);
            // same layout as the local keys: phone + type + date
            String hashKey1 = new StringBuilder(realPhone).append(sms1.type).append(sms1.date)
                    .toString();
            if (hashKey.contains(hashKey1)) {
                if (hasProgress) {
                    nowValue = nowValue + pieceSize;
                    if (nowValue >= 99) {
                        nowValue = (float) 99;
                    }
                    int ix = recoverProgressCalc.getCumulativeProgress(393216005, (int) nowValue);
                    notifyEvent(196608001, 393216005, ix);
                }
                continue;
            }
            Long thread = null;
            // Thread ids are cached per normalized phone, so the thread lookup runs once per
            // address. A lookup failure stops the whole restore with code 451.
            if (!phones.containsKey(realPhone)) {
                try {
                    sms1.threadId = SmsUtil.getThreadId(context, realPhone);
                    phones.put(realPhone, sms1.threadId);
                } catch (IllegalArgumentException exp) {
                    AppLog.logSerious("SMUtil.getOrCreateThreadId:" + exp.getMessage());
                    notifyEvent(196608002, 451, ErrorUtils.describeCode(451));
                    return -1;
                }
            } else {
                thread = phones.get(realPhone);
                sms1.threadId = thread;
            }

            ContentValues values = SmsUtil.buildValues(context, sms1, hasGroupId, hasHiddenKey, hasSimId);
            // A null URI, or one whose last segment is 0, counts as a failed insert and stops the
            // restore.
            Uri response = context.getContentResolver().insert(SMS_URI, values);
            if (response == null) {
                AppLog.logSerious("sms-recover-fail");
                notifyEvent(196608002, 451,
                        ErrorUtils.describeCode(451));
                return -1;
            }

            if (response.getLastPathSegment().equals("0")) {
                AppLog.logSerious("sms-recover-fail");
                notifyEvent(196608002, 451,
                        ErrorUtils.describeCode(451));
                return -1;
            }

            String detailMD5 = new StringBuilder(ContactDbHelper.nullToEmpty(realPhone))
                    .append(ContactDbHelper.longOrEmpty(sms1.date))
                    .append(ContactDbHelper.intOrEmpty(sms1.type))
                    .append(ContactDbHelper.nullToEmpty(sms1.body))
                    .toString();
            // The SyncRecord key is phone plus type, and it also carries the date, detail string
            // and the record's id.
            SyncRecord record = new SyncRecord(new StringBuilder(realPhone).append(sms1.type).toString(), sms1.date, detailMD5, sms1.id);
            smsMD5.add(record);

            writedSms++;
            if (hasProgress) {
                nowValue = nowValue + pieceSize;
                if (nowValue >= 99) {
                    nowValue = (float) 99;
                }
                int ix = recoverProgressCalc.getCumulativeProgress(393216005, (int) nowValue);
                notifyEvent(196608001, 393216005, ix);
            }

        }

        // Reached only after every record was skipped or inserted; sendRecoverComplete then
        // decides by manufacturer whether to broadcast.
        super.insertRecovered(smsMD5);
        SmsUtil.sendRecoverComplete(CoreEnv.appContext);

        AppLog.logLightTime("sms-recover-step3:" + (System.currentTimeMillis() - startTime));
        return writedSms;
    }
}
