/*
 * Posts one sign-in request with the credentials, optional captcha, keep-alive flag and head type,
 * and maps the reply to one of three callback methods. Success needs a JSON reply with errno 0 and
 * a "user" object, which together with the reply cookies becomes an AuthResult for the account as
 * typed. The not-activated errno gets its own callback. Everything else goes to onError with the
 * raw JSON, so the caller can read fields such as the remaining tries.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.api.auth.callback.LoginCallback;
import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.api.auth.model.AuthResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs in with account and password (CommonAccount.login). errno 5009 = wrong password (the
 * answer's "restTimes" tells the tries left), 5007 = an image captcha is needed or was wrong,
 * 1004 = the email account is not activated yet.
 */
public class Login {
    public static final int ERRNO_NEED_CAPTCHA = 5007;
    public static final int ERRNO_EMAIL_NOT_ACTIVE = 1004;

    private final AuthClient client;
    private final LoginCallback callback;

    public Login(Context context, AuthConfig config, Looper looper, LoginCallback callback) {
        this.client = new AuthClient(context, config, looper, null);
        this.callback = callback;
    }

    public void login(final String account, String password, String captchaKey, String captcha,
                      boolean keepAlive, String headType) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("sc", captchaKey));
        params.add(new BasicNameValuePair("uc", captcha));
        params.add(new BasicNameValuePair("isKeepAlive", keepAlive ? "1" : "0"));
        params.add(new BasicNameValuePair("headType", headType));
        client.call("CommonAccount.login", params, null, null, new AuthClient.ReplyHandler() {
            public void onReply(AuthClient.Reply reply) {
                // errno 0 without a "user" object does not count as success. Such a reply falls
                // through to onError with its JSON.
                if (reply.json != null && reply.errno == 0 && reply.json.optJSONObject("user") != null) {
                    callback.onSuccess(AuthResult.from(account, reply.json.optJSONObject("user"), reply.cookies));
                } else if (reply.errno == ERRNO_EMAIL_NOT_ACTIVE) {
                    callback.onNeedEmailActive();
                } else {
                    callback.onError(reply.errorType, reply.errno, reply.errmsg, reply.json);
                }
            }
        });
    }
}
