/*
 * Requests a captcha with no parameters and turns the reply into a CaptchaData holding the decoded
 * image bytes and its key. Failures reach onError with only the errno.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.qihoo360.accounts.api.auth.callback.CaptchaCallback;
import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.api.auth.model.CaptchaData;

/** Gets a new image captcha (CommonAccount.getCaptcha: "sc" key, "captcha" Base64 image). */
public class CaptchaFetcher {
    private final AuthClient client;
    private final CaptchaCallback callback;

    public CaptchaFetcher(Context context, AuthConfig config, Looper looper, CaptchaCallback callback) {
        this.client = new AuthClient(context, config, looper, null);
        this.callback = callback;
    }

    public void fetch() {
        client.call("CommonAccount.getCaptcha", null, null, null, new AuthClient.ReplyHandler() {
            public void onReply(AuthClient.Reply reply) {
                // This checks json and errno directly instead of isError(). A reply with no JSON
                // but errno 0 therefore reaches onError with 0.
                if (reply.json == null || reply.errno != 0) {
                    callback.onError(reply.errno);
                    return;
                }
                CaptchaData data = new CaptchaData();
                // This key is what Login and EmailRegister send back as "sc", together with the
                // typed text as "uc".
                data.captchaKey = reply.json.optString("sc");
                data.imageData = Base64.decode(reply.json.optString("captcha"), Base64.DEFAULT);
                callback.onSuccess(data);
            }
        });
    }
}
