/*
 * Sends real requests from ApiClient to a JDK HttpServer on a loopback port and checks what
 * arrives. The handler records each request's decoded query parameters, its X-QIHOO-HOST and
 * Cookie headers, and answers with the next string queued in answers, or with a default success
 * carrying 7 when the queue is empty. Tests queue their answers first, call the API, then read
 * queries and cookies in arrival order.
 */
package com.qihoo.flexcloud.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.flexcloud.core.beans.User;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.util.ApiResponse;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.TaskListener;
import com.qihoo.flexcloud.core.util.TrafficMeter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Requests as the SDK sends them: common parameters, signature, errno, retry and http/https order. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private HttpServer server;
    /**
     * One map per request that reached the handler, in order; a try that never became an HTTP
     * exchange adds nothing.
     */
    private final List<Map<String, String>> queries = new ArrayList<Map<String, String>>();
    private final List<String> cookies = new ArrayList<String>();
    /**
     * Response bodies consumed front first, one per request.
     */
    private final List<String> answers = new ArrayList<String>();
    private User user;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the host property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CoreEnv.init(app, new File(app.getFilesDir(), "cloud").getPath());
        // The SDK is pointed at this server through the system property.
        System.setProperty("flexcloud.server.host", "127.0.0.1:" + server.getAddress().getPort());
        user = new User();
        user.qid = "100";
        user.token = "tok";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = new HashMap<String, String>();
        // Splits on & and keeps only pairs with a name before '='; values are URL-decoded, names
        // are kept raw.
        for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        // Stored in the same map under the header's name, so tests read it like a parameter.
        q.put("X-QIHOO-HOST", ex.getRequestHeaders().getFirst("X-QIHOO-HOST"));
        ex.getRequestBody().readAllBytes();
        String answer;
        // The handler runs on the server's thread; the lock keeps each record and its dequeue
        // together.
        synchronized (this) {
            queries.add(q);
            cookies.add(ex.getRequestHeaders().getFirst("Cookie"));
            answer = answers.isEmpty() ? "{\"errno\":0,\"data\":7}" : answers.remove(0);
        }
        int status = answer.startsWith("HTTP") ? Integer.parseInt(answer.substring(4)) : 200;
        byte[] body = answer.getBytes("UTF-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            // %02x keeps the leading zero of small bytes, giving 32 lower-case hex characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void sendsCommonParamsAndSignsFormFieldsWithToken() throws Exception {
        ApiClient.addNoPreferHttpsApi("Photo.getPhotoCount");
        // 7 is the data of the default answer, since answers is empty.
        assertEquals(7, CloudApi.PhotoApi.getPhotoCount("", 1, user));

        Map<String, String> q = queries.get(0);
        assertEquals("Photo.getPhotoCount", q.get("method"));
        assertEquals("100", q.get("qid"));
        assertEquals("android", q.get("devtype"));
        assertEquals("1.0.2", q.get("v"));
        assertEquals(user.appId, q.get("appid"));
        assertEquals("json", q.get("ofmt"));
        assertEquals("home", q.get("pid"));
        // The signature is the md5 of the form fields as JSON followed by the token; the empty
        // first argument shows up as aid "0".
        assertEquals(md5("{\"aid\":\"0\",\"type\":\"1\"}tok"), q.get("sign"));
        assertEquals(user.serverHost.host, q.get("X-QIHOO-HOST"));
        // The token also goes out in the Cookie header.
        assertTrue(cookies.get(0).contains("token=tok"));
    }

    @Test
    public void serverErrnoIsThrownWithTheResponse() {
        ApiClient.addNoPreferHttpsApi("Photo.getPhotoCount");
        answers.add("{\"errno\":1103,\"errmsg\":\"expired\"}");
        try {
            CloudApi.PhotoApi.getPhotoCount("a1", 1, user);
            // Reached only if the call returned instead of throwing.
            fail();
        } catch (ManagedRuntimeException e) {
            // errno maps to errorCode and errmsg to errorMessage on the attached response.
            assertEquals(1103, e.errorResponse.errorCode);
            assertEquals("expired", e.errorResponse.errorMessage);
        }
    }

    @Test
    public void retriesOnHttpErrorAlternatingHttpAndHttps() {
        NetworkProvider provider = new NetworkProvider() {
            final TrafficMeter meter = new TrafficMeter();
            // wifi retry timing, with a short read timeout for the https try this server hangs on
            final NetworkPolicy policy = new WifiNetworkPolicy(meter) {
                public int getReadTimeout() { return 500; }
            };
            public NetworkPolicy getPolicy() { return policy; }
            public TrafficMeter getSettings() { return meter; }
            public TaskListener getTracker() { return null; }
            public ProgressListener getProgressListener() { return null; }
        };
        // a block api goes http first: the 500 is retried over https (which this server can't
        // speak), then over http again
        ApiClient.addNoPreferHttpsApi("Upload.block");
        answers.add("HTTP 500");
        ApiResponse r = ApiClient.callApi(null, "Upload.block", null, new String[] {"bidx", "1"}, null, null,
                false, true, user, provider);
        // The answer after the 500 is the default one, sent with status 200.
        assertEquals(200, r.statusCode);
        assertEquals(2, queries.size());
    }
}
