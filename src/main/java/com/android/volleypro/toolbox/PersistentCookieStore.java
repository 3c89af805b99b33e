/*
 * Implements the Apache CookieStore as one JSON array string in a private SharedPreferences file.
 * Every operation loads the whole list, changes it in memory and writes it back. All of this
 * happens under a lock on the class object, so separate instances in one process cannot interleave
 * their read-modify-write cycles. load builds a new list of CookieEntry objects on each call, so
 * editing the list getCookies returns does not change what is stored.
 */
package com.android.volleypro.toolbox;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cookies kept in the app's preferences, so every instance sees the same cookies and they survive
 * a restart. A cookie is identified by its domain key and name; adding one replaces the old one,
 * and an expired one only removes it.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "volleypro_cookies";
    private static final String KEY_COOKIES = "cookies";

    private final Context context;

    public PersistentCookieStore(Context context) {
        // The application context is kept rather than the one passed in, so the store does not
        // hold on to a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        // MODE_PRIVATE limits the preferences file to this app. The preferences object is fetched
        // on each call rather than held in a field.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A stored cookie. */
    public static class CookieEntry extends BasicClientCookie {

        public CookieEntry(String name, String value, String domain, String path, boolean secure) {
            super(name, value);
            setDomain(domain);
            setPath(path);
            setSecure(secure);
        }

        /** The key cookies of a host or domain are kept under: lowercase, no leading dot. */
        public static String domainKey(String host) {
            // A null domain gives the key "", so cookies without a domain replace one another when
            // they share a name.
            if (host == null) {
                return "";
            }
            // For example, " .Example.COM" becomes "example.com".
            String key = host.trim().toLowerCase();
            return key.startsWith(".") ? key.substring(1) : key;
        }
    }

    @Override
    public void addCookie(Cookie cookie) {
        // The lock is on the class, not the instance, because every instance reads and writes the
        // same preferences entry.
        synchronized (PersistentCookieStore.class) {
            List<Cookie> cookies = load();
            // The old cookie with the same name and domain key is removed even when the new one is
            // expired, so an already-expired Set-Cookie deletes the stored cookie. Path is not
            // part of the key: two cookies with the same name and domain but different paths
            // replace each other.
            removeMatching(cookies, cookie.getName(), CookieEntry.domainKey(cookie.getDomain()));
            if (!cookie.isExpired(new Date())) {
                cookies.add(cookie);
            }
            save(cookies);
        }
    }

    /** Removes the cookie of that name stored for that domain key. */
    public void removeCookie(String name, String domainKey) {
        synchronized (PersistentCookieStore.class) {
            List<Cookie> cookies = load();
            // Storage is written only when a cookie was actually removed.
            if (removeMatching(cookies, name, domainKey)) {
                save(cookies);
            }
        }
    }

    @Override
    public List<Cookie> getCookies() {
        synchronized (PersistentCookieStore.class) {
            // Expired cookies are still returned here until clearExpired or addCookie drops them;
            // CookieProcessor filters them out when building its header.
            return load();
        }
    }

    @Override
    public boolean clearExpired(Date date) {
        synchronized (PersistentCookieStore.class) {
            List<Cookie> cookies = load();
            boolean removed = false;
            // The loop walks backwards so that each removal does not shift the indices still to be
            // visited.
            for (int i = cookies.size() - 1; i >= 0; i--) {
                if (cookies.get(i).isExpired(date)) {
                    cookies.remove(i);
                    removed = true;
                }
            }
            if (removed) {
                save(cookies);
            }
            return removed;
        }
    }

    @Override
    public void clear() {
        synchronized (PersistentCookieStore.class) {
            // commit writes synchronously, so the entry is gone before the lock is released.
            prefs().edit().remove(KEY_COOKIES).commit();
        }
    }

    private static boolean removeMatching(List<Cookie> cookies, String name, String domainKey) {
        boolean removed = false;
        for (int i = cookies.size() - 1; i >= 0; i--) {
            Cookie c = cookies.get(i);
            if (c.getName().equals(name) && CookieEntry.domainKey(c.getDomain()).equals(domainKey)) {
                cookies.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private List<Cookie> load() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        String json = prefs().getString(KEY_COOKIES, null);
        if (json == null) {
            return cookies;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A missing value reads as "". A domain or path that was null when saved was left
                // out of the object, because JSONObject.put with a null value removes the key, and
                // it reads back as null here.
                CookieEntry entry = new CookieEntry(o.getString("name"), o.optString("value"),
                        o.optString("domain", null), o.optString("path", null), o.optBoolean("secure"));
                if (o.has("expiry")) {
                    // Expiry is stored as epoch milliseconds. A cookie without one loads with no
                    // expiry date and never counts as expired.
                    entry.setExpiryDate(new Date(o.getLong("expiry")));
                }
                cookies.add(entry);
            }
        } catch (JSONException e) {
            // A corrupt stored array yields an empty list, not a partial one. The bad string stays
            // stored until the next save overwrites it.
            cookies.clear();
        }
        return cookies;
    }

    private void save(List<Cookie> cookies) {
        JSONArray array = new JSONArray();
        try {
            for (Cookie c : cookies) {
                JSONObject o = new JSONObject();
                o.put("name", c.getName());
                o.put("value", c.getValue());
                o.put("domain", c.getDomain());
                o.put("path", c.getPath());
                o.put("secure", c.isSecure());
                if (c.getExpiryDate() != null) {
                    o.put("expiry", c.getExpiryDate().getTime());
                }
                array.put(o);
            }
        } catch (JSONException e) {
            // If building the JSON fails, nothing is written and the stored list stays as it was.
            return;
        }
        // commit is used instead of apply so the write finishes while the caller still holds the
        // class lock.
        prefs().edit().putString(KEY_COOKIES, array.toString()).commit();
    }
}
