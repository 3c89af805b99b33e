/*
 * Registers or logs in a phone user by sending an upline SMS that carries a random code, then
 * polling the account server until it reports the outcome. start sends the SMS and schedules the
 * first poll. Each poll runs through RegisterHandler on the main looper and issues an RPC whose
 * reply RegisterRpcListener passes to handleResult. handleResult then reschedules, fails, fetches
 * profile data for a new account, or logs in with a temporary token for an existing one. The
 * stopped, timedOut and registerSuccess flags are shared with the listeners to suppress late or
 * repeated results.
 */
package com.qihoo360.accounts.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.qihoo.utils.Logger;
import com.qihoo.utils.Md5Utils;
import com.qihoo.utils.ScreenUtils;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.session.AccountSessionManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 手机短信验证码注册。
 */
public class SmsRegister {

    private static final String TAG = "UplineSmsRegister";

    /**
     * Overall polling window in milliseconds, counted from startTime; a still-pending reply that
     * arrives after it ends the flow with onFail.
     */
    private static final int REGISTER_CHECK_TIME = 60 * 1000;

    /**
     * If no RPC reply arrives within 20 seconds of a request, message 1 fires and checkTimeOut
     * ends the flow.
     */
    private static final int RPC_TIME_OUT = 20 * 1000;

    private int pollCount = 0;

    /**
     * 关闭操作，防重入。
     */
    private boolean stopped;

    /**
     * 超时。
     */
    boolean timedOut;

    /**
     * RPC是否已经成功返回。
     */
    boolean registerSuccess;

    /**
     * Decimal string made from a random int's absolute value, created on each start; it goes into
     * the SMS body and into every status poll as the randCode argument.
     */
    private String randCode;

    private Context context;

    private Callback callback;

    /**
     * Set only by the first startCheck, so the 60 s window counts from start and includes the
     * initial 5 s delay.
     */
    private long startTime;

    /**
     * Bound to the main looper, so polls, timeouts and everything they call run on the main thread
     * whichever thread called start.
     */
    private Handler handler = new RegisterHandler(this, Looper.getMainLooper());

    public SmsRegister(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 开始注册。
     */
    public void start() {
        randCode = String.valueOf(Math.abs(new SecureRandom().nextInt()));

        // Clearing both flags lets a stopped or timed-out instance be started again;
        // registerSuccess is cleared separately by each poll.
        stopped = false;
        timedOut = false;

        sendUplineSms();

        // The first poll runs after 5 s, and first=true records startTime.
        startCheck(true, 5000);
    }

    /**
     * 发短信。
     */
    private void sendUplineSms() {
        try {
            // Three ##-separated fields: a fixed mode word, the random code and an app source
            // value. A send failure is only logged, and polling starts anyway.
            String verifyMessage = "%s##%s##%s##log in with Example";
            verifyMessage = String.format(verifyMessage, "auto", randCode, "APP_FROM_PLACEHOLDER");
            Logger.debug(TAG, "send msg.");

            verifyMessage = new String(verifyMessage.getBytes("UTF-8"), "GB2312");
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage("5550100", null, verifyMessage, null, null);
        } catch (Exception e) {
            if (Logger.isDebug()) {
                Logger.debug(TAG, "uplineSmsRegister failed.", e);
            }
        }
    }

    /**
     * Schedules one poll as message 0; a poll already pending is removed first, so at most one is
     * ever queued. Nothing is scheduled after stopCheck.
     */
    private void startCheck(boolean first, long delay) {
        Logger.debug(TAG, "startCheck(), isFirst:" + first + " , delay:" + delay);

        handler.removeMessages(0);

        if (first) {
            // 开始的时间。
            startTime = System.currentTimeMillis();
        }
        long duration = System.currentTimeMillis() - startTime;
        if (!stopped) {
            Logger.debug(TAG, "check result");
            handler.sendEmptyMessageDelayed(0, delay);
        }
    }

    /**
     * Sets stopped so that startCheck schedules nothing more, and drops any queued poll. A pending
     * message 1 then finds stopped and returns, but an RPC reply already in flight is ignored only
     * once timedOut is set.
     */
    void stopCheck(boolean callFail) {
        Logger.debug(TAG, "stopCheck callFail:" + callFail);

        stopped = true;
        handler.removeMessages(0);
        if (callFail) {
            if (callback != null) {
                Logger.debug(TAG, "callback onFail");
                callback.onFail();
            }
        }
    }

    /**
     * Runs from message 1, 20 s after the latest poll request. It returns when that request
     * already got a reply body or the flow was stopped, and otherwise fails the flow.
     */
    final void checkTimeOut() {
        if (registerSuccess || stopped) {
            Logger.debug(TAG, "checkTimeOut(), return immediately , mStopped:" + stopped
                    + " , mRegisterSuccess:" + registerSuccess + " ,thread:" + Thread.currentThread());
            return;
        }
        Logger.debug(TAG, "checkTimeOut(), start to stopCheck() , mStopped:" + stopped + " , mRegisterSuccess:"
                + registerSuccess + " ,thread:" + Thread.currentThread());
        stopCheck(true);
        // Set after stopCheck, so late RPC callbacks see timedOut and are ignored rather than
        // reporting a second result.
        timedOut = true;
    }

    final void requestRegisterResult() {
        // Cleared on each poll so the timeout armed below covers this request; the listener sets
        // it again when a reply body arrives.
        registerSuccess = false;

        // RPC请求注册结果。
        AccountSessionManager mgr = UserLoginManager.getInstance().getAccountManager();
        // When the manager or client is null, no request is sent and no timeout is armed, so this
        // run produces no further message.
        if (mgr != null) {
            AuthClient authClient = mgr.createAuthClient(context,
                    new RegisterRpcListener(this));
            if (authClient != null) {
                List<NameValuePair> args = new ArrayList<NameValuePair>(2);
                args.add(new BasicNameValuePair("randCode", randCode));
                String deviceId = ScreenUtils.getDeviceId(context);
                // mid is the MD5 of the device id and goes to the server alongside randCode.
                String mid = Md5Utils.md5(deviceId);
                args.add(new BasicNameValuePair("mid", mid));
                Logger.debug(TAG,
                        "request(), request register result, mRpcSuccess:" + registerSuccess);
                authClient.request("CommonAccount.checkMobileSmsReg", args, null,
                        CoreConstant.ResponseDataType.RESPONSE_JSONOBJECT);

                // Re-arming replaces the previous request's timeout, so only the latest poll's 20
                // s window counts.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, RPC_TIME_OUT);
            }
        }
    }

    void handleResult(JSONObject resultJo) {
        if (resultJo == null) {
            stopCheck(true);
        } else {
            // A missing errno defaults to 5099, which matches no branch below and so ends in
            // onFail.
            int errno = resultJo.optInt("errno", 5099);
            String isregsucc = resultJo.optString("isregsucc");
            if (errno == 0 && "yes".equals(isregsucc)) {
                // 注册成功。
                onRegisterSucceed(resultJo);
            } else if (errno == 1037 && "no".equals(isregsucc)) {
                // 账号已经存在。
                onAccountAlreadyExist(resultJo);
            } else if (errno == 1020302) {
                // 前两次每3秒轮询一次，后面5秒一次轮询。
                long delay = pollCount < 2 ? 3000 : 5000;
                long duration = System.currentTimeMillis();

                // Example: a pending reply 58 s after startTime reschedules, while one at 61 s
                // (61000 > 60000) stops with onFail. Because of Math.abs, a clock moved back by
                // more than 60 s also counts as expired.
                if (Math.abs((duration - startTime)) > REGISTER_CHECK_TIME) {
                    // 超时了。
                    Logger.debug(TAG, "停止轮询");
                    stopCheck(true);
                } else {
                    // 没超时，再继续轮询。
                    Logger.debug(TAG, "继续轮询，开始的时间间隔为：" + Math.abs((duration - startTime)));
                    startCheck(false, delay);
                    // The delay was chosen from the count before this increment: counts 0 and 1
                    // give 3000 ms, and 2 or more give 5000 ms.
                    pollCount++;
                }
            } else {
                // 其它错误。
                stopCheck(true);
            }
        }
    }

    private void onRegisterSucceed(JSONObject resultJo) {
        try {
            if (Logger.isDebug()) {
                Logger.debug(TAG, "onRegisterSucceed.");
            }
            // A new object is built for the caller. qid is stored as a long, mobile appears under
            // both account and mobile, and a false flag marks a newly created account.
            JSONObject json = new JSONObject();
            String q = resultJo.optString("q");
            String t = resultJo.optString("t");
            String mobile = resultJo.optString("mobile");
            // q and t from the reply are joined into qt, which getUserDetails later splits back
            // with parseToken.
            String qt = UserLoginManager.getInstance().getAccountManager().makeToken(q, t);
            json.put("account", mobile);
            json.put("qid", resultJo.optLong("qid"));
            json.put("qt", qt);
            json.put("randpwd", resultJo.optString("randpwd"));
            json.put("tmptoken", resultJo.optString("tmptoken"));
            json.put("randcode", resultJo.optString("randcode"));
            json.put("mobile", resultJo.optString("mobile"));
            // 是否是已经重复注册的账号。
            json.put("REG_ACCOUNT_ALREADY_EXIST", false);

            getUserDetails(json, mobile, qt);
        } catch (Exception e) {
            if (Logger.isDebug()) {
                Logger.debug(TAG, "onRegisterSucceed failed.", e);
            }
            stopCheck(true);
        }
    }

    private void onAccountAlreadyExist(JSONObject resultJo) {
        try {
            if (Logger.isDebug()) {
                Logger.debug(TAG, "onAccountAlreadyExist.");
            }

            JSONObject json = new JSONObject();
            String mobile = resultJo.optString("mobile");
            String tmptoken = resultJo.optString("tmptoken");
            String randcode = resultJo.optString("randcode");
            json.put("mobile", mobile);
            json.put("account", mobile);
            json.put("tmptoken", tmptoken);
            json.put("randcode", randcode);
            // 是否是已经重复注册的账号。
            json.put("REG_ACCOUNT_ALREADY_EXIST", true);
            // On this path a login with tmptoken follows, and LoginByTokenListener adds the
            // profile fields and qt.
            loginByTempToken(json, mobile, tmptoken);
        } catch (Exception e) {
            if (Logger.isDebug()) {
                Logger.debug(TAG, "onRegisterSucceed failed.", e);
            }
            stopCheck(true);
        }
    }

    /**
     * 用临时的token登录。
     */
    private void loginByTempToken(JSONObject json, String mobile, String tmpToken) {
        if (Logger.isDebug()) {
            Logger.info(TAG, "loginByTempToken mobile = " + mobile);
        }
        AuthMobileCallback callback = new LoginByTokenListener(this, json, mobile);
        AccountSessionManager mgr = UserLoginManager.getInstance().getAccountManager();
        // An exception here, including one from a null manager, propagates to
        // onAccountAlreadyExist's catch and fails the flow.
        AuthClient authClient = mgr.createAuthClient(context, callback);
        List<NameValuePair> args = new ArrayList<NameValuePair>(2);
        args.add(new BasicNameValuePair("account", mobile));
        args.add(new BasicNameValuePair("token", tmpToken));
        authClient.request("CommonAccount.mobileLoginByToken", args, null, null,
                CoreConstant.ResponseDataType.RESPONSE_JSONOBJECT, "user");
    }

    /**
     * 获取用户头像、昵称等资料。
     */
    private void getUserDetails(JSONObject json, String mobile, String qt) {
        if (Logger.isDebug()) {
            Logger.debug(TAG, "getUserDetails");
        }
        // optString returns an empty string for a missing field, so a reply without mobile ends
        // here with onFail.
        if (TextUtils.isEmpty(qt) || TextUtils.isEmpty(mobile)) {
            stopCheck(true);
        } else {
            // q is read from index 0 and t from index 1; a shorter array throws, and
            // onRegisterSucceed's catch turns that into a failure.
            String[] strs = UserLoginManager.getInstance().getAccountManager().parseToken(qt);
            String q = strs[0];
            String t = strs[1];
            if (TextUtils.isEmpty(q) || TextUtils.isEmpty(t)) {
                if (Logger.isDebug()) {
                    Logger.debug(TAG, "getUserDetails failed, q or t is empty.");
                }
                stopCheck(true);
            } else {
                UserDetailsListener callback = new UserDetailsListener(this, json);
                // The refresh reply goes to UserDetailsListener, which completes the json with
                // profile fields before onRegisterDone.
                AuthClient mAuthClient = new AuthClient(context, AccountSessionManager.buildAuthConfig(),
                        Looper.myLooper(), callback);
                mAuthClient.refresh(mobile, q, t, null, "q");
            }
        }
    }

    /**
     * This is the success exit for both paths. Exceptions from the caller's onSuccess are
     * swallowed here so they don't reach the listeners' catch blocks, which would otherwise also
     * report onFail.
     */
    final void onRegisterDone(JSONObject json) {
        try {
            if (callback != null) {
                callback.onSuccess(json);
            }
        } catch (Exception e) {
            if (Logger.isDebug()) {
                Logger.error(TAG, "onRegisterDone failed.", e);
            }
        }
    }

    /**
     * onSuccess receives the assembled account JSON (account, qt, profile fields,
     * REG_ACCOUNT_ALREADY_EXIST); onFail carries no detail about which step failed.
     */
    public interface Callback {
        void onSuccess(JSONObject json);

        void onFail();
    }
}
