/*
 * Stand-in for Umeng's feedback SDK class com.umeng.fb.FeedbackAgent (not served by any registry here; the
 * feedback service is not rebuilt). It keeps the user's contact information and the default
 * conversation with its replies locally, in the shared preferences file "umeng_feedback".
 */
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackAgent {
    static final String PREFS = "umeng_feedback";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_USER_INFO_SENT = "user_info_sent";
    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Keeps the user information; updateUserInfo marks it as handed over. */
    public void setUserInfo(UserInfo info) {
        JSONObject contact = new JSONObject();
        try {
            if (info.getContact() != null) {
                for (java.util.Map.Entry<String, String> e : info.getContact().entrySet()) {
                    contact.put(e.getKey(), e.getValue());
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        prefs().edit().putString(KEY_USER_INFO, contact.toString()).putBoolean(KEY_USER_INFO_SENT, false).apply();
    }

    /** Blocking; returns true once the kept user information is marked as sent. */
    public synchronized boolean updateUserInfo() {
        if (!prefs().contains(KEY_USER_INFO)) {
            return false;
        }
        return prefs().edit().putBoolean(KEY_USER_INFO_SENT, true).commit();
    }

    public Conversation getDefaultConversation() {
        return Conversation.load(prefs());
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
