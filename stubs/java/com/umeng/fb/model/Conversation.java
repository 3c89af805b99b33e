/*
 * Stand-in for Umeng's feedback SDK class com.umeng.fb.model.Conversation (not served by any registry here).
 * The default conversation, kept locally in the agent's shared preferences: addUserReply stores a
 * reply as not sent; sync marks the unsent user replies as sent and tells the listener, on the main
 * thread, of the developer replies it got (none arrive without the service) and of the replies sent.
 */
package com.umeng.fb.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Conversation {
    private static final String KEY_REPLIES = "conversation_default";
    private final SharedPreferences mPrefs;
    private final List<Reply> mReplies = new ArrayList<Reply>();

    private Conversation(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /** For FeedbackAgent: the default conversation as stored. */
    public static Conversation load(SharedPreferences prefs) {
        Conversation c = new Conversation(prefs);
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_REPLIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                c.mReplies.add(new Reply(o.getString("content"), o.getString("type"), o.getString("status"),
                        o.getLong("created_at")));
            }
        } catch (JSONException e) {
            c.mReplies.clear();
        }
        return c;
    }

    public synchronized void addUserReply(String content) {
        mReplies.add(new Reply(content, Reply.TYPE_USER_REPLY, Reply.STATUS_NOT_SENT, System.currentTimeMillis()));
        save();
    }

    public synchronized void sync(final SyncListener listener) {
        final List<Reply> sent = new ArrayList<Reply>();
        for (Reply reply : mReplies) {
            if (Reply.TYPE_USER_REPLY.equals(reply.type) && Reply.STATUS_NOT_SENT.equals(reply.status)) {
                reply.status = Reply.STATUS_SENT;
                sent.add(reply);
            }
        }
        save();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceiveDevReply(Collections.<Reply>emptyList());
                    listener.onSendUserReply(sent);
                }
            });
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Reply reply : mReplies) {
                array.put(new JSONObject().put("content", reply.content).put("type", reply.type)
                        .put("status", reply.status).put("created_at", reply.created_at));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mPrefs.edit().putString(KEY_REPLIES, array.toString()).apply();
    }
}
