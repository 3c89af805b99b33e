/*
 * Sends a serialized list of apps to the server and turns the "clients" array of the answer into
 * AuthClientResult objects for the callback. The constructor builds one AuthClient and keeps the
 * callback. Each request() call posts one RPC. Its reply handler then reports either onError with
 * the reply's error fields or onSuccess with the parsed list.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.api.auth.config.client.AuthClientResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server which apps may use single sign-on (CommonAccount.checkClients with the records
 * of AuthClientRecord.serialize); the answer's "clients" list gives id, flags, version, name.
 */
public class AuthManager {

    /**
     * Receives the outcome of request(). Each reply leads to exactly one of these two methods.
     */
    public interface AuthRequestCallback {
        void onSuccess(List<AuthClientResult> results);

        void onError(int errorType, int errorCode, String errorMessage);
    }

    private final AuthClient client;
    private final AuthRequestCallback callback;

    public AuthManager(Context context, AuthConfig config, AuthRequestCallback callback) {
        // Looper.myLooper() is null on a thread without a looper, so the main looper is used in
        // that case. The chosen looper is handed to AuthClient.
        Looper looper = Looper.myLooper();
        this.client = new AuthClient(context, config, looper != null ? looper : Looper.getMainLooper(), null);
        this.callback = callback;
    }

    public void request(String serializedClients) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("clients", serializedClients));
        client.call("CommonAccount.checkClients", params, null, null, new AuthClient.ReplyHandler() {
            public void onReply(AuthClient.Reply reply) {
                if (reply.isError()) {
                    callback.onError(reply.errorType, reply.errno, reply.errmsg);
                    return;
                }
                List<AuthClientResult> results = new ArrayList<AuthClientResult>();
                // A missing or non-array "clients" gives null here. The loop's arr != null guard
                // then leaves the list empty, and onSuccess is still called with it.
                JSONArray arr = reply.json.optJSONArray("clients");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    AuthClientResult r = new AuthClientResult();
                    // optInt gives 0 and optString gives an empty string for a missing key, so an
                    // entry without some fields still parses.
                    r.id = o.optInt("id");
                    r.flags = o.optInt("flags");
                    r.version = o.optInt("version");
                    r.name = o.optString("name");
                    results.add(r);
                }
                callback.onSuccess(results);
            }
        });
    }
}
