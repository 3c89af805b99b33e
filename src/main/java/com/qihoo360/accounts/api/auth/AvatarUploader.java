/*
 * Reads the whole image into memory, then posts it as the body of one upload RPC. The head type
 * and image type go as parameters and the caller's Q/T go as cookies. On success the handler
 * passes on the image address and a Q/T pair built from the reply.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.api.auth.callback.UploadAvatarCallback;
import com.qihoo360.accounts.api.auth.config.AuthConfig;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads a new head shot for the signed-in account (UserIntf.uploadHeadPic, the image as the
 * body); the answer gives the image's address ("imgUrl") and the session cookies.
 */
public class AvatarUploader {
    private final AuthClient client;
    private final UploadAvatarCallback callback;

    public AvatarUploader(Context context, AuthConfig config, Looper looper, UploadAvatarCallback callback) {
        this.client = new AuthClient(context, config, looper, null);
        this.callback = callback;
    }

    public void upload(final String q, final String t, String headType, InputStream image, String imageType)
            throws IOException {
        // The stream is read fully before anything is sent. An IOException from it is therefore
        // thrown by upload() itself, and no call is made.
        byte[] data = AuthClient.readAll(image);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("headType", headType));
        params.add(new BasicNameValuePair("imgType", imageType));
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("Q", q);
        cookies.put("T", t);
        client.call("UserIntf.uploadHeadPic", params, cookies, data, new AuthClient.ReplyHandler() {
            public void onReply(AuthClient.Reply reply) {
                if (reply.isError()) {
                    callback.onError(reply.errorType, reply.errno, reply.errmsg);
                } else {
                    // Each of Q and T is taken from the reply's cookies when the server set it and
                    // otherwise kept from the arguments. Example: a reply setting only Q gives
                    // onSuccess the new Q and the caller's old T.
                    String nq = reply.cookies.containsKey("Q") ? reply.cookies.get("Q") : q;
                    String nt = reply.cookies.containsKey("T") ? reply.cookies.get("T") : t;
                    callback.onSuccess(reply.json.optString("imgUrl"), nq, nt);
                }
            }
        });
    }
}
