/*
 * Process-wide singleton that holds the current login, persists it in LoginPreferences, writes Q,
 * T and qid cookies for a fixed host list and notifies registered listeners. A login runs from a
 * token refresh or a supplied token result, through a security-info request, to onLoginSucceeded.
 * That step saves preferences and cookies, hands the new in-memory info to
 * ThreadUtils.runOnMainThread and registers the account with AccountSessionManager. The
 * constructor restores a saved login from preferences. Listeners receive the pending login reason,
 * which is then reset.
 */
package com.qihoo360.accounts.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.StringUtils;
import com.qihoo.utils.ToastUtils;
import com.qihoo.utils.thread.ThreadUtils;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.session.AccountSessionManager;
import com.qihoo360.accounts.ui.view.UCActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserLoginManager {

    /**
     * Hosts that receive the login cookies on login and have them removed on logout.
     */
    public static final String[] hosts = new String[]{"api.cloud.example", "test1.apps.example", "openbox.apps.example"};

    /**
     * Used as a concurrent set: the value is a fixed string and only the keys matter, so adding
     * the same listener twice keeps one entry, and iteration tolerates listeners being added or
     * removed meanwhile.
     */
    private final Map<LoginStateListener, String> listeners = new ConcurrentHashMap<LoginStateListener, String>();
    private static UserLoginManager instance;

    private AccountSessionManager accountManager;
    private Context appContext;
    /**
     * Current login, or null when logged out. isLoggedIn tests only this field, which
     * LoginInfoSetter and LogoutTask write.
     */
    UserLoginInfo loginInfo;
    private SsoLogin launcher;
    /**
     * Passed to listeners on the next notification and then reset to an empty string, so a reason
     * applies to one notification only.
     */
    private Object loginReason; // 用于存放登录原因的fiel

    /**
     * Created lazily, so the first call also performs the constructor's preference loading.
     */
    public static UserLoginManager getInstance() {
        if (instance == null) {
            synchronized (UserLoginManager.class) {
                if (instance == null) {
                    instance = new UserLoginManager();
                }
            }
        }
        return instance;
    }

    private UserLoginManager() {
        appContext = AppContext.getAppContext();
        accountManager = new AccountSessionManager(appContext);
        launcher = new SsoLogin();

        // 如果偏好里面包含登录信息, 则把登录信息加载到内存中来
        if (hasSavedCredentials()) {
            // Reached only when hasSavedCredentials found an account and a qt that splits into
            // non-empty q and t.
            String account = LoginPreferences.getPreference(appContext, "account");
            String qid = LoginPreferences.getPreference(appContext, "qid");
            String qt = LoginPreferences.getPreference(appContext, "qt");
            String username = LoginPreferences.getPreference(appContext, "user_name");
            String loginEmail = LoginPreferences.getPreference(appContext, "login_email");
            String realName = LoginPreferences.getPreference(appContext, "nick_name");
            String avator = LoginPreferences.getPreference(appContext, "head_pic");
            String mobile = LoginPreferences.getPreference(appContext, "mobile");
            int accountType = getAccountType(username);
            // "0" means default avatar, matching what onLoginSucceeded writes; an empty or missing
            // flag reads as not default.
            boolean isDefaultAvatar = "0".equals(LoginPreferences.getPreference(appContext, "head_flag"));

            // Falls back to the current device model when no model was saved.
            String model = LoginPreferences.getPreference(appContext, "model", Build.MODEL);
            saveLoginInfo(account, qid, qt, username, loginEmail, realName, avator, mobile, accountType,
                    isDefaultAvatar, model);

            // A saved login without a model entry gets its cookies rewritten from qid and qt. Once
            // onLoginSucceeded has stored a model, this step is skipped.
            if (!LoginPreferences.hasPreference(appContext, "model")) {
                setLoginCookies(qid, qt);
            }
        }
    }

    public AccountSessionManager getAccountManager() {
        return accountManager;
    }

    public void addListener(LoginStateListener listener) {
        listeners.put(listener, "userLoginManager");
    }

    public void removeListener(LoginStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Every listener gets the same reason. Because of the reset afterwards, a later notification
     * without a new reason passes an empty string.
     */
    private void notifyListeners(boolean isLoggedIn) {
        Iterator<LoginStateListener> entryIt = listeners.keySet().iterator();
        while (entryIt.hasNext()) {
            LoginStateListener listener = entryIt.next();
            listener.onLoginStateChanged(isLoggedIn, loginReason);
        }
        loginReason = "";
    }

    public UserLoginInfo getLoginInfo() {
        Logger.trace("getUserLoginInfo");
        return loginInfo;
    }

    public void saveLoginInfo(String account, String qid, String qt, String username, String loginEmail,
                              String realname, String avator, String mobile, int accountType, boolean isDefaultAvatar,
                              String model) {
        // update usercenter login status
        final UserLoginInfo userLoginInfo = new UserLoginInfo();
        userLoginInfo.account = account;
        userLoginInfo.qid = qid;
        userLoginInfo.qt = qt;
        userLoginInfo.username = username;
        userLoginInfo.loginEmail = loginEmail;
        userLoginInfo.nickName = realname;
        userLoginInfo.avatar = avator;
        userLoginInfo.mobile = mobile;
        userLoginInfo.isDefaultAvatar = isDefaultAvatar;
        userLoginInfo.model = model;

        // loginInfo is assigned by the handed-over LoginInfoSetter, so the new value is visible
        // only once that runnable has run.
        ThreadUtils.runOnMainThread(new LoginInfoSetter(this, userLoginInfo));
    }

    public boolean isLoggedIn() {
        Logger.trace("getUserLoginInfo");
        return loginInfo != null;
    }

    public void handleAccountInvalid() {
        Logger.trace("accountInvalid");
        if (isLoggedIn()) {
            ToastUtils.show(appContext, R.string.user_center_select_account_expired, Toast.LENGTH_SHORT);
            logout();
        }
    }

    public void logout() {
        if (isLoggedIn()) {
            // Removes the locally stored account from the session manager before in-memory state
            // is cleared.
            QihooAccount account = accountManager.getLocalAccount(appContext);

            accountManager.removeAccount(account);

            // LogoutTask still needs loginInfo set to read its qid. The preference, cookie and
            // listener steps below do not wait for it.
            ThreadUtils.runOnMainThread(new LogoutTask(this));
            LoginPreferences.savePreference(appContext, "qt", "");
            LoginPreferences.savePreference(appContext, "qid", "");
            LoginPreferences.savePreference(appContext, "account", "");
            LoginPreferences.savePreference(appContext, "nick_name", "");
            LoginPreferences.savePreference(appContext, "user_name", "");
            LoginPreferences.savePreference(appContext, "head_pic", "");
            LoginPreferences.savePreference(appContext, "head_flag", "");
            LoginPreferences.savePreference(appContext, "level", "");
            clearLoginCookies();
            // Listeners receive false together with whatever loginReason was pending, which is
            // then reset.
            notifyListeners(false);
        }
    }

    public void openLoginPage(Context context) {
        Intent i = new Intent(context, UCActivity.class);
        i.putExtra(IntentKeys.EXTRA_NAME, IntentKeys.EXTRA_VALUE);
        i.putExtra(IntentKeys.EXTRA_DATA, "");
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as the
        // application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * account falls back to user_name only when it is null, so an empty saved account is not
     * replaced and yields false. When both are missing, the result is false whatever qt holds.
     */
    private boolean hasSavedCredentials() {
        String account = LoginPreferences.getPreference(appContext.getApplicationContext(), "account");
        if (account == null) {
            account = LoginPreferences.getPreference(appContext.getApplicationContext(), "user_name");
        }
        String qt = LoginPreferences.getPreference(appContext.getApplicationContext(), "qt");
        // parseToken splits the combined qt into its q and t parts, and both must be non-empty.
        String[] tokens = accountManager.parseToken(qt);
        String q = tokens[0];
        String t = tokens[1];
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(q) && !TextUtils.isEmpty(t)) {
            return true;
        }
        return false;
    }

    public void autoLoginFromPreference(boolean explicitlyTerminated) {
        if (Logger.isDebug()) {
            Logger.debug("userLoginManager", "autoLoginFromPreference");
        }
        // Set before the refresh so that listeners notified when this login completes receive
        // "autoLogin". If no request starts, the value stays pending for the next notification.
        loginReason = "autoLogin";

        String account = LoginPreferences.getPreference(appContext.getApplicationContext(), "account");
        if (account == null) {
            account = LoginPreferences.getPreference(appContext.getApplicationContext(), "user_name");
        }
        String qt = LoginPreferences.getPreference(appContext.getApplicationContext(), "qt");

        if (Logger.isDebug()) {
            Logger.debug("userLoginManager", "autoLogin, account = " + account);
        }
        autoLoginWithToken(account, qt);
    }

    /**
     * 自动登录：判断参数account/qt，如果不合法，则不处理。
     *
     * @param account 帐号名称
     * @param qt      qt
     */
    public void autoLoginWithToken(String account, String qt) {
        // Invalid input returns silently: an empty account or qt, or a qt whose q or t part is
        // empty, starts no request, so no callback fires.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(qt)) {
            String[] tokens = accountManager.parseToken(qt);
            String q = tokens[0];
            String t = tokens[1];
            if (!TextUtils.isEmpty(q) && !TextUtils.isEmpty(t)) {
                Logger.trace("autoLogin");
                // Each call builds a new AuthClient, and AutoLoginCallback carries its result back
                // into this manager.
                AuthClient client = new AuthClient(appContext, AccountSessionManager.buildAuthConfig(),
                        Looper.getMainLooper(), new AutoLoginCallback(this));
                client.refresh(account, q, t, null, "q");
            }
        }
    }

    public void showLoginUi(Context context) {
        launcher.start3(context);
    }

    public void onUserTokenReceived(AuthResult info) {
        // Empty hook.
    }

    public void loginWithTokenInfo(AuthResult userTokenM, Activity activity) {
        UserLoginInfo userTokenInfo = convertToLoginInfo(userTokenM);
        loginWithUserInfo(userTokenInfo, activity);
    }

    private int getAccountType(String username) {
        String accountType = "4";
        if (isAllDigits(username) && username.length() >= 1) {
            accountType = "2";
        } else if (username.contains("@")) {
            accountType = "1";
        }
        return Integer.parseInt(accountType);
    }

    private boolean isAllDigits(String string) {
        // [0-9]* accepts the empty string, which is why getAccountType also checks the length.
        Pattern p = Pattern.compile("[0-9]*");
        return p.matcher(string).matches();
    }

    /**
     * account and username are carried separately; qt rejoins q and t with makeToken so
     * parseToken can split it again.
     */
    UserLoginInfo convertToLoginInfo(AuthResult userTokenM) {
        UserLoginInfo userTokenInfo = new UserLoginInfo();
        userTokenInfo.account = userTokenM.account;
        userTokenInfo.qid = userTokenM.qid;
        // mobile is left unset; the security-info response later supplies it to onLoginSucceeded.
        // model is the current device model.
        userTokenInfo.qt = accountManager.makeToken(userTokenM.q, userTokenM.t);
        userTokenInfo.username = userTokenM.username;
        userTokenInfo.loginEmail = userTokenM.loginEmail;
        userTokenInfo.nickName = userTokenM.nickName;
        userTokenInfo.avatar = userTokenM.avatarUrl;
        userTokenInfo.model = Build.MODEL;
        userTokenInfo.isDefaultAvatar = userTokenM.isDefaultAvatar;

        return userTokenInfo;
    }

    public void loginWithUserInfo(UserLoginInfo userInfo, Activity activity) {
        // An empty account falls back to username, e.g. account "" with username "alice" gives
        // "alice".
        final String account = TextUtils.isEmpty(userInfo.account) ? userInfo.username : userInfo.account;
        final String qid = userInfo.qid;
        final String qt = userInfo.qt;
        final String username = userInfo.username;
        final String loginEmail = userInfo.loginEmail;
        final String realname = userInfo.nickName;
        final String avator = userInfo.avatar;
        final String model = userInfo.model;
        // accountType is derived from username here rather than read from userInfo.
        final int accountType = getAccountType(username);
        final boolean isDefaultAvatar = userInfo.isDefaultAvatar;
        // Without both qid and qt, nothing is requested, so the login does not complete and the
        // activity is not finished.
        if (!TextUtils.isEmpty(qid) && !TextUtils.isEmpty(qt)) {
            // get user security info and attach account
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("qid", qid));
            String[] tokens = accountManager.parseToken(qt);
            String q = tokens[0];
            String t = tokens[1];
            // The request carries qid as a parameter, the q and t parts of qt as the Q and T
            // cookies, and asks for the secmobile field.
            Map<String, String> cookies = new HashMap<String, String>();
            cookies.put("Q", q);
            cookies.put("T", t);

            // SecurityInfoCallback calls onLoginSucceeded on both success and error, so once this
            // request is answered the login completes either way.
            accountManager.createAuthClient(appContext,
                    new SecurityInfoCallback(this, account, qid, qt, username, loginEmail, realname, avator,
                            accountType, isDefaultAvatar, model, activity))
                    .request("CommonAccount.getSecurityInfo", params, cookies, new ArrayList<String>(),
                            CoreConstant.ResponseDataType.RESPONSE_STRING, "secmobile");
        }
    }

    /**
     * Final step reached from SecurityInfoCallback. It persists the fields, writes cookies, hands
     * over the in-memory info, notifies listeners and finally registers the account with the
     * session manager.
     */
    public void onLoginSucceeded(String account, String qid, String qt, String username, String loginEmail,
                                 String realname, String avator, String mobile, int accountType, boolean isDefaultAvatar,
                                 String model) {

        com.umeng.analytics.MobclickAgent.onEvent(AppContext.getAppContext(), "login_succ");

        if (Logger.isDebug()) {
            Logger.info("userLoginManager", "getSecurityInfo, account = " + account + ", = qid " + qid + ", username = "
                    + username + ", email = " + loginEmail + ", nickName = " + realname + ", avatar = " + avator
                    + ", mobile = " + mobile + ", isDefaultAvatar = " + isDefaultAvatar);
        }
        // Every key is written on each login, so each value replaces the previous login's.
        saveSetting("account", account);
        saveSetting("qid", qid);
        saveSetting("qt", qt);
        saveSetting("user_name", username);
        saveSetting("login_email", loginEmail);
        saveSetting("nick_name", realname);
        saveSetting("head_pic", avator);
        saveSetting("mobile", mobile);
        // Stored as "0" for a default avatar and "1" otherwise; the constructor reads it back by
        // comparing with "0".
        saveSetting("head_flag", isDefaultAvatar ? "0" : "1");
        // An empty model falls back to the saved model, then to Build.MODEL. Storing it also stops
        // the constructor from rewriting cookies on the next start.
        String modelTemp = model;
        if (TextUtils.isEmpty(model)) {
            modelTemp = LoginPreferences.getPreference(appContext, "model", Build.MODEL);
        }
        saveSetting("model", modelTemp);

        LoginPreferences.removePreference(appContext, "account_pwd");

        // q and t are needed below to build the QihooAccount; setLoginCookies parses qt on its
        // own.
        String[] tokens = accountManager.parseToken(qt);
        String q = tokens[0];
        String t = tokens[1];
        setLoginCookies(qid, qt);

        saveLoginInfo(account, qid, qt, username, loginEmail, realname, avator, mobile, accountType, isDefaultAvatar,
                modelTemp);
        // Listeners are notified right after saveLoginInfo hands off the new info, so loginInfo is
        // not necessarily assigned yet when they run.
        notifyListeners(true);
        onStateChanged(true, qid);
        // Registering the account comes last, and its failure is only logged, so a login already
        // saved and announced is not undone.
        try {
            Bundle userdata = new Bundle();
            // Empty fields are left out of the bundle rather than stored as empty strings.
            putIfNotEmpty(userdata, "key_username", username);
            putIfNotEmpty(userdata, "key_loginemail", loginEmail);
            putIfNotEmpty(userdata, "key_nickname", realname);
            putIfNotEmpty(userdata, "key_avatorurl", avator);
            QihooAccount qihooAccount = new QihooAccount(account, qid, q, t, false, userdata);
            accountManager.addAccount(qihooAccount);
        } catch (Exception e) {
            if (Logger.isDebug()) {
                Logger.debug("userLoginManager", "getSecurityInfo tryAttachAccount failed.", e);
            }
        }
    }

    public void onStateChanged(boolean stats, String qid) {
        // Empty hook.
    }

    /**
     * Does nothing unless both qid and qt are non-empty; otherwise it adds Q, T and qid cookies
     * for each host in hosts.
     */
    private void setLoginCookies(String qid, String qt) {
        if (!TextUtils.isEmpty(qid) && !TextUtils.isEmpty(qt)) {
            String[] tokens = accountManager.parseToken(qt);
            String q = tokens[0];
            String t = tokens[1];
            LoginCookieManager cookieMgr = new LoginCookieManager(appContext);

            cookieMgr.addCookieForDomains("Q", q, hosts);
            cookieMgr.addCookieForDomains("T", t, hosts);
            cookieMgr.addCookieForDomains("qid", qid, hosts);
        }
    }

    /**
     * Removes rather than overwrites: each of the three names that setLoginCookies writes is
     * removed under the key derived from each host.
     */
    private void clearLoginCookies() {
        LoginCookieManager cookieMgr = new LoginCookieManager(appContext);
        cookieMgr.addEncodedCookieForDomains("Q", hosts);
        cookieMgr.addEncodedCookieForDomains("T", hosts);
        cookieMgr.addEncodedCookieForDomains("qid", hosts);
    }

    private void putIfNotEmpty(Bundle bundle, String key, String value) {
        if (!StringUtils.isEmpty(value)) {
            bundle.putString(key, value);
        }
    }

    private void saveSetting(String key, String val) {
        // Values that StringUtils.isEmpty reports as empty are saved as an empty string.
        if (StringUtils.isEmpty(val)) {
            val = "";
        }
        LoginPreferences.savePreference(appContext, key, val);
    }

    /**
     * Lets callers rebroadcast a state; listeners receive the pending loginReason, which is then
     * reset.
     */
    public void dispatchLoginState(boolean isLoggedIn) {
        notifyListeners(isLoggedIn);
    }


    /**
     * Receives the new state and the login reason pending at notification time, e.g. "autoLogin"
     * after an automatic login, otherwise an empty string or the initial null.
     */
    public interface LoginStateListener {
        void onLoginStateChanged(boolean isLogged, Object arg);
    }

}
