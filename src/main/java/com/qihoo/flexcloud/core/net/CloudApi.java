/*
 * Wraps the cloud service's remote methods as static calls grouped by area: sync, apps, contacts,
 * download, upload, user, thumbnails, albums and photos. Each method packs its arguments into
 * alternating key/value string arrays and passes them to ApiClient.callApi. It then unwraps the
 * reply with ApiClient.getJsonObject or getJsonArray and either reads fields directly or hands the
 * JSON to JsonBeanParser. The upload, download and block calls take a request tick from
 * user.netConfig and pass that same tick both to callApi and to buildSignedParams, which produces
 * the "psign" value. The album, photo and directory-tree pages share one cache scheme: the last
 * raw reply is stored in GlobalTable under a key built from the method name and paging arguments,
 * and its update_key is sent back so an unchanged page can be served from the cached copy.
 */
package com.qihoo.flexcloud.core.net;

import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.qihoo.flexcloud.core.beans.Node;
import com.qihoo.flexcloud.core.beans.SimpleNode;
import com.qihoo.flexcloud.core.beans.User;
import com.qihoo.flexcloud.core.beans.job.TransferBlock;
import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.config.AppConfig;
import com.qihoo.flexcloud.core.config.AppInfo;
import com.qihoo.flexcloud.core.db.GlobalTable;
import com.qihoo.flexcloud.core.db.ManagedDatabaseHolder;
import com.qihoo.flexcloud.core.module.app.AppPackageStore;
import com.qihoo.flexcloud.core.module.contact.ContactData;
import com.qihoo.flexcloud.core.util.ApiResponse;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.app.AppNode;
import com.qihoo.flexcloud.module.contacts.model.AddressBookDevice;
import com.qihoo.flexcloud.module.contacts.model.Photo;
import com.qihoo.flexcloud.module.light.LightNodeItem;
import com.qihoo.flexcloud.module.light.Message2;
import com.qihoo.flexcloud.module.photo.AlbumNode;
import com.qihoo.flexcloud.module.photo.PhotoNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; every member is static, and the nested classes only group methods by
 * the remote area they call.
 */
public class CloudApi {

    /**
     * Flattens a server-address reply into a ServerHost. host comes from "http", or is "" when
     * that key is missing or JSON null. iplist is built in order from addr_1, addr_2 and then
     * backup. For example, addr_1 {ip:"a",name:"b",type:"c"} with backup "x,y" gives "a,b,c|x|y".
     */
    public static ServerHost parseServerHost(JSONObject json) throws JSONException {
        ServerHost result = new ServerHost();
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves host empty rather than throwing.
        result.host = json.isNull("http") ? "" : json.getString("http");
        result.iplist = "";
        if (!json.isNull("addr_1")) {
            JSONObject addr = json.optJSONObject("addr_1");
            if (addr != null) {
                // optString yields "" for absent members, so a partial address still produces a
                // three-field entry such as "a,,". Each entry ends in "|", which separates it from
                // whatever follows.
                String addrStr = addr.optString("ip") + "," + addr.optString("name") + "," + addr.optString("type");
                result.iplist += addrStr + "|";
            }
        }
        if (!json.isNull("addr_2")) {
            JSONObject addr = json.optJSONObject("addr_2");
            if (addr != null) {
                String addrStr = addr.optString("ip") + "," + addr.optString("name") + "," + addr.optString("type");
                result.iplist += addrStr + "|";
            }
        }
        if (!json.isNull("backup")) {
            // Commas in the backup list are turned into "|" so that backup entries use the same
            // separator as the addr entries. Nothing is appended after the backup text, so the
            // separator only trails when backup is absent.
            String backupstr = json.getString("backup").replace(",", "|");
            result.iplist += backupstr;
        }
        // selfIp is assigned only when real_ip is present; otherwise it keeps whatever default
        // ServerHost gives it.
        if (!json.isNull("real_ip")) {
            result.selfIp = json.getString("real_ip");
        }
        return result;
    }

    /**
     * Builds the "psign" value for tick-based calls. It lists method, qid, device type, a fixed
     * "v" of "1.0.2", device id and name, and the request tick, then signs the pairs with
     * AppConfig.signKey. Callers must pass the same rtick they give callApi so that the signature
     * and the request carry the same tick. Download calls pass the job's remoteName in the qid
     * slot.
     */
    static String buildSignedParams(String method, String qid, long rtick, User user) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", method));
        params.add(new BasicNameValuePair("qid", qid));
        params.add(new BasicNameValuePair("devtype", AppConfig.devType));
        params.add(new BasicNameValuePair("v", "1.0.2"));
        params.add(new BasicNameValuePair("devid", AppInfo.deviceId));
        params.add(new BasicNameValuePair("devname", AppInfo.deviceName));
        params.add(new BasicNameValuePair("rtick", String.valueOf(rtick)));
        // The pairs are added in a fixed order before signing; whether signPairs depends on that
        // order is decided inside ApiClient.
        return ApiClient.signPairs(params, AppConfig.signKey);
    }

    /**
     * Maps a sort code to the server field to sort on. Codes 0–1 give "name", 2–5 give
     * "create_time" and 6–7 give "mtime". Any other code, including 8 and 9, keeps the
     * "create_time" default. The matching direction comes from sortOrderFor.
     */
    static String sortFieldFor(int sortType) {
        String orderBy = "create_time";
        switch (sortType) {
        case 0: //nameAsc
        case 1: //nameDesc
            orderBy = "name";
            break;
        case 2: //addTimeAsc
        case 3: //addTimeDesc
        case 4: //createTimeAsc
        case 5: //createTimeDesc
            orderBy = "create_time";
            break;
        case 6: //updateTimeAsc
        case 7: //updateTimeDesc
            orderBy = "mtime";
            break;
        }
        return orderBy;
    }

    /**
     * Chooses the time field for album photo lists. Only codes 4 and 5 select "add_time"; every
     * other code, including 0 and 1 through their empty case, keeps "ext_time".
     */
    static String extTimeFieldFor(int sortType) {
        String timeField = "ext_time";
        switch (sortType) {
        case 0:
        case 1:
            break;
        case 4:
        case 5:
            timeField = "add_time";
            break;
        case 8:
        case 9:
            timeField = "ext_time";
            break;
        }
        return timeField;
    }

    /**
     * Even codes 0–8 map to "asc" and odd codes 1–9 map to "desc". Any code outside 0–9 falls back
     * to "desc". For example, code 6 gives "asc" and, with sortFieldFor, "mtime".
     */
    static String sortOrderFor(int sortType) {
        String order = "desc";
        switch (sortType) {
        case 0: //nameAsc
        case 2: //addTimeAsc
        case 4: //createTimeAsc
        case 6: //updateTimeAsc
        case 8:
            order = "asc";
            break;
        case 1: //nameDesc
        case 3: //addTimeDesc
        case 5: //createTimeDesc
        case 7: //updateTimeDesc
        case 9:
            order = "desc";
            break;
        }
        return order;
    }

    /**
     * Joins ids with "|" and adds no leading or trailing separator, so ["a","b","c"] becomes
     * "a|b|c". An empty list yields "". Callers use this to build the "nids" and "aids" request
     * values.
     */
    private static String joinIds(List<String> ids) {
        StringBuilder joined = new StringBuilder();
        int idCount = ids.size();
        for (int i = 0; i < idCount; i++) {
            if (joined.length() > 0) {
                joined.append("|");
            }
            joined.append(ids.get(i));
        }
        return joined.toString();
    }

    /**
     * Calls for the light sync area. Every request carries light_version "2", and the remote
     * method name comes from the caller through apiName.
     */
    public final static class SyncApi {

        /**
         * Sends the local hash list together with the last upload time, and returns a SparseArray
         * with the server's "found" array under key 1, its "need" array under key 2, and the new
         * last_upload_time under key 4 as a Long. A missing key in the reply raises JSONException,
         * which is rethrown as ManagedRuntimeException.
         */
        public static SparseArray<Object> syncHashes(String hashsJson, User user, String apiName,
                String last_upload_time) {

            AppLog.logApi("lastUploadTime:" + last_upload_time);
            AppLog.logApi("pushMD5-hashs:" + hashsJson);
            long l = System.currentTimeMillis();
            try {
                ApiResponse response = ApiClient.callApi(null, apiName,
                        MiscUtils.asArray("last_upload_time", last_upload_time, "light_version",
                                "2"), MiscUtils.asArray("hashs", hashsJson, "last_upload_time",
                                last_upload_time), null, null, false, true, user);
                AppLog.logLightTime("pushMD5-service-time:" + (System.currentTimeMillis() - l));
                AppLog.logApi("pushMD5-response:" + response.toString());
                JSONObject result = ApiClient.getJsonObject(response, true, true, true);
                // Capacity 3 fits the three entries. The keys are appended in ascending order,
                // which is what SparseArray.append is built for.
                SparseArray<Object> obj = new SparseArray<Object>(3);
                obj.append(1, result.getJSONArray("found"));
                obj.append(2, result.getJSONArray("need"));
                // getLong throws when last_upload_time is absent or not numeric, so a reply
                // without it fails the whole call instead of returning two entries.
                obj.append(4, result.getLong("last_upload_time"));
                return obj;
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ManagedRuntimeException(e);
            }

        }

        /**
         * Uploads message bodies with their ids and parses the returned array into messages. JSON
         * errors propagate to the caller unchanged as JSONException.
         */
        public static List<Message2> pushBodies(String hashsJson, User user, String apiName,
                String md5s) throws JSONException {
            long l = System.currentTimeMillis();
            ApiResponse response = ApiClient.callApi(null, apiName,
                    MiscUtils.asArray("light_version", "2"),
                    MiscUtils.asArray("bodies", hashsJson, "ids", md5s), null, null, false, true,
                    user);
            AppLog.logLightTime("pushBody-service-time:" + (System.currentTimeMillis() - l));
            AppLog.logApi("pushBody:" + response.toString());
            // The timer is restarted so that the next log line measures only the array extraction,
            // not the network call.
            l = System.currentTimeMillis();
            JSONArray array = ApiClient.getJsonArray(response);
            AppLog.logLightTime("pushBody-getResponseArray-time:"
                    + (System.currentTimeMillis() - l));
            return JsonBeanParser.MessageParser.parseMessages(array);
        }

        /**
         * Fetches records by an id list and returns the reply array serialised back to a JSON
         * string; the declared type is Object.
         */
        public static Object pullDataByIds(String apiName, User user, String ids) {
            long l = System.currentTimeMillis();
            ApiResponse response = ApiClient.callApi(null, apiName,
                    MiscUtils.asArray("light_version", "2"), MiscUtils.asArray("ids", ids), null,
                    null, false, true, user);
            AppLog.logLightTime("pullData-service-time:" + (System.currentTimeMillis() - l));
            JSONArray result = ApiClient.getJsonArray(response);
            // The array is re-serialised rather than parsed into beans, so callers receive raw
            // JSON text.
            return result.toString();
        }

        /**
         * Requests one page of the list starting at last_pull_key, sent as "next_key", with "size"
         * and "orderBy". It returns the whole reply object so that the caller can read both the
         * items and the next paging key.
         */
        public static JSONObject pullListByKey(String apiName, String last_pull_key, String count,
                String orderBy, User user) {
            AppLog.logLightLog("nextKey:" + last_pull_key + "|count:" + count);
            ApiResponse response = ApiClient.callApi(null, apiName,
                    MiscUtils.asArray("light_version", "2"), MiscUtils.asArray("next_key",
                            last_pull_key, "size", count, "orderBy", orderBy), null, null, false,
                    true, user);
            AppLog.logApi("pullList:" + response.toString());
            return ApiClient.getJsonObject(response, true, true, true);
        }

        /**
         * Lists light nodes for one date in the given order and parses the array into
         * LightNodeItem beans.
         */
        public static List<LightNodeItem> pullDataByDate(String apiName, User user, String date,
                String orderBy) throws JSONException {
            ApiResponse response = ApiClient.callApi(null, apiName,
                    MiscUtils.asArray("light_version", "2"), MiscUtils.asArray("date", date,
                            "orderBy", orderBy), null, null, false, true, user);
            AppLog.logApi("pullDataByDate:" + response.toString());
            return JsonBeanParser.MessageParser.parseLightNodes(ApiClient
                    .getJsonArray(response));
        }

        /**
         * Same as pullDataByDate, but selects by the "num" value instead of a date.
         */
        public static List<LightNodeItem> pullDataByNum(String apiName, User user, String num,
                String orderBy) throws JSONException {
            ApiResponse response = ApiClient.callApi(null, apiName,
                    MiscUtils.asArray("light_version", "2"), MiscUtils.asArray("num", num,
                            "orderBy", orderBy), null, null, false, true, user);
            AppLog.logApi("pullDataByNum:" + response.toString());
            return JsonBeanParser.MessageParser.parseLightNodes(ApiClient
                    .getJsonArray(response));
        }

        /**
         * Returns the server's "count" as a String. org.json's getString also converts a numeric
         * count to text, and a missing count becomes ManagedRuntimeException.
         */
        public static Object pullDataCount(String apiName, User user) {
            try {
                ApiResponse response = ApiClient.callApi(null, apiName,
                        MiscUtils.asArray("light_version", "2"), null, null, null, false, true,
                        user);
                AppLog.logApi("pullDate:" + response.toString());
                JSONObject result = ApiClient.getJsonObject(response, true, true, true);
                // Returned as a String despite the Object return type, so callers convert it to a
                // number themselves.
                return result.getString("count");
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ManagedRuntimeException(e);
            }
        }

        /**
         * Deletes records by id. The second list is sent under the "address" key, and the reply
         * array is returned as is.
         */
        public static Object deleteForIds(String apiName, User user, String ids, String md5s) {
            ApiResponse response = ApiClient.callApi(null, apiName,
                    MiscUtils.asArray("light_version", "2"), MiscUtils.asArray("ids", ids,
                            "address", md5s), null, null, false, true, user);
            AppLog.logApi("deleteForIds:" + response.toString());
            return ApiClient.getJsonArray(response);
        }

        /**
         * The caller supplies the entire key/value array, which must alternate keys and values
         * like the arrays built elsewhere in this class; the reply object is returned unparsed.
         */
        public static JSONObject pullNodeByContact(String apiName, User user,
                String[] contactKeysAndValues) {
            ApiResponse response = ApiClient
                    .callApi(null, apiName, MiscUtils.asArray("light_version", "2"),
                            contactKeysAndValues, null, null, false, true, user);
            AppLog.logApi("pullNodeByContact:" + response.toString());

            JSONObject result = ApiClient.getJsonObject(response, true, true, true);
            return result;
        }

        /**
         * Sends a list of dates and returns the raw reply object, which the caller reads for
         * per-date counts.
         */
        public static JSONObject pullNumsByDates(String apiName, User user, String dates) {
            ApiResponse response = ApiClient.callApi(null, apiName,
                    MiscUtils.asArray("light_version", "2"), MiscUtils.asArray("dates", dates),
                    null, null, false, true, user);
            AppLog.logApi("pullNumsByDates:" + response.toString());
            return ApiClient.getJsonObject(response, true, true, true);
        }

    }

    /**
     * App-list calls. Every method here leaves parsing to JsonBeanParser.AppParser and throws on a
     * malformed reply.
     */
    public static final class AppApi {

        /**
         * Encodes the package names with toJsonArrayOrEmpty, uploads them, and fills a new
         * AppPackageStore from the validated reply through parseResult.
         */
        public static AppPackageStore uploadApps(ArrayList<String> objects, User user)
                throws ManagedRuntimeException, JSONException {
            ApiResponse response = ApiClient.callApi(null, "App.uploadApp", null,
                    MiscUtils.asArray("apps", JsonBeanParser.AppParser
                            .toJsonArrayOrEmpty(objects)), null, null, false, true, user);
            JSONObject validateJson = ApiClient.getJsonObject(response, true, true, true);
            AppPackageStore result = new AppPackageStore();
            JsonBeanParser.AppParser.parseResult(validateJson, result);
            return result;
        }

        /**
         * Sends the app list through toJsonArray, not the OrEmpty variant used by uploadApps, and
         * returns the entries that parseFailList reads as failed.
         */
        public static ArrayList<String> deleteApps(ArrayList<String> objects, User user)
                throws ManagedRuntimeException, JSONException {
            ApiResponse response = ApiClient.callApi(null, "App.deleteApp", null,
                    MiscUtils.asArray("apps",
                            JsonBeanParser.AppParser.toJsonArray(objects)), null,
                    null, false, true, user);
            JSONObject result = ApiClient.getJsonObject(response, true, true, true);
            return JsonBeanParser.AppParser.parseFailList(result);
        }

        /**
         * Fetches the user's app list and returns it as a map built by parseApps.
         */
        public static HashMap<String, AppNode> getAppList(User user)
                throws ManagedRuntimeException, JSONException {
            ApiResponse response = ApiClient
                    .callApi(null, "App.getAppList", null, null, null, null, false, true, user);
            JSONArray flags = ApiClient.getJsonArray(response);
            return JsonBeanParser.AppParser.parseApps(flags);
        }

        /**
         * Returns the integer "count"; a missing or non-numeric value throws JSONException.
         */
        public static int getAppCount(User user) throws ManagedRuntimeException, JSONException {
            ApiResponse response = ApiClient.callApi(null, "App.getAppCount", null, null, null,
                    null, false, true, user);
            JSONObject result = ApiClient.getJsonObject(response, true, true, true);
            return result.getInt("count");
        }
    }

    /**
     * Contact sync and photo calls. Sync and restore parse the raw response text instead of an
     * unwrapped JSON object.
     */
    public static final class ContactApi {

        /**
         * Sends the local version lv, the data and ev, then checks the status before parsing
         * responseText. A ManagedRuntimeException from the parser passes through untouched. Any
         * other exception is turned into error code 30, with its text taken from ErrorUtils, and
         * thrown with the response attached.
         */
        public static ContactData syncContacts(String lv, String data, String ev, User user)
                throws ManagedRuntimeException {
            ApiResponse response = ApiClient.callApi(null, "Contact.sync", null,
                    MiscUtils.asArray("lv", lv, "ev", ev, "data", data), null, null, false, true,
                    user);
            // The status check must come first so that a server-side error is reported as itself
            // rather than as a parse failure.
            ApiClient.checkStatus(response, true);
            try {
                return JsonBeanParser.ContactParser.parseSyncResult(response.responseText);
            } catch (ManagedRuntimeException e) {
                throw e;
            } catch (Exception e) {
                response.errorCode = 30;
                response.errorMessage = ErrorUtils.describeCode(30);
                throw new ManagedRuntimeException(response);
            }
        }

        /**
         * Asks for up to count history entries after version lv and fills a new list with the
         * devices parsed from the reply array.
         */
        public static ArrayList<AddressBookDevice> getContactHistory(String lv, String count,
                User user) throws ManagedRuntimeException, JSONException {
            ApiResponse response = ApiClient.callApi(null, "Contact.history", null,
                    MiscUtils.asArray("lv", lv, "count", count), null, null, false, true, user);
            ArrayList<AddressBookDevice> devices = new ArrayList<AddressBookDevice>();
            JSONArray array = ApiClient.getJsonArray(response);
            JsonBeanParser.ContactParser.parseDevices(array, devices);
            return devices;
        }

        /**
         * Restores the contacts at history version hv, with the same status check and error
         * mapping as syncContacts.
         */
        public static ContactData restoreContacts(String hv, User user)
                throws ManagedRuntimeException {
            ApiResponse response = ApiClient.callApi(null, "Contact.restore", null,
                    MiscUtils.asArray("hv", hv), null, null, false, true, user);
            ApiClient.checkStatus(response, true);
            try {
                return JsonBeanParser.ContactParser.parseSyncResult(response.responseText);
            } catch (ManagedRuntimeException e) {
                throw e;
            } catch (Exception e) {
                response.errorCode = 30;
                response.errorMessage = ErrorUtils.describeCode(30);
                throw new ManagedRuntimeException(response);
            }
        }

        /**
         * Returns the unwrapped snapshot object for version lv; this uses the two-argument
         * getJsonObject overload.
         */
        public static JSONObject getContactSnapshot(String lv, User user)
                throws ManagedRuntimeException {
            ApiResponse response = ApiClient.callApi(null, "Contact.snapshot", null,
                    MiscUtils.asArray("lv", lv), null, null, false, true, user);
            JSONObject data = ApiClient.getJsonObject(response, true);
            return data;
        }

        /**
         * Uploads the photo bytes as a single binary payload together with rid and version. It
         * returns the server's "file_name", and a reply without that field becomes
         * ManagedRuntimeException.
         */
        public static String uploadContactPhoto(String rid, String version, User user, Photo photo)
                throws ManagedRuntimeException {
            // The payload fields are filled as shown, with "file" as url and "file.dat" as
            // encoding; callApi receives the payload in its own array slot.
            HttpPayload mPayload = new HttpPayload();
            mPayload.body = photo.getData();
            mPayload.url = "file";
            mPayload.encoding = "file.dat";
            mPayload.contentType = ContentType.DEFAULT_BINARY;

            ApiResponse response = ApiClient.callApi(null, "Contact.uploadPhoto", null,
                    MiscUtils.asArray("rid", rid, "version", version),
                    MiscUtils.asArray(mPayload), null, false, true, user);
            JSONObject result = ApiClient.getJsonObject(response, true);
            try {
                return result.getString("file_name");
            } catch (JSONException e) {
                throw new ManagedRuntimeException(e);
            }
        }

        /**
         * Fetches a stored photo by name through ApiClient.speedTestRequest and returns the raw
         * response bytes once the status check passes.
         */
        public static byte[] getContactPhoto(String file_name, User user) throws Exception {
            ApiResponse response = ApiClient.speedTestRequest("Contact.getPhoto", user,
                    MiscUtils.asArray("photo_name", file_name));
            ApiClient.checkStatus(response, true);
            return response.responseBytes;
        }

    }

    /**
     * Download calls. The metadata calls go to the API server, and the block calls go to the job's
     * own serverHost with a signed tick.
     */
    public final static class DownloadApi {

        /**
         * Resolves a node id to its download details. It takes the "file_info" object from the
         * reply and lets parseFileInfo build the returned job from it and from downloadInfo. A
         * missing object or field becomes ManagedRuntimeException.
         */
        public static TransferJob getDownloadInfo(TransferJob downloadInfo, User user,
                NetworkProvider netowrkProvider) {
            ApiResponse response = ApiClient.callApi(null, "Photo.getClientDownloadAddr", null,
                    MiscUtils.asArray("nids", downloadInfo.nid), null, null, false, true, user,
                    netowrkProvider);

            try {
                // getJSONObject throws when "file_info" is absent, which the catch below converts.
                JSONObject info = ApiClient.getJsonObject(response, true).getJSONObject(
                        "file_info");
                return JsonBeanParser.TransferParser.parseFileInfo(info, downloadInfo);
            } catch (JSONException e) {
                throw new ManagedRuntimeException("getDownloadInfoByNid failed parsing", e);
            }

        }

        /**
         * Fetches the block list for a file from the job's server. The request is signed with the
         * job's remoteName and a fresh tick, and carries ptoken, fhash and the file name as "dt".
         * It returns the parsed block entries, which start as an empty list.
         */
        public static ArrayList<TransferBlock> getDownloadBlockInfo(TransferJob downloadInfo,
                User user, NetworkProvider netowrkProvider) {
            ArrayList<TransferBlock> bi = new ArrayList<TransferBlock>();

            try {
                // The same rtick goes into both callApi and buildSignedParams; using two separate
                // ticks would give a signature that does not match the request.
                long rtick = user.netConfig.getRequestTick(true);

                JSONObject info = ApiClient.getJsonObject(ApiClient.callApi(downloadInfo.serverHost, "Download.getMetaInfo",
                        rtick, MiscUtils.asArray("nid", downloadInfo.nid), MiscUtils.asArray(
                                "ptoken", downloadInfo.remoteDir, "psign",
                                buildSignedParams("Download.getMetaInfo", downloadInfo.remoteName, rtick, user)), null, MiscUtils
                                .asArray("fhash", downloadInfo.fileHash, "dt",
                                        downloadInfo.fileName), false, true, user,
                        netowrkProvider), true);

                // btotal and fsize are read only to check them against the job and the parsed
                // list; they do not shape the result.
                int bTotal = info.getInt("btotal");
                long fsize = info.getLong("fsize");
                bi = JsonBeanParser.TransferParser.parseBlockEntries(info
                        .getJSONArray("block_info"));

                // A size or block-count mismatch is only logged, and the parsed blocks are still
                // returned.
                if (fsize != downloadInfo.fsize || bTotal != bi.size()) {
                    AppLog.error("apif",
                            "Error, file meta data returned unexpected data, I'm still going to download it though.");
                }

            } catch (JSONException e) {
                // The node id is attached to the exception so that a handler can tell which file's
                // metadata failed.
                ManagedRuntimeException ee = new ManagedRuntimeException(
                        "getDownloadBlockInfo failed while parsing server returned string", e);
                ee.nid = downloadInfo.nid;
                throw ee;
            }
            return bi;
        }

        /**
         * Downloads one block by its hash and time, using a freshly signed tick, and returns the
         * raw response bytes.
         */
        public static byte[] downloadBlock(TransferBlock bi, TransferJob job, User user,
                NetworkProvider networkProvider) {
            long rtick = user.netConfig.getRequestTick(true);
            ApiResponse resp = ApiClient.callApi(job.serverHost, "Download.downloadBlock", rtick, null,
                    MiscUtils.asArray("ptoken", job.remoteDir, "psign",
                            buildSignedParams("Download.downloadBlock", job.remoteName, rtick, user)), null, MiscUtils.asArray("bhash",
                            bi.blockHash, "dt", bi.blockTime), false, false, user,
                    networkProvider);
            // The returned object is discarded; the call is kept only for the checks getJsonObject
            // applies to the response before its bytes are returned.
            ApiClient.getJsonObject(resp, true, false);

            return resp.responseBytes;
        }

    }

    /**
     * Upload calls: address lookup, a request, per-block and whole-file uploads, a commit, and
     * registering the finished file as a photo. Each tick-based call signs with its own method
     * name.
     */
    public static class UploadApi {

        /**
         * Asks for an upload address and task for the file, then parses the reply into a new
         * UploadJobInfo through parseTaskInfo. The request fields are copied from uploadInfo
         * exactly as listed, and JSON errors become ManagedRuntimeException.
         */
        public static UploadJobInfo getClientAddr(UploadJobInfo uploadInfo, String thumbPath,
                User user, NetworkProvider networkProvider) {
            // ftype is derived from priority: priority 3 sends "4", and every other priority sends
            // "1".
            long priority = 1;
            if (uploadInfo.priority == 3) {
                priority = 4;
            }

            // errorMessage is sent as the "aid" value, so a null is turned into "" before the
            // request is built.
            if (uploadInfo.errorMessage == null) {
                uploadInfo.errorMessage = "";
            }
            ApiResponse resp = ApiClient.callApi(null, "Photo.getClientAddr", null, MiscUtils
                    .asArray("fname", uploadInfo.fpath, "fsize", Long.toString(uploadInfo.fsize),
                            "fctime", uploadInfo.ownerUid, "fmtime", uploadInfo.createTime,
                            "fattr", uploadInfo.buildCompressJson(),
                            "fhash", uploadInfo.fileHash, "aid", uploadInfo.errorMessage, "ftype",
                            Long.toString(priority), "exif", uploadInfo.exifJson), null, null,
                    false, true, user, networkProvider);
            try {
                JSONObject info = ApiClient.getJsonObject(resp, true);
                return JsonBeanParser.parseTaskInfo(info);
            } catch (JSONException e) {
                throw new ManagedRuntimeException("Error upload return value", e);
            }

        }

        /**
         * Opens an upload task on the given server with the file's attributes, always with
         * is_createdir "1", and attaches the payload and the device model. It returns the block
         * plan parsed by parseTaskBlocks.
         */
        public static UploadJobInfo requestUpload(String thumbPath, ServerHost vip, String fpath,
                String fsize, String fctime, String fmtime, String fattr, String fhash,
                String tk, String ptoken, String qid, HttpPayload payload, User user,
                NetworkProvider networkProvider) {
            // The tick is taken once and shared between the request and its psign.
            long rtick = user.netConfig.getRequestTick(true);
            ApiResponse resp = ApiClient
                    .callApi(
                            vip,
                            "Upload.request",
                            rtick,
                            null,
                            MiscUtils.asArray(
                                    "fname",
                                    fpath,
                                    "fsize",
                                    fsize,
                                    "fctime",
                                    fctime,
                                    "fmtime",
                                    fmtime,
                                    "fattr",
                                    fattr,
                                    "fhash",
                                    fhash,
                                    "tk",
                                    tk,
                                    "ptoken",
                                    ptoken,
                                    "psign",
                                    buildSignedParams("Upload.request", qid, rtick, user),
                                    "is_createdir", "1"
                            ), MiscUtils.asArray(payload),
                            MiscUtils.asArray("devname", Build.MODEL), false, true, user,
                            networkProvider);
            try {
                JSONObject info = ApiClient.getJsonObject(resp, true);
                return JsonBeanParser.parseTaskBlocks(info);
            } catch (JSONException e) {
                throw new ManagedRuntimeException("Error upload return value", e);
            }
        }

        /**
         * Sends one block with its index, offset and size; compress is always "0". The method
         * returns true whenever getJsonObject returns, so any failure has to surface from callApi
         * or getJsonObject.
         */
        public static boolean uploadBlock(String thumbPath, ServerHost vip, String tid,
                String bhash, int bidx, long boffset, long bsize, String encrypt, String ptoken,
                String qid, HttpPayload payload, User user, NetworkProvider networkProvider) {
            long rtick = user.netConfig.getRequestTick(true);
            ApiResponse resp = ApiClient.callApi(vip, "Upload.block", rtick, null, MiscUtils
                    .asArray("tid", tid, "bhash", bhash, "bidx", Integer.toString(bidx),
                            "boffset", Long.toString(boffset), "bsize", Long.toString(bsize),
                            "encrypt", encrypt, "compress", "0", "ptoken", ptoken, "psign",
                            buildSignedParams("Upload.block", qid, rtick, user)), MiscUtils
                    .asArray(payload), MiscUtils.asArray("devname", Build.MODEL), false, true,
                    user, networkProvider);

            ApiClient.getJsonObject(resp, true);
            // Always true; there is no false path.
            return true;
        }

        /**
         * Finishes task tid and returns the summary from parseTaskSummary. When thumbPath is
         * non-null, the request also carries open_app_id "photo"; otherwise it has only the tid,
         * directory flag and token fields. Both branches sign with the same tick.
         */
        public static UploadJobInfo commitUpload(String thumbPath, ServerHost vip, String tid,
                String isCreatedir, String ptoken, String qid, User user,
                NetworkProvider networkProvider) {
            long rtick = user.netConfig.getRequestTick(true);
            ApiResponse resp = ApiClient
                    .callApi(
                            vip,
                            "Upload.commit",
                            rtick,
                            null,
                            thumbPath != null ? MiscUtils.asArray("tid", tid, "is_createdir",
                                    isCreatedir, "open_app_id", "photo", "ptoken", ptoken, "psign",
                                    buildSignedParams("Upload.commit", qid, rtick, user)) : MiscUtils
                                    .asArray("tid", tid, "is_createdir", isCreatedir,
                                            "ptoken", ptoken, "psign",
                                            buildSignedParams("Upload.commit", qid, rtick, user)),
                            null, null, false, true, user, networkProvider);
            try {
                JSONObject info = ApiClient.getJsonObject(resp, true);
                return JsonBeanParser.parseTaskSummary(info);
            } catch (JSONException e) {
                throw new ManagedRuntimeException("Error upload return value", e);
            }
        }

        /**
         * Registers an uploaded file as a photo using its upload key, album "aid" and exif, and
         * returns the full node parsed from the reply. ftype follows the same priority mapping as
         * getClientAddr.
         */
        public static Node addPhotoFile(UploadJobInfo uploadInfo, User user,
                NetworkProvider networkProvider) {
            long priority = 1;
            if (uploadInfo.priority == 3) {
                priority = 4;
            }
            ApiResponse resp = ApiClient
                    .callApi(null, "Photo.addFile", null, MiscUtils.asArray("tk", uploadInfo.uploadKey,
                            "aid", uploadInfo.errorMessage, "ftype", Long.toString(priority),
                            "exif", uploadInfo.exifJson), null, null, false, true,
                            user, networkProvider);

            try {
                JSONObject info = ApiClient.getJsonObject(resp, true);

                return JsonBeanParser.parseFileNodeFull(info);
            } catch (JSONException e) {
                throw new ManagedRuntimeException("Error upload return value", e);
            }
        }
        
        /**
         * Uploads a whole file in one signed request and writes only uploadKey, uploadToken and
         * blockCount from the parsed summary back into job. The other summary fields are dropped,
         * and JSON errors become ManagedRuntimeException.
         */
        public static void uploadFile(UploadJobInfo job, String thumbPath, ServerHost vip, String tk, 
                String fname, String fsize, String fctime, String fmtime, String fattr, String fhash,
                String is_createdir, String encrypt, String ptoken, String qid, HttpPayload payload, 
                User user, NetworkProvider networkProvider){
            long rtick = user.netConfig.getRequestTick(true);
            ApiResponse resp =ApiClient.callApi(vip, "Upload.uploadFile", rtick, null, MiscUtils
                    .asArray("tk", tk, "fname", fname, "fsize",
                            fsize, "fctime", fctime, "fmtime", fmtime, "fattr",
                            fattr, "fhash", fhash, "is_createdir", is_createdir, "encrypt", encrypt, "ptoken", ptoken, "psign",
                            buildSignedParams("Upload.uploadFile", qid, rtick, user)), MiscUtils
                    .asArray(payload), MiscUtils.asArray("devname", Build.MODEL), false, true,
                    user, networkProvider);
            try {
                JSONObject info = ApiClient.getJsonObject(resp, true);
                UploadJobInfo summary =JsonBeanParser.parseTaskSummary(info);
                // These three fields are copied in place because the method returns nothing, so
                // job is the only output.
                job.uploadKey = summary.uploadKey;
                job.uploadToken = summary.uploadToken;
                job.blockCount = summary.blockCount;
            } catch (JSONException e) {
                throw new ManagedRuntimeException(e);
            } 
            
        }

    }

    /**
     * Account calls.
     */
    public static class UserApi {

        /**
         * Loads account info and writes uid, total size and used size into user.cloudConfig.
         */
        public static void fillUserInfo(User user) throws Exception{

            JSONObject ret = ApiClient.getJsonObject(ApiClient.callApi(null, "User.getUserInfo", null, null, null, null, false,
                    true, user), true, true, true);
            
            // optString and optLong return "" and 0 for missing fields, so an incomplete reply
            // overwrites the stored values with those defaults instead of throwing.
            user.cloudConfig.uid = ret.optString("uid");
            user.cloudConfig.totalSize = ret.optLong("total_size");
            user.cloudConfig.usedSize = ret.optLong("used_size");

        }

    }

    /**
     * Thumbnail, preview and cover URL calls. Single-item calls resolve a redirect URL, and the
     * batched calls parse a map from the list in the reply.
     */
    public static class ThumbApi {

        /**
         * Picks the list for the mode and lets ThumbParser build the map. An empty list, or a
         * JSONException such as a missing key, leaves an empty map, so this method never returns
         * null. getThumbUrls passes mode 0, getCoverUrls 1 and getPreviewUrls 2.
         */
        public static Map<String, String> parseThumbMap(JSONObject json, int mode) {
            Map<String, String> map = new HashMap<String, String>();
            try {
                JSONArray array = null;
                // modes 0 and 1 carry thumbnails, every other mode previews
                if (mode != 0 && mode != 1) {
                    array = json.getJSONArray("preview_list");
                } else {
                    array = json.getJSONArray("thumb_list");
                }
                // An empty list skips the parser and returns the empty map created above.
                if (array != null && array.length() != 0) {
                    map = JsonBeanParser.ThumbParser.parseThumbMap(array, mode);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return map;
        }

        /**
         * Resolves one thumbnail URL for the node at the requested size through a redirect lookup.
         */
        public static String getThumbUrl(String nid, int width, int height, User user) {

            return ApiClient.fetchRedirectUrl("Photo.getThumbByNid", nid, width, height, user);
        }

        /**
         * Batches thumbnail lookups: the node ids are joined with "|", sent to the user's server,
         * and the thumb_list is parsed as mode 0.
         */
        public static Map<String, String> getThumbUrls(ArrayList<String> nids, int width,
                int height, User user) {
            ApiResponse response = ApiClient.callApi(user.serverHost, "Photo.getThumbByNids", null,
                    MiscUtils.asArray("nids", joinIds(nids), "width", String.valueOf(width),
                            "height", String.valueOf(height)), null, null, false, true, user);
            JSONObject json = ApiClient.getJsonObject(response, true, true);
            return parseThumbMap(json, 0);
        }

        /**
         * The preview lookup sends 0 for both width and height.
         */
        public static String getPreviewUrl(String nid, User user) {
            return ApiClient.fetchRedirectUrl("Photo.getPreviewPic", nid, 0, 0, user);
        }

        /**
         * Batches preview lookups; mode 2 makes parseThumbMap read "preview_list".
         */
        public static Map<String, String> getPreviewUrls(ArrayList<String> ids, User user) {
            ApiResponse response = ApiClient.callApi(user.serverHost, "Photo.getPreviewPics",
                    null, MiscUtils.asArray("nids", joinIds(ids)), null, null, false, true, user);
            JSONObject json = ApiClient.getJsonObject(response, true, true);
            return parseThumbMap(json, 2);
        }

        /**
         * Resolves the cover URL for one album at the requested size.
         */
        public static String getCoverUrl(String aid, int width, int height, User user) {

            return ApiClient.fetchRedirectUrl("Album.getCover", aid, width, height, user);
        }

        /**
         * Batches cover lookups for album ids; mode 1 reads "thumb_list", just as thumbnails do.
         */
        public static Map<String, String> getCoverUrls(ArrayList<String> aids, int width,
                int height, User user) {

            ApiResponse response = ApiClient.callApi(user.serverHost, "Album.getCovers", null,
                    MiscUtils.asArray("aids", joinIds(aids), "width", String.valueOf(width),
                            "height", String.valueOf(height)), null, null, false, true, user);
            JSONObject json = ApiClient.getJsonObject(response, true, true);
            return parseThumbMap(json, 1);
        }

    }

    /**
     * Album listing with cached pages.
     */
    public static class AlbumApi {

        /**
         * Returns null when node_list is empty, when it is missing, or when any entry fails to
         * read. Otherwise it returns every non-null node from parseAlbumNode.
         */
        public static ArrayList<AlbumNode> parseAlbumNodes(JSONObject info) {
            ArrayList<AlbumNode> list = null;
            try {

                JSONArray array = info.getJSONArray("node_list");
                if (array.length() != 0) {
                    ArrayList<AlbumNode> parsed = new ArrayList<AlbumNode>();
                    for (int i = 0, length = array.length(); i < length; i++) {
                        AlbumNode node = JsonBeanParser.parseAlbumNode(array.getJSONObject(i));
                        // parseAlbumNode may return null for an entry, and such entries are
                        // skipped rather than failing the list.
                        if (node != null) {
                            parsed.add(node);
                        }
                    }
                    // only handed out once every entry has been read
                    list = parsed;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;

        }

        /**
         * One page of albums, with the offset to request next and the server's has_next flag.
         */
        public static class AlbumPage {
            public ArrayList<AlbumNode> nodes;
            public String nextKey = "";
            public boolean hasNext = false;

            public AlbumPage(ArrayList<AlbumNode> nodes2, String next, boolean hasnext) {
                nodes = nodes2;
                nextKey = next;
                hasNext = hasnext;
            }
        }

        /**
         * Loads one page of albums. nextKey is a numeric offset and count -1 means 10000. The
         * cached reply for the same arguments supplies an update_key; when the server returns the
         * same key, the cached nodes are used instead of the fresh ones. The returned offset moves
         * on by the number of nodes actually returned, capped at count.
         */
        public static AlbumPage getAlbumPage(String nextKey, int count, int orderByCode, User user,
                ManagedDatabaseHolder handler) {
            String orderBy = sortFieldFor(orderByCode);
            String order = sortOrderFor(orderByCode);
            // Any empty or non-numeric key restarts from offset 0, which also keeps the
            // Integer.parseInt call below from seeing letters.
            if (TextUtils.isEmpty(nextKey) || !TextUtils.isDigitsOnly(nextKey)) {
                nextKey = "0";
            }
            // -1 stands for "all"; it is sent as a count of 10000.
            if (count == -1) {
                count = 10000;
            }
            ArrayList<AlbumNode> nodes = null;
            // The cache key joins the method, offset, count and sort code with no separator;
            // nextKey "20", count 10 and code 3 give "Album.getList20103".
            String keyname = "Album.getList" + nextKey + count + orderByCode;
            String updateKey = "";
            try {
                // A cached value that is not valid JSON throws here as ManagedRuntimeException; no
                // network fallback is tried.
                String cacheValue = GlobalTable.getValue(keyname, handler.getWritableDb());
                if (!TextUtils.isEmpty(cacheValue)) {
                    JSONObject info = new JSONObject(cacheValue);
                    nodes = AlbumApi.parseAlbumNodes(info);
                    updateKey = info.optString("update_key");
                }

            } catch (JSONException e) {
                throw new ManagedRuntimeException(e);
            }
            if (updateKey == null) {
                updateKey = "";
            }

            // update_key is sent so that the server's reply can show whether the page changed
            // since the cached copy.
            JSONObject info = ApiClient.getJsonObject(ApiClient.callApi(user.serverHost, "Album.getList", null,
                    MiscUtils.asArray("start", nextKey, "count", String.valueOf(count),
                            "order_by", orderBy, "order", order, "update_key", updateKey), null,
                    null, false, true, user), true, true);
            ArrayList<AlbumNode> albumNodes = AlbumApi.parseAlbumNodes(info);
            String returnKey = info.optString("update_key");

            // a matching update key means the cached page is still current
            if (updateKey.compareToIgnoreCase(returnKey) != 0 || TextUtils.isEmpty(returnKey)) {
                // A changed or empty returned key replaces the cached reply under the same key,
                // and the fresh nodes are kept.
                GlobalTable.putValue(keyname, info.toString(), handler.getWritableDb());
            } else {
                // Here the cached nodes replace the ones parsed from this reply.
                albumNodes = nodes;
            }
            // Both parse paths can give null, so the page always carries a list, possibly an empty
            // one.
            if (albumNodes == null) {
                albumNodes = new ArrayList<AlbumNode>();
            }
            // For example, nextKey "20" with count 10 gives "30" when ten nodes come back, and
            // "24" when four do.
            nextKey = String.valueOf(Integer.parseInt(nextKey)
                    + Math.min(count, albumNodes.size()));
            // hasNext is false when the reply lacks has_next.
            boolean hasMore = info.optBoolean("has_next", false);
            AlbumPage page = new AlbumPage(albumNodes, nextKey, hasMore);
            return page;
        }

    }

    /**
     * Photo listing, batch moves and recycling, counts, and the directory tree.
     */
    public static class PhotoApi {

        /**
         * Same contract as parseAlbumNodes: null for an empty list, a missing list or a bad entry,
         * and otherwise every non-null parsed PhotoNode.
         */
        public static ArrayList<PhotoNode> parsePhotoNodes(JSONObject info) {
            ArrayList<PhotoNode> list = null;
            try {
                JSONArray array = info.getJSONArray("node_list");
                if (array.length() != 0) {
                    ArrayList<PhotoNode> parsed = new ArrayList<PhotoNode>();
                    for (int i = 0, length = array.length(); i < length; i++) {
                        PhotoNode node = JsonBeanParser.parsePhotoNode(array.getJSONObject(i));
                        if (node != null) {
                            parsed.add(node);
                        }
                    }
                    // only handed out once every entry has been read
                    list = parsed;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;

        }

        public static class PhotoPage {
            public ArrayList<PhotoNode> nodes;
            public String nextKey = "";
            public boolean hasNext = false;

            public PhotoPage(ArrayList<PhotoNode> nodes2, String next, boolean hasMore) {
                nodes = nodes2;
                nextKey = next;
                hasNext = hasMore;
            }
        }

        /**
         * Loads one page of an album's photos. It follows the same cache and update_key scheme as
         * getAlbumPage, but pages by a "nid|timeline" cursor instead of an offset, and sorts by
         * the time field from extTimeFieldFor.
         */
        public static PhotoPage getPhotoPageByAlbum(String aid, String nextKey, int count,
                int orderByCode, User user, ManagedDatabaseHolder handler) {

            // Unlike getAlbumPage, this uses extTimeFieldFor, so the sort field is "add_time" only
            // for codes 4 and 5 and "ext_time" for every other code.
            String orderBy = extTimeFieldFor(orderByCode);
            String order = sortOrderFor(orderByCode);

            if (nextKey == null) {
                nextKey = "";
            }
            if (count == -1) {
                count = 10000;
            }
            ArrayList<PhotoNode> nodes = null;

            // The album id is part of the cache key, so different albums never share a cached
            // page.
            String keyname = "Photo.getListByAlbumId" + aid + nextKey + count + orderByCode;
            String updateKey = "";
            try {
                String cacheValue = GlobalTable.getValue(keyname, handler.getWritableDb());
                if (!TextUtils.isEmpty(cacheValue)) {
                    JSONObject info = new JSONObject(cacheValue);

                    nodes = PhotoApi.parsePhotoNodes(info);
                    updateKey = info.optString("update_key");
                }

            } catch (JSONException e) {
                throw new ManagedRuntimeException(e);
            }
            if (updateKey == null) {
                updateKey = "";
            }

            // the paging key has the form "nid|timeline"
            String nid = "";
            String timeline = "";
            if (nextKey.length() > 0) {
                // "|" is escaped because split takes a regex. A key such as "123|1400" gives nid
                // "123" and timeline "1400", while a key with any other number of parts sends both
                // fields empty.
                String[] term = nextKey.split("\\|");
                if (term.length == 2) {
                    nid = term[0];
                    timeline = term[1];
                }
            }

            // The V2 endpoint is called with is_web "0" and the cursor parts split out above.
            JSONObject info = ApiClient.getJsonObject(ApiClient.callApi(user.serverHost,
                    "Photo.getListByAlbumIdV2", null, MiscUtils.asArray("aid", aid,
                            "nid", nid, "timeline", timeline, "count", String.valueOf(count),
                            "order_by", orderBy, "order", order, "is_web", "0", "update_key",
                            updateKey), null, null, false, true, user), true, true);
            ArrayList<PhotoNode> pnodes = PhotoApi.parsePhotoNodes(info);
            String returnKey = info.optString("update_key");

            if (updateKey.compareToIgnoreCase(returnKey) != 0 || TextUtils.isEmpty(returnKey)) {
                GlobalTable.putValue(keyname, info.toString(), handler.getWritableDb());
            } else {
                pnodes = nodes;
            }
            if (pnodes == null) {
                pnodes = new ArrayList<PhotoNode>();
            }
            // The cursor is rebuilt only when the reply has both nid and timeline; otherwise the
            // caller's nextKey is returned unchanged.
            nid = info.optString("nid");
            timeline = info.optString("timeline");
            if (!TextUtils.isEmpty(nid) && !TextUtils.isEmpty(timeline)) {
                nextKey = nid + "|" + timeline;
            }
            boolean hasMore = info.optBoolean("has_next", false);
            PhotoPage page = new PhotoPage(pnodes, nextKey, hasMore);
            return page;
        }

        /**
         * Fetches photos by a "|"-joined id list. It returns null when the reply object is null or
         * its node_list is empty; count is not sent.
         */
        public static ArrayList<PhotoNode> getPhotosByNids(ArrayList<String> nids, int count,
                User user) {

            JSONObject info = ApiClient.getJsonObject(ApiClient.callApi(user.serverHost,
                    "Photo.getPhotoListByNids", null, MiscUtils.asArray("nids", joinIds(nids)),
                    null, null, false, true, user), true, true);
            // parsePhotoNodes can itself return null, so callers must handle null on both paths.
            return info != null ? PhotoApi.parsePhotoNodes(info) : null;
        }

        /**
         * Moves the listed photos to the recycle bin; the boolean comes from
         * ApiClient.checkJsonResponse.
         */
        public static boolean recyclePhotos(List<String> nids, User user)
                throws ManagedRuntimeException {
            ApiResponse response = ApiClient.callApi(user.serverHost, "Photo.recycleByNid", null,
                    MiscUtils.asArray("nids", joinIds(nids)), null, null, false, true, user);
            return ApiClient.checkJsonResponse(response);
        }

        /**
         * Moves the listed photos into the album aidDes and reports the result through
         * checkJsonResponse.
         */
        public static boolean movePhotos(ArrayList<String> nids, String aidDes, User user)
                throws ManagedRuntimeException {
            ApiResponse response = ApiClient.callApi(user.serverHost, "Photo.move", null,
                    MiscUtils.asArray("nids", joinIds(nids), "aid_des", aidDes), null, null, false,
                    true, user);
            return ApiClient.checkJsonResponse(response);

        }

        /**
         * Loads one page of the photo timeline with the same cursor and cache scheme as
         * getPhotoPageByAlbum. It also copes with a null reply: the cursor is reset to "", hasNext
         * is false, and an empty string is stored in the cache.
         */
        public static PhotoPage getPhotoTimeline(String nextKey, int count,
                int timelineCode, User user, ManagedDatabaseHolder handler) {
            if (nextKey == null) {
                nextKey = "";
            }
            if (count == -1) {
                count = 10000;
            }
            ArrayList<PhotoNode> nodes = null;

            // The cache key uses timelineCode, which is not sent to the server, so pages requested
            // with different codes are cached separately.
            String keyname = "Photo.getTimelineListV2" + nextKey + count + timelineCode;
            String updateKey = "";
            try {
                String cacheValue = GlobalTable.getValue(keyname, handler.getWritableDb());
                if (!TextUtils.isEmpty(cacheValue)) {
                    JSONObject info = new JSONObject(cacheValue);

                    nodes = PhotoApi.parsePhotoNodes(info);
                    updateKey = info.optString("update_key");
                }

            } catch (JSONException e) {
                throw new ManagedRuntimeException(e);
            }
            if (updateKey == null) {
                updateKey = "";
            }

            // With no usable cursor, the request starts from timeline "0" and an empty nid.
            String nid = "";
            String timeline = "0";
            if (nextKey.length() > 0) {
                String[] term = nextKey.split("\\|");
                if (term.length == 2) {
                    nid = term[0];
                    timeline = term[1];
                }
            }
            if (TextUtils.isEmpty(timeline)) {
                timeline = "0";
            }
            // No order fields are sent; the endpoint's own ordering applies.
            JSONObject info = ApiClient.getJsonObject(ApiClient.callApi(user.serverHost,
                    "Photo.getTimelineListV2", null, MiscUtils
                            .asArray("nid", nid, "timeline", timeline,
                                    "count", String.valueOf(count), "is_web", "0", "update_key",
                                    updateKey), null, null, false, true, user), true, true);
            String returnKey = null;
            ArrayList<PhotoNode> pnodes = null;
            // returnKey stays null when the reply is null, which makes the test below take the
            // cache-write branch.
            if (info != null) {
                pnodes = PhotoApi.parsePhotoNodes(info);
                returnKey = info.optString("update_key");
            }
            if (TextUtils.isEmpty(returnKey) || updateKey.compareToIgnoreCase(returnKey) != 0) {
                // The empty string stored for a null reply is skipped on the next read, because
                // the cache check uses TextUtils.isEmpty.
                GlobalTable.putValue(keyname, info == null ? "" : info.toString(),
                        handler.getWritableDb());
            } else {
                pnodes = nodes;
            }
            if (pnodes == null) {
                pnodes = new ArrayList<PhotoNode>();
            }
            nid = "";
            timeline = "";
            if (info != null) {
                nid = info.optString("nid");
                timeline = info.optString("timeline");

                if (!TextUtils.isEmpty(nid) && !TextUtils.isEmpty(timeline)) {
                    nextKey = nid + "|" + timeline;
                }
            } else {
                // A null reply resets the cursor, so the next call starts again from the
                // beginning.
                nextKey = "";
            }

            boolean hasMore = false;
            if (info != null) {
                hasMore = info.optBoolean("has_next", false);
            }
            PhotoPage page = new PhotoPage(pnodes, nextKey, hasMore);
            return page;
        }

        /**
         * Counts photos of the given type in an album; an empty or null aid is sent as "0". The
         * integer comes from ApiClient.getIntData.
         */
        public static int getPhotoCount(String aid, int type, User user) {
            // "0" is sent in place of an empty album id.
            if (TextUtils.isEmpty(aid)) {
                aid = "0";
            }
            ApiResponse response = ApiClient.callApi(user.serverHost, "Photo.getPhotoCount", null,
                    MiscUtils.asArray("aid", aid, "type", String.valueOf(type)), null, null, false,
                    true, user);
            return ApiClient.getIntData(response);
        }

        /**
         * Turns node_list entries into SimpleNode records: fname becomes path, plus fhash and
         * fsize. It returns null for an empty list or on any JSON error, including an fattr that
         * is not valid JSON.
         */
        public static ArrayList<SimpleNode> parseSimpleNodes(JSONObject info) {
            ArrayList<SimpleNode> list = null;
            try {
                JSONArray array = info.getJSONArray("node_list");
                if (array.length() != 0) {
                    ArrayList<SimpleNode> parsed = new ArrayList<SimpleNode>();
                    for (int i = 0, length = array.length(); i < length; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        SimpleNode node = new SimpleNode();
                        node.path = obj.optString("fname");
                        node.fhash = obj.optString("fhash");
                        node.fsize = obj.optLong("fsize");
                        // Only an fattr longer than one character is parsed. For "{}",
                        // photoCompress is 0, real_fhash is "" and real_fsize is 0, because
                        // optString and optLong defaults apply. A missing or one-character fattr
                        // instead copies fhash and fsize.
                        String attrString = obj.optString("fattr");
                        if (!TextUtils.isEmpty(attrString) && attrString.length() > 1) {
                            JSONObject attr = new JSONObject(attrString);
                            node.photoCompress = attr.optInt("photo_compress");
                            node.real_fhash = attr.optString("real_fhash");
                            node.real_fsize = attr.optLong("real_fsize");
                        } else {
                            node.photoCompress = 0;
                            node.real_fhash = node.fhash;
                            node.real_fsize = node.fsize;
                        }
                        // Entries without a file name are dropped, while the rest of the list is
                        // kept.
                        if (!TextUtils.isEmpty(node.path)) {
                            parsed.add(node);
                        }
                    }
                    // only handed out once every entry has been read
                    list = parsed;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }

        /**
         * One page of the directory tree, with the "nid|timeline" cursor to request next and the
         * has_next flag.
         */
        public static class SimpleNodePage {
            public ArrayList<SimpleNode> nodes;
            public String nextKey = "";
            public boolean hasNext = false;

            public SimpleNodePage(ArrayList<SimpleNode> nodes, String next, boolean hasNext) {
                this.nodes = nodes;
                nextKey = next;
                this.hasNext = hasNext;
            }
        }

        /**
         * Pages through the directory tree with a "nid|timeline" cursor and the update_key cache,
         * always sending type "0". A null reply yields an empty page with an empty cursor and
         * leaves the cache untouched.
         */
        public static SimpleNodePage getDirTree(String nextKey, int count, User user,
                ManagedDatabaseHolder handler) {
            if (nextKey == null) {
                nextKey = "";
            }
            if (count == -1) {
                count = 10000;
            }
            ArrayList<SimpleNode> nodes = null;

            // The cache key uses only the cursor and count; there is no sort code here.
            String keyname = "Photo.rebuildDirTree" + nextKey + count;
            String updateKey = "";
            try {
                String cacheValue = GlobalTable.getValue(keyname, handler.getWritableDb());

                // Only a null cache value skips parsing here; the other page loaders also skip an
                // empty string.
                if (cacheValue != null) {
                    JSONObject info = new JSONObject(cacheValue);

                    nodes = PhotoApi.parseSimpleNodes(info);
                    updateKey = info.optString("update_key");
                }

            } catch (JSONException e) {
                throw new ManagedRuntimeException(e);
            }
            if (updateKey == null) {
                updateKey = "";
            }

            String nid = "";
            String timeline = "0";
            if (nextKey.length() > 0) {
                String[] term = nextKey.split("\\|");
                if (term.length == 2) {
                    nid = term[0];
                    timeline = term[1];
                }
            }

            // As in getPhotoTimeline, a missing cursor starts at timeline "0".
            JSONObject info = ApiClient.getJsonObject(ApiClient.callApi(user.serverHost,
                    "Photo.rebuildDirTree", null, MiscUtils.asArray("nid", nid,
                            "timeline", timeline, "count", String.valueOf(count), "update_key",
                            updateKey, "type", "0"), null, null, false, true, user), true, true);
            SimpleNodePage snodes = null;
            // Every cache write and cursor update happens inside this branch, so a null reply
            // changes nothing stored.
            if (info != null) {
                ArrayList<SimpleNode> version2SNodes = PhotoApi.parseSimpleNodes(info);
                String returnKey = info.optString("update_key");
                if (updateKey.compareToIgnoreCase(returnKey) != 0 || TextUtils.isEmpty(returnKey)) {
                    GlobalTable.putValue(keyname, info.toString(), handler.getWritableDb());
                } else {
                    version2SNodes = nodes;
                }
                if (version2SNodes == null) {
                    version2SNodes = new ArrayList<SimpleNode>();
                }
                // As with the photo pages, the cursor advances only when the reply carries both
                // parts, and otherwise keeps the caller's value.
                nid = info.optString("nid");
                timeline = info.optString("timeline");
                if (!TextUtils.isEmpty(nid) && !TextUtils.isEmpty(timeline)) {
                    nextKey = nid + "|" + timeline;
                }

                boolean hasNext = info.optBoolean("has_next",
                        false);
                snodes = new SimpleNodePage(version2SNodes, nextKey, hasNext);
            } else {
                // The fallback page has an empty cursor, so the caller's next request starts from
                // the beginning.
                snodes = new SimpleNodePage(new ArrayList<SimpleNode>(), "", false);
            }

            return snodes;
        }

    }

}
