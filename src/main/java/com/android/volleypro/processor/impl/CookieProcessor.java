/*
 * Connects a CookieStore to the request pipeline in both directions. On the way out, addHeaders
 * filters the stored cookies by expiry, domain, path and secure flag, and joins the ones that pass
 * into one Cookie header. On the way back, onResponse parses every Set-Cookie header with
 * java.net.HttpCookie and skips cookies whose domain does not cover the request host. It then
 * fills in a default domain and path and adds each cookie to the store. The store is the only
 * state the two directions share.
 */
package com.android.volleypro.processor.impl;

import com.android.volley.Request;
import com.android.volleypro.processor.RequestProcessor;
import com.android.volleypro.processor.ResponseExtra;
import com.android.volleypro.processor.ResponseProcessor;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.net.HttpCookie;
import java.net.URL;
import java.util.Date;
import java.util.Map;

/**
 * Sends the stored cookies that match a request's host and path, and stores the cookies its
 * responses set.
 */
public class CookieProcessor implements RequestProcessor, ResponseProcessor {

    private final CookieStore cookieStore;

    public CookieProcessor(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    @Override
    public void addHeaders(Request request, Map<String, String> headers) {
        // A url that java.net.URL cannot parse gives null, and the request goes out with no Cookie
        // header instead of failing.
        URL url = toUrl(request.getUrl());
        if (url == null) {
            return;
        }
        // One instant is taken before the loop, so every cookie's expiry is judged against the
        // same time.
        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        for (Cookie cookie : cookieStore.getCookies()) {
            // A secure cookie is skipped unless the url's protocol is exactly "https".
            if (cookie.isExpired(now) || !domainMatches(url.getHost(), cookie.getDomain())
                    || !pathMatches(url.getPath(), cookie.getPath())
                    || (cookie.isSecure() && !"https".equals(url.getProtocol()))) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            // Pairs are joined with "; ". For example, stored cookies a=1 and b=2 give "a=1; b=2".
            sb.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        if (sb.length() > 0) {
            // The header is written only when at least one cookie matched, so requests with no
            // matching cookies carry no empty Cookie header.
            headers.put("Cookie", sb.toString());
        }
    }

    @Override
    public void onResponse(Request request, HttpResponse response, Map<String, String> responseHeaders,
                           byte[] responseContents, ResponseExtra extra) {
        // Without an HttpResponse there are no Set-Cookie headers to read.
        if (response == null) {
            return;
        }
        URL url = toUrl(request.getUrl());
        if (url == null) {
            return;
        }
        for (Header header : response.getHeaders("Set-Cookie")) {
            for (HttpCookie parsed : HttpCookie.parse(header.getValue())) {
                // A cookie that names a domain not covering the host is dropped. A cookie with no
                // Domain attribute is kept and tied to the request host below.
                if (parsed.getDomain() != null && !domainMatches(url.getHost(), parsed.getDomain())) {
                    continue;
                }
                BasicClientCookie cookie = new BasicClientCookie(parsed.getName(), parsed.getValue());
                cookie.setDomain(parsed.getDomain() != null ? parsed.getDomain() : url.getHost());
                cookie.setPath(parsed.getPath() != null ? parsed.getPath() : "/");
                cookie.setSecure(parsed.getSecure());
                // HttpCookie reports -1 when no Max-Age or Expires was given, and such a cookie
                // gets no expiry date. For example, max-age 3600 gives now + 3,600,000 ms. Max-age
                // 0 expires it at once.
                if (parsed.getMaxAge() >= 0) {
                    cookie.setExpiryDate(new Date(System.currentTimeMillis() + parsed.getMaxAge() * 1000L));
                }
                cookieStore.addCookie(cookie);
            }
        }
    }

    private static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches either equality or a suffix on a dot boundary, ignoring case and a leading dot. So
     * host "a.example.com" matches "example.com" and ".Example.com" but not "badexample.com". A
     * null domain never matches.
     */
    static boolean domainMatches(String host, String domain) {
        if (domain == null) {
            return false;
        }
        host = host.toLowerCase();
        domain = domain.toLowerCase();
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * A null, empty or "/" cookie path matches every path. Any other cookie path is a plain string
     * prefix test, so "/api" also matches "/apix". An empty url path is treated as "/".
     */
    static boolean pathMatches(String path, String cookiePath) {
        if (cookiePath == null || cookiePath.length() == 0 || cookiePath.equals("/")) {
            return true;
        }
        if (path == null || path.length() == 0) {
            path = "/";
        }
        return path.startsWith(cookiePath);
    }
}
