/*
 * Exchanges backup records with the gallery server: it uploads local records, reads the server's
 * list page by page, and deletes records by nid. The upload, list and delete entry points each
 * start a new thread that runs a task object (ImageInfoTask, ThumbnailPageTask or
 * ImageInfoBatchTask) and hand it the listener that receives the outcome. buildUploadBodies turns
 * a record map into form-encoded bodies. Each body starts with the m2 device id and carries every
 * field as data[index][field]. fetchPage waits for each response within the call and recurses
 * through the pages, filling one caller-supplied map keyed by nid.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.gallery.config.Servers;
import com.android.volley.Request;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ScreenUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupApi {

    /**
     * Returns at once. The work and the listener callback happen on a new thread, so the callback
     * does not run on the caller's thread.
     */
    public static void uploadBackup(Map<String, BaseMode> maps,
                                    UploadListener callback) {
        // The device id from ScreenUtils.getImei is sent as the m2 query parameter. The same value
        // also opens every body built by buildUploadBodies.
        final String url = Servers.galleryApi() + "/alblum/backup?m2="
                + ScreenUtils.getImei(AppContext.getAppContext());
        new Thread(new ImageInfoTask(
                maps, url, callback)).start();
    }

    /**
     * Returns null for an empty map, not an empty list. Every value must be a BackupImageMode,
     * because any other BaseMode makes the cast throw ClassCastException.
     */
    static List<String> buildUploadBodies(Map<String, BaseMode> maps) {
        List<String> bodyList = new ArrayList<String>();
        final StringBuilder builder = new StringBuilder();

        if (maps.isEmpty()) {
            return null;
        }
        // Counts only the non-null records appended so far, so skipped null entries do not use up
        // an index.
        int limit = 0;
        // True while the builder holds only the m2 prefix. It tells the final check whether a
        // partly filled body is left to add.
        boolean hasAppended = true;

        builder.append("m2=").append(ScreenUtils.getImei(AppContext.getAppContext()));
        for (Map.Entry<String, BaseMode> entry : maps.entrySet()) {
            if (entry == null) {
                continue;
            }
            BackupImageMode savedImage = (BackupImageMode) entry.getValue();
            if (savedImage == null) {
                continue;
            }
            hasAppended = false;
            appendBackupFields(savedImage, builder, limit);
            // Because limit starts at 0, the first record is flushed alone. After that, a body is
            // flushed at limit 30, 60 and so on. For example, 61 records give bodies of 1, 30 and
            // 30 records, and 62 records add a fourth body holding 1 record.
            if ((limit % 30) == 0) {
                bodyList.add(builder.toString());
                builder.setLength(0);
                // Resets the builder to a fresh m2 prefix so the next body can stand alone as a
                // request.
                builder.append("m2=").append(
                        ScreenUtils.getImei(AppContext.getAppContext()));
                hasAppended = true;
            }
            limit++;
        }
        // Adds the last body only if records were appended after the most recent flush.
        if (hasAppended == false) {
            bodyList.add(builder.toString());
        }
        return bodyList;
    }

    private static void appendBackupFields(BackupImageMode savedImage,
                                           StringBuilder builder, int index) {
        appendParam(builder, "nid", savedImage.nid, index);
        appendParam(builder, "strLastMd5", savedImage.strLastMd5, index);
        appendParam(builder, "isThumbnail",
                savedImage.isThumbnail ? "1" : "0", index);
        appendParam(builder, "isRemovedInOther",
                savedImage.isRemovedInOther ? "1" : "0", index);
        appendParam(builder, "backupTime",
                savedImage.backupTime + "", index);
        appendParam(builder, "restoreTime",
                savedImage.restoreTime + "", index);
        appendParam(builder, "isRemovedFailed",
                savedImage.isRemovedFailed ? "1" : "0", index);
        appendParam(builder, "mSize", savedImage.mSize + "", index);
        appendParam(builder, "mMimeType", savedImage.mMimeType, index);
        appendParam(builder, "mLatitude", savedImage.mLatitude + "", index);
        appendParam(builder, "mLongitude", savedImage.mLongitude + "", index);
        appendParam(builder, "mWidth", savedImage.mWidth + "", index);
        appendParam(builder, "mHeight", savedImage.mHeight + "", index);
        appendParam(builder, "mData", savedImage.mData, index);
        appendParam(builder, "isSystemPhoto",
                savedImage.isSystemPhoto ? "1" : "0", index);
    }

    /**
     * Each call adds one "&key=value" pair, so the body always begins with the m2 pair and has no
     * leading "&".
     */
    private static void appendParam(StringBuilder builder, String paramName,
                                    String value, int index) {
        // Produces keys such as "&data[3][nid]=..."; keys and values are URL encoded as UTF-8.
        builder.append("&").append(encodeValue("data[" + index + "]"
                + "[" + paramName + "]"))
                .append("=").append(encodeValue(value));
    }

    /**
     * String.valueOf turns a null field into the text "null" before encoding. If the UTF-8 charset
     * is rejected, the raw text is returned unencoded.
     */
    private static String encodeValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    public interface DeleteListener {
        void onSuccess();

        void onError();
    }

    public interface UploadListener {
        void onSuccess();

        void onError();
    }

    public static void fetchBackupList(final BackupListener callback) {
        new Thread(new ThumbnailPageTask(callback)).start();
    }

    /**
     * urlString must hold one format placeholder for the page number. The return value is the
     * errno check of the last page read. A failure on an earlier page is replaced by the result of
     * the later pages.
     */
    static boolean fetchPage(int npage, String urlString,
                             final HashMap<String, BackupImageMode> maps) {
        Logger.debug("ImageInfoLoader", "getBackupInfoPerPaged() npage = " + npage);
        boolean code = false;
        boolean hasNext = false;
        // For example, npage 1 fills the placeholder with 1, and each recursive call adds one.
        String url = String.format(urlString, npage);
        // method 0 is GET
        Request request = new com.android.volley.toolbox.JsonObjectRequest(0, url, (JSONObject) null, null, null);
        request.setShouldCache(false);
        request.setTag("ImageInfoLoader");
        // The request is executed inside this call and its result is cast to a JSONObject. If the
        // result is null or lacks "data", the exception is swallowed below, and the method returns
        // false with no next page.
        JSONObject obj = (JSONObject) VolleyHttpClient.getInstance()
                .executeForJson(request);
        try {
            JSONArray array = obj.getJSONArray("data");
            int count = array.length();
            for (int i = 0; i < count; i++) {
                parseBackupItem(maps, array.getJSONObject(i));
            }
            int state = obj.getInt("end_state");
            Logger.debug(
                    "ImageInfoLoader", "endState = " + state);
            // An end_state of 0 means more pages follow. Any other value stops the recursion.
            if (state == 0) {
                hasNext = true;
            }
            int ret = obj.getInt("errno");
            Logger.debug(
                    "ImageInfoLoader", "errno = " + ret);
            if (ret == 0) {
                code = true;
            }
        } catch (Exception e) {
        }
        // Records from later pages go into the same map, so a nid seen again replaces the earlier
        // record.
        if (hasNext) {
            code = fetchPage(npage + 1, urlString, maps);
        }
        return code;
    }

    /**
     * All fields are required. If any key is missing or has the wrong type, the record is skipped
     * and only a stack trace is printed, so a partly parsed record never reaches the map.
     */
    private static void parseBackupItem(final HashMap<String, BackupImageMode> maps,
                                        JSONObject item) {
        BackupImageMode mode = new BackupImageMode();
        try {
            mode.nid = item.getString("nid");
            mode.strLastMd5 = item.getString("strLastMd5");
            mode.isThumbnail = (item.getInt("isThumbnail") == 1);
            mode.isRemovedInOther = (item.getInt("isRemovedInOther") == 1);
            mode.backupTime = item.getLong("backupTime");
            mode.restoreTime = item.getLong("restoreTime");
            mode.isRemovedFailed = (item.getInt("isRemovedFailed") == 1);
            mode.mSize = item.getLong("mSize");
            mode.mMimeType = item.getString("mMimeType");
            mode.mLatitude = item.getDouble("mLatitude");
            mode.mLongitude = item.getDouble("mLongitude");
            mode.mWidth = item.getInt("mWidth");
            mode.mHeight = item.getInt("mHeight");
            mode.mData = item.getString("mData");
            mode.isSystemPhoto = (item.getInt("isSystemPhoto") == 1);
            // Keyed by nid, so a duplicate nid keeps the last record read.
            maps.put(mode.nid, mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public interface BackupListener {
        void onSuccess(HashMap<String, BackupImageMode> maps);

        void onError();
    }

    public static void deleteRemote(List<String> nids, final DeleteListener callback) {
        // 根据nid,删除服务端的数据
        final String url = Servers.galleryApi() + "/alblum/del?nids=%s&m2="
                + ScreenUtils.getImei(AppContext.getAppContext());
        // Starts a new thread. The listener is called from the task, not on the caller's thread.
        new Thread(new ImageInfoBatchTask(nids, url, callback)).start();
    }
}
