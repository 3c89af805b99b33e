package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.callback.AuthCallback;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.api.auth.listener.AuthListener;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the sign-in server. Every call is an HTTP POST of form fields to
 * {@link CoreConstant#getServerUrl()} + "intf.php" with "method", "from" and the call's own
 * parameters; the session travels as the cookies Q and T. The answer is a JSON object with "errno"
 * (0 = success) and "errmsg"; an answer that is only errno/errmsg with errno not 0 is an error,
 * an answer carrying data is handed on and its errno is a state the caller reads. Callbacks run on
 * the given looper.
 */
public class AuthClient {

    /** Q/T no longer valid (signed out elsewhere or forged). */
    public static final int ERRNO_INVALID_QT = 5010;

    /**
     * Daemon threads, so a call in flight never keeps the process alive. The cached pool starts a
     * thread for each concurrent call and reuses idle ones.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "account-rpc");
            t.setDaemon(true);
            return t;
        }
    });

    final AuthConfig config;
    final Handler handler;
    private final AuthListener listener;
    /**
     * Sent as "loginType" by refresh(). A change affects only refresh calls started afterwards.
     */
    private String loginType = "1";

    public AuthClient(Context context, AuthConfig config, Looper looper, AuthListener listener) {
        this.config = config;
        // A null looper falls back to the main thread, so callbacks always run on a looper thread.
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.listener = listener;
    }

    /** "1" sign in by account name, "2" by mobile number. */
    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    /**
     * Signs in again with a stored Q/T and gets the account's profile; reports to the AuthCallback
     * given at construction.
     */
    public void refresh(final String account, String q, String t, String unused, String headType) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("loginType", loginType));
        // A null headType is sent as "q".
        params.add(new BasicNameValuePair("headType", headType == null ? "q" : headType));
        Map<String, String> cookies = new HashMap<String, String>();
        // A null Q or T is left out of the Cookie header, because execute skips null values.
        cookies.put("Q", q);
        cookies.put("T", t);
        // The listener given at construction must be an AuthCallback. Otherwise this cast throws
        // ClassCastException before any request is made.
        final AuthCallback cb = (AuthCallback) listener;
        call("CommonAccount.refresh", params, cookies, null, new ReplyHandler() {
            public void onReply(Reply reply) {
                // This is judged by errno, not isError(). An errno 0 answer without "user" goes to
                // onRefreshError with errno 0. Transport failures arrive with errno -1 or the HTTP
                // status.
                if (reply.errno == 0 && reply.json.optJSONObject("user") != null) {
                    cb.onRefreshSuccess(AuthResult.from(account, reply.json.optJSONObject("user"), reply.cookies));
                } else if (reply.errno == ERRNO_INVALID_QT) {
                    cb.onInvalidQT(reply.errmsg);
                } else {
                    cb.onRefreshError(reply.errorType, reply.errno, reply.errmsg);
                }
            }
        });
    }

    public void request(String method, List<NameValuePair> params, Map<String, String> cookies,
                        CoreConstant.ResponseDataType type) {
        request(method, params, cookies, null, type, null);
    }

    /**
     * Calls one server method and reports to the AuthMobileCallback given at construction. With a
     * resultKey the result holds the answer's object under that key, or for RESPONSE_STRING its
     * string value; wantCookies are not filtered: every cookie the server sets is handed on.
     */
    public void request(String method, List<NameValuePair> params, Map<String, String> cookies,
                        List<String> wantCookies, final CoreConstant.ResponseDataType type, final String resultKey) {
        // The listener must be an AuthMobileCallback, or this cast throws ClassCastException.
        final AuthMobileCallback cb = (AuthMobileCallback) listener;
        call(method, params, cookies, null, new ReplyHandler() {
            public void onReply(Reply reply) {
                JSONObject json = reply.json;
                String value = null;
                // Example: answer {"errno":0,"data":{"a":1}} with resultKey "data" gives value as
                // the text {"a":1}, and json becomes the inner object. For RESPONSE_STRING, json
                // stays the whole answer. A missing key gives value null and, for other types,
                // json null.
                if (json != null && resultKey != null) {
                    value = json.optString(resultKey, null);
                    json = type == CoreConstant.ResponseDataType.RESPONSE_STRING ? json : json.optJSONObject(resultKey);
                }
                // The result is built even on error, so onError also carries what the answer held.
                UserDetailResult result = new UserDetailResult(json, reply.cookies, value);
                if (reply.isError()) {
                    cb.onError(reply.errorType, reply.errno, reply.errmsg, result);
                } else {
                    cb.onSuccess(result);
                }
            }
        });
    }

    interface ReplyHandler {
        void onReply(Reply reply);
    }

    /** One answer of the server, or a transport failure (errorType network, errno -1). */
    static final class Reply {
        /**
         * The defaults make an answer without "errno" count as success.
         */
        int errorType = CoreConstant.ERROR_TYPE_SERVER;
        int errno;
        String errmsg = "";
        JSONObject json;
        Map<String, String> cookies = new HashMap<String, String>();

        /** Only errno/errmsg, errno not 0; or no answer at all. */
        boolean isError() {
            // No answer at all, from a transport failure or a non-200 status.
            if (json == null) {
                return true;
            }
            if (errno == 0) {
                return false;
            }
            // Example: {"errno":5009,"errmsg":"x","restTimes":2} is not an error, because it
            // carries more than errno/errmsg. {"errno":5009,"errmsg":"x"} is an error.
            java.util.Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"errno".equals(key) && !"errmsg".equals(key)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Runs the call off the looper's thread and hands the reply to h on it. */
    void call(final String method, final List<NameValuePair> params, final Map<String, String> cookies,
              final byte[] body, final ReplyHandler h) {
        EXECUTOR.execute(new Runnable() {
            public void run() {
                // Blocks on an executor thread. The post hands the reply back to the looper, so
                // callbacks never run on a network thread.
                final Reply reply = execute(config, method, params, cookies, body);
                handler.post(new Runnable() {
                    public void run() {
                        h.onReply(reply);
                    }
                });
            }
        });
    }

    /**
     * One blocking HTTP exchange. Without body the parameters go as the form body; with a body
     * (an upload) they go in the query string.
     */
    static Reply execute(AuthConfig config, String method, List<NameValuePair> params,
                         Map<String, String> cookies, byte[] body) {
        Reply reply = new Reply();
        HttpURLConnection conn = null;
        try {
            List<NameValuePair> all = new ArrayList<NameValuePair>();
            all.add(new BasicNameValuePair("method", method));
            // Without a config or its "from", the field is left out.
            if (config != null && config.from != null) {
                all.add(new BasicNameValuePair("from", config.from));
            }
            if (params != null) {
                all.addAll(params);
            }
            String form = encode(all);
            // Example: with a body, the URL becomes server + "intf.php?method=X&from=Y&..." and
            // the body carries only the raw bytes.
            String url = CoreConstant.getServerUrl() + "intf.php" + (body != null ? "?" + form : "");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect, 20 s per read. A timeout ends in the catch below as errno -1.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : cookies.entrySet()) {
                    // Null cookie values are skipped. Example: {Q=a, T=null} sends "Q=a".
                    if (e.getValue() == null) continue;
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(e.getKey()).append('=').append(e.getValue());
                }
                conn.setRequestProperty("Cookie", sb.toString());
            }
            byte[] out = body != null ? body : form.getBytes("UTF-8");
            // Must be set before getOutputStream(), which connects. After that, setRequestProperty
            // throws IllegalStateException.
            conn.setRequestProperty("Content-Type",
                    body != null ? "application/octet-stream" : "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(out);
            os.close();
            int status = conn.getResponseCode();
            // Cookies are collected before the status check, so a non-200 reply still carries any
            // cookies the server set.
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                // The status line has a null key, which equalsIgnoreCase treats as no match.
                if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) {
                    continue;
                }
                for (String c : h.getValue()) {
                    // Example: "Q=abc; path=/" gives Q -> "abc". A pair with no '=' or an empty
                    // name is dropped. A repeated name keeps the last value.
                    String pair = c.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        reply.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            // Becomes a network error with errno set to the HTTP status, e.g. 502, and json left
            // null.
            if (status != 200) {
                reply.errorType = CoreConstant.ERROR_TYPE_NETWORK;
                reply.errno = status;
                return reply;
            }
            String text = new String(readAll(conn.getInputStream()), "UTF-8");
            reply.json = new JSONObject(text);
            // A missing "errno" counts as 0, i.e. success.
            reply.errno = reply.json.optInt("errno", 0);
            reply.errmsg = reply.json.optString("errmsg");
        } catch (Exception e) {
            reply.errorType = CoreConstant.ERROR_TYPE_NETWORK;
            reply.errno = -1;
            reply.errmsg = String.valueOf(e.getMessage());
            reply.json = null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return for a non-200 status.
                conn.disconnect();
            }
        }
        return reply;
    }

    static String encode(List<NameValuePair> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : params) {
            // Null values are omitted, so optional fields such as sc/uc vanish rather than being
            // sent. Example: [(a,"1"),(b,null),(c,"x y")] gives "a=1&c=x+y".
            if (p.getValue() == null) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads until end of stream, then closes it, including a stream handed in by a caller.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        return bos.toByteArray();
    }
}
