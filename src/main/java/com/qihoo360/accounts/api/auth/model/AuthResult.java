/*
 * Builds a session record from a sign-in answer's "user" object and the reply cookies, and
 * converts it into the app's stored account object. from() copies the profile fields with opt
 * getters and takes Q and T from the cookie map. toAccount() carries account, qid, Q and T, and
 * puts only the non-empty profile strings into a Bundle.
 */
package com.qihoo360.accounts.api.auth.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo360.accounts.QihooAccount;

import org.json.JSONObject;

import java.util.Map;

/** A signed-in session: the account, its Q/T cookies and the profile the server sent. */
public class AuthResult {
    public String account;
    public String qid;
    public String q;
    public String t;
    public String username;
    public String loginEmail;
    public String nickName;
    public String avatarUrl;
    public boolean isDefaultAvatar;
    public String phone;
    public String email;

    /** Fills the result from a "user" object (qid, username, loginemail, nickname, head_pic, head_flag 1 = default). */
    public static AuthResult from(String account, JSONObject user, Map<String, String> cookies) {
        AuthResult r = new AuthResult();
        r.account = account;
        r.qid = user.optString("qid");
        r.username = user.optString("username");
        r.loginEmail = user.optString("loginemail");
        r.nickName = user.optString("nickname");
        r.avatarUrl = user.optString("head_pic");
        // A missing head_flag defaults to 1, so the avatar counts as default unless the server
        // says otherwise. For example, head_flag 0 gives false.
        r.isDefaultAvatar = user.optInt("head_flag", 1) == 1;
        r.phone = user.optString("mobile");
        r.email = user.optString("email");
        // Map.get returns null for a cookie the server did not set, so q or t can be null here.
        r.q = cookies.get("Q");
        r.t = cookies.get("T");
        return r;
    }

    public QihooAccount toAccount() {
        Bundle userdata = new Bundle();
        if (!TextUtils.isEmpty(username)) userdata.putString("key_username", username);
        if (!TextUtils.isEmpty(loginEmail)) userdata.putString("key_loginemail", loginEmail);
        if (!TextUtils.isEmpty(nickName)) userdata.putString("key_nickname", nickName);
        if (!TextUtils.isEmpty(avatarUrl)) userdata.putString("key_avatorurl", avatarUrl);
        return new QihooAccount(account, qid, q, t, false, userdata);
    }

    @Override
    public String toString() {
        return "AuthResult[" + account + "," + qid + "]";
    }
}
