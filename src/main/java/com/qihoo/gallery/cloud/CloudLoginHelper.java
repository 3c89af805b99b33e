/*
 * Signs the user into the cloud service and tracks the result in a static flag that only
 * notifyLoginSuccess sets true. login reuses a cached qid, token and uid with no network call when
 * they match. Otherwise loginByQid fetches a token over Volley, TokenResponseListener passes it to
 * loginByToken, and CloudLoginCallback stores the new credentials and calls notifyLoginSuccess.
 * Success and logout send the same broadcast with no extras, so receivers must read isLoggedIn.
 * CloudClientHolder must be initialised before any method here that uses its client.
 */
package com.qihoo.gallery.cloud;

import com.qihoo.gallery.config.Servers;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.qihoo.flexcloud.module.account.login.AccountListener;
import com.qihoo.flexcloud.module.account.login.CloudAccount;
import com.qihoo.gallery.data.bucket.BackupDataManager;
import com.qihoo.gallery.prefs.GalleryPrefs;
import com.qihoo.gallery.yunpan.BackupAndRestoreManager;
import com.qihoo.gallery.yunpan.CloudPhotoManager;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo360.accounts.login.UserLoginInfo;

public class CloudLoginHelper {

    public static String TAG = "CloudServiceLoginHelper";
    public static String loginStateAction = "BROADCAST_ACTION_CLOUD_LOGIN_STATE_CHANGED";
    /**
     * new Handler() binds to the looper of the thread that first loads this class, so that thread
     * must have one; ReLoginTask runs there.
     */
    final static Handler mainHandler = new Handler();
    static boolean loggedIn = false;
    /**
     * Passed to the SDK only on the cached-credential path; it queues a qid re-login when the SDK
     * asks for one.
     */
    public static AccountListener reLoginListener = new CloudAccountListener();

    private static String buildLoginUrl(String qid) {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(Servers.cloudLogin() + "/intf.php?method=User.login&qid=");
        // Only the qid varies; every other query parameter is fixed text.
        strBuf.append(qid).append("&devtype=android&v=1.5.1&devid=YOUR_DEVICE_ID&devname=MI+4LTE&rtick=72330276830770944&appid=YOUR_APP_ID&ofmt=json&pid=home&sign=1&");
        return strBuf.toString();
    }

    public static void login(UserLoginInfo loginInfo) {
        // Cleared first so that isLoggedIn reports false until one of the paths below succeeds.
        loggedIn = false;
        String strOldQid = GalleryPrefs.getString("pref_last_qid","");
        String strOldToken = GalleryPrefs.getString("pref_last_token","");
        String strOldUid = GalleryPrefs.getString("pref_last_uid","");
        Logger.debug(TAG, "strOldQid = " + strOldQid + " strOldToken = "
                + (TextUtils.isEmpty(strOldToken) ? "" : "***")
                + " strOldUid = " + strOldUid);
        // The cached path needs a case-insensitive qid match and a non-empty stored uid and token;
        // a stored "AB12" matches an incoming "ab12". On first run the stored values default to
        // empty strings, so the qid path is taken.
        if (loginInfo.qid.equalsIgnoreCase(strOldQid) && !TextUtils.isEmpty(strOldUid)
                && !TextUtils.isEmpty(strOldToken)) {
            loginByTokenAndUid(strOldToken, strOldUid);
        } else {
            loginByQid(loginInfo);
        }
    }

    public static void loginByQid(UserLoginInfo loginInfo) {
        Logger.debug(TAG, "changeQid2Yun");
        JsonObjectRequest request = new JsonObjectRequest(buildLoginUrl(loginInfo.qid), null,
                new TokenResponseListener(loginInfo), new LoginErrorListener());
        // Tagged so that queued login requests can be cancelled together by tag.
        request.setTag((Object)TAG);
        VolleyHttpClient.getInstance().addToQueue(request);
    }

    public static void logout() {
        CloudClientHolder.getInstance().getFlexCloudClient().getCloudModule().logout(AppContext.getAppContext());
        // The SDK logout and the flag clear happen before the broadcast, so receivers see false;
        // backup is stopped last.
        loggedIn = false;

        BackupDataManager.getInstance().onLogout();

        Intent intent = new Intent(loginStateAction);
        LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);

        BackupAndRestoreManager.getInstance().stopBackup();
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    static void loginByToken(String strToken, String qid) {
        Logger.debug(TAG, "loginCloudServiceByToken");
        CloudAccount loginRequest = new CloudAccount();
        loginRequest.token = strToken;
        CloudClientHolder.getInstance().getFlexCloudClient().getCloudModule().login(loginRequest, new CloudLoginCallback(strToken, qid), null);
    }

    private static void loginByTokenAndUid(String strToken, String strUid) {
        Logger.debug(TAG, "loginCloudServiceByTokenAndUid");
        CloudAccount loginRequest = new CloudAccount();
        loginRequest.uid = strUid;
        loginRequest.token = strToken;
        CloudClientHolder.getInstance().getFlexCloudClient().getCloudModule().setAccount(loginRequest, reLoginListener);
        // Success is reported at once from the cached values; nothing here contacts the server.
        notifyLoginSuccess();
    }

    static void saveLoginInfo(String strToken, String strUid, String qid) {
        Logger.debug(TAG, "saveCloudServiceLoginInfo");
        GalleryPrefs.putString("pref_last_qid",qid);
        GalleryPrefs.putString("pref_last_token",strToken);
        GalleryPrefs.putString("pref_last_uid", strUid);
    }

    static void notifyLoginSuccess() {
        Logger.debug(TAG, "notifyLoginSuc");
        // The flag is set before the broadcast so that receivers see true; the photo client and
        // the backup manager are updated after it.
        loggedIn = true;
        Intent intent = new Intent(loginStateAction);
        LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
        CloudPhotoManager.getInstance().setPhotoClient(CloudClientHolder.getInstance().getFlexCloudClient().getPhotoModule());

        BackupDataManager.getInstance().onAccountLoggedIn();
    }

}
