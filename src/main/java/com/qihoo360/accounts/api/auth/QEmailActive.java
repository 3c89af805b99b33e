/*
 * Asks the server to resend the activation mail for one address. It reports plain success, or the
 * reply's error fields, to the callback.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.api.auth.callback.EmailActiveCallback;
import com.qihoo360.accounts.api.auth.config.AuthConfig;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** Sends the activation mail of an email account again (CommonAccount.sendActiveEmail). */
public class QEmailActive {
    private final AuthClient client;
    private final EmailActiveCallback callback;

    public QEmailActive(Context context, AuthConfig config, Looper looper, EmailActiveCallback callback) {
        this.client = new AuthClient(context, config, looper, null);
        this.callback = callback;
    }

    public void sendEmail(String email, String extra) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", email));
        client.call("CommonAccount.sendActiveEmail", params, null, null, new AuthClient.ReplyHandler() {
            public void onReply(AuthClient.Reply reply) {
                // The reply body is not read. Any reply for which isError() is false counts as
                // success.
                if (reply.isError()) {
                    callback.onError(reply.errorType, reply.errno, reply.errmsg);
                } else {
                    callback.onSuccess();
                }
            }
        });
    }
}
