/*
 * Sends one registration request with email, password and optional captcha key and text. It sorts
 * the reply into the callback's outcomes in a fixed order: the two captcha errnos first, then any
 * other error, then success. Both public entry points go through send(). registerWithoutCaptcha
 * passes null for both captcha fields.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.api.auth.callback.RegisterCallback;
import com.qihoo360.accounts.api.auth.config.AuthConfig;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers an email account (CommonAccount.emailReg). The server asks for an image captcha
 * (errno 5007 without one, 5008 wrong one); errno 1037 = registered already. A new account has to
 * be activated through the mailed link: success reports onNeedEmailActive with the mail site.
 */
public class EmailRegister {
    public static final int ERRNO_NEED_CAPTCHA = 5007;
    public static final int ERRNO_WRONG_CAPTCHA = 5008;

    private final AuthClient client;
    private final RegisterCallback callback;

    public EmailRegister(Context context, AuthConfig config, Looper looper, RegisterCallback callback) {
        this.client = new AuthClient(context, config, looper, null);
        this.callback = callback;
    }

    public void register(String email, String password, String captchaKey, String captcha) {
        send(email, password, captchaKey, captcha);
    }

    public void registerWithoutCaptcha(String email, String password, String captchaKey, String captcha) {
        send(email, password, null, null);
    }

    private void send(final String email, String password, String captchaKey, String captcha) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("sc", captchaKey));
        params.add(new BasicNameValuePair("uc", captcha));
        client.call("CommonAccount.emailReg", params, null, null, new AuthClient.ReplyHandler() {
            public void onReply(AuthClient.Reply reply) {
                // The captcha errnos are tested before isError(). They therefore reach
                // onNeedCaptcha or onCaptchaError rather than the general onError, even when
                // isError() would be true for them.
                if (reply.errno == ERRNO_NEED_CAPTCHA) {
                    callback.onNeedCaptcha();
                } else if (reply.errno == ERRNO_WRONG_CAPTCHA) {
                    callback.onCaptchaError(reply.errorType, reply.errno, reply.errmsg);
                } else if (reply.isError()) {
                    callback.onError(reply.errorType, reply.errno, reply.errmsg);
                } else {
                    callback.onNeedEmailActive("http://mail." + email.substring(email.indexOf('@') + 1));
                }
            }
        });
    }
}
