package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.api.auth.callback.DownSmsRegisterCallback;
import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.api.auth.model.AuthResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers a mobile number with a code the server sends by SMS: register() asks for the code
 * (CommonAccount.sendSmsCode, condition "2"; again to resend), commit() makes the account with it
 * (CommonAccount.regByMobile). errno 1106 = the number is registered already, 1351 = wrong code.
 */
public class DownSmsRegister {

    private final AuthClient client;
    /**
     * Not final, so setCallback can swap it. Replies still in flight go to whichever callback is
     * current when they arrive.
     */
    private DownSmsRegisterCallback callback;
    private String phone;
    private String password;

    public DownSmsRegister(Context context, AuthConfig config, DownSmsRegisterCallback callback) {
        this.client = new AuthClient(context, config, Looper.getMainLooper(), null);
        this.callback = callback;
    }

    public void setCallback(DownSmsRegisterCallback callback) {
        this.callback = callback;
    }

    /** Keeps phone and password for commit() and asks the server to send the SMS code. */
    public void register(String phone, String password, boolean sendCode) {
        // Kept for commit(). A second register() overwrites them, so commit uses the latest number
        // and password.
        this.phone = phone;
        this.password = password;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        params.add(new BasicNameValuePair("condition", "2"));
        client.call("CommonAccount.sendSmsCode", params, null, null, new AuthClient.ReplyHandler() {
            public void onReply(AuthClient.Reply reply) {
                if (reply.isError()) {
                    callback.onError(reply.errorType, reply.errno, reply.errmsg);
                } else {
                    // Success here means the SMS code was sent, so the code is asked for through
                    // onNeedCaptcha.
                    callback.onNeedCaptcha();
                }
            }
        });
    }

    /** Makes the account of the last register() with the SMS code. */
    public void commit(String smsCode) {
        // Before any register(), phone and password are null and are left out of the form.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("smscode", smsCode));
        client.call("CommonAccount.regByMobile", params, null, null, new AuthClient.ReplyHandler() {
            public void onReply(AuthClient.Reply reply) {
                // Needs both a non-error answer and a "user" object. An answer with other data but
                // no "user" goes to onError.
                if (!reply.isError() && reply.json.optJSONObject("user") != null) {
                    // params.get(0) is the "account" sent by this call, even if register() has run
                    // again since.
                    callback.onSuccess(AuthResult.from(params.get(0).getValue(), reply.json.optJSONObject("user"), reply.cookies));
                } else {
                    callback.onError(reply.errorType, reply.errno, reply.errmsg);
                }
            }
        });
    }
}
