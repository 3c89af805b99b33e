/*
 * Runs the shared VolleyHttpClient under Robolectric against a local HttpServer to check headers,
 * cookies, retries, redirects and caching. The handler counts hits per path and answers by path:
 * /echo reflects three request headers and sets a numbered cookie, /flaky fails twice and then
 * succeeds, /down always fails, and any path ending in /redirect points at /echo. /cached sends a
 * max-age header, and every other path gets a 404. Each test reads those counts to see how many
 * attempts the client really made.
 */
package com.android.volleypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleypro.toolbox.PersistentCookieStore;
import com.android.volleypro.toolbox.RedirectAwareHttpStack;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VolleyHttpClientTest {

    /** The program's Application registered its processors (channel, cookies, 403, common headers);
     * each test is a new process of it (HostApplication). */
    private Context app;

    private HttpServer server;
    private String base;
    /**
     * Hit count per path; a concurrent map, because the server handles exchanges on its own thread
     * while the test thread reads the counts.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is then built from the actual port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // The store is shared across instances, so it is wiped before each test; this keeps the
        // first /echo request cookie-free.
        new PersistentCookieStore(app).clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private int hits(String path) {
        AtomicInteger n = hits.get(path);
        // 0 for a path that was never requested.
        return n == null ? 0 : n.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // n is this hit's 1-based count for the path; /echo's cookie and /flaky's status both
        // depend on it.
        int n = hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        int status = 200;
        String body;
        if (path.equals("/echo")) {
            JSONObject o = new JSONObject();
            try {
                o.put("channel", ex.getRequestHeaders().getFirst("X-Channel"));
                o.put("cookie", ex.getRequestHeaders().getFirst("Cookie"));
                o.put("ua", ex.getRequestHeaders().getFirst("User-Agent"));
            } catch (Exception e) {
                throw new IOException(e);
            }
            // The cookie value carries the hit count: the first call sets sid=s1, the second
            // sid=s2.
            ex.getResponseHeaders().add("Set-Cookie", "sid=s" + n + "; Path=/");
            body = o.toString();
        } else if (path.equals("/flaky")) {
            // Hits 1 and 2 get 500 with errno 1; the third and later hits get 200 with errno 0.
            status = n <= 2 ? 500 : 200;
            body = "{\"errno\":" + (n <= 2 ? 1 : 0) + "}";
        } else if (path.equals("/down")) {
            status = 503;
            body = "{}";
        } else if (path.endsWith("/redirect")) {
            status = 302;
            ex.getResponseHeaders().add("Location", base + "/echo");
            body = "";
        } else if (path.equals("/cached")) {
            ex.getResponseHeaders().add("Cache-Control", "max-age=600");
            body = "photo list " + n;
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 tells HttpServer there is no body, which an empty response needs; otherwise the exact
        // byte length is sent.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static StringRequest get(String url) {
        // The listeners do nothing because the synchronous calls in these tests read the result
        // directly.
        return new StringRequest(url, response -> { }, error -> { });
    }

    private static JSONObject json(String url) {
        // executeForJson's result is cast, so this helper expects a JSON object body.
        return (JSONObject) VolleyHttpClient.getInstance().executeForJson(get(url));
    }

    @Test
    public void sendsProcessorHeadersAndKeepsCookiesUntilRemoved() throws Exception {
        JSONObject first = json(base + "/echo");
        // The channel and user agent are not set on the request, so they come from the processors
        // the application registered.
        assertEquals("home;YOUR_APP_ID", first.getString("channel"));
        assertTrue(first.getString("ua"), first.getString("ua").startsWith("com.qihoo.gallery/"));
        // No cookie on the first request, since setUp cleared the store.
        assertTrue(first.toString(), first.isNull("cookie"));

        JSONObject second = json(base + "/echo");
        // The second request sends s1 from the first response, and its own response then stores
        // s2, which is what the store holds next.
        assertEquals("sid=s1", second.getString("cookie"));
        // stored for every store instance, as the login cookies are
        List<Cookie> stored = new PersistentCookieStore(app).getCookies();
        assertEquals("s2", stored.get(0).getValue());

        // After removal by name and domain key, the next request must go out without a cookie.
        new PersistentCookieStore(app).removeCookie("sid", PersistentCookieStore.CookieEntry.domainKey("127.0.0.1"));
        assertTrue(json(base + "/echo").isNull("cookie"));
    }

    @Test
    public void retriesServerErrorsThenGivesUpAndReportsNoConnection() throws Exception {
        // Two 500s and then a 200: the client retried until it succeeded, three hits in all.
        assertEquals(0, json(base + "/flaky").getInt("errno"));
        assertEquals(3, hits("/flaky"));

        // A 503 on every try: after three attempts the result has null data instead of throwing.
        ResponseResult down = VolleyHttpClient.getInstance().executeRequest(get(base + "/down"));
        assertNull(down.data);
        assertEquals(3, hits("/down"));

        int closedPort;
        // The socket is closed at once, so its port is free and nothing listens on it; connecting
        // there fails and the client reports status -101.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertEquals(-101, VolleyHttpClient.getInstance().executeRequest(get("http://127.0.0.1:" + closedPort + "/x")).statusCode);
    }

    @Test
    public void followsRedirectsButRefusesThemForGuardedHosts() throws Exception {
        // The 302 is followed to /echo, and the channel in the echoed body shows that the header
        // was also sent on the followed request.
        assertEquals("home;YOUR_APP_ID", json(base + "/open/redirect").getString("channel"));
        assertEquals(1, hits("/echo"));

        // Registering a host plus path prefix makes the stack refuse redirects that come from
        // under it.
        RedirectAwareHttpStack.getInstance().addRedirectHost("127.0.0.1/guarded");
        ResponseResult refused = VolleyHttpClient.getInstance().executeRequest(get(base + "/guarded/redirect"));
        assertNull(refused.data);
        // /echo stays at one hit, so this redirect was not followed; the guarded path was tried
        // three times, the same count as a failing server.
        assertEquals(1, hits("/echo"));
        assertEquals(3, hits("/guarded/redirect"));
    }

    @Test
    public void queuedResponseIsServedFromTheDiskCacheTheSecondTime() throws Exception {
        List<String> bodies = new ArrayList<>();
        String cacheKey = null;
        // Two queued requests for the same URL; the second is expected to be answered from the
        // disk cache.
        for (int i = 0; i < 2; i++) {
            Request<String> request = new StringRequest(base + "/cached", bodies::add, error -> bodies.add("error " + error));
            cacheKey = request.getCacheKey();
            VolleyHttpClient.getInstance().addToQueue(request);
            // Queued responses are delivered on the main looper, which Robolectric runs only when
            // idled, so the loop keeps idling until a body arrives or ten seconds pass.
            long until = System.currentTimeMillis() + 10000;
            while (bodies.size() <= i && System.currentTimeMillis() < until) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        }
        // Both bodies carry hit number 1, so the second request never reached the server.
        assertEquals("[photo list 1, photo list 1]", bodies.toString());
        assertEquals(1, hits("/cached"));
        // max-age=600 keeps the entry fresh right after the test.
        assertFalse(VolleyHttpClient.getInstance().getRequestQueue().getCache().get(cacheKey).isExpired());
    }
}
