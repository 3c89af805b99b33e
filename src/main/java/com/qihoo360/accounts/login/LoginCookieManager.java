/*
 * Persistent cookie store that writes login cookies for a list of hosts and removes them again by
 * name. UserLoginManager uses it to add Q, T and qid cookies on login and to remove them on
 * logout.
 */
package com.qihoo360.accounts.login;

import android.content.Context;

import com.android.volleypro.toolbox.PersistentCookieStore;

public class LoginCookieManager extends PersistentCookieStore {

    public LoginCookieManager(Context context) {
        super(context);
    }

    /**
     * add a cookie with the given name, value, domain and path.
     */
    public void addLoginCookie(String cookieName, String cookieValue, String domain, String path) {
        CookieEntry cookie = new CookieEntry(cookieName, cookieValue, domain, path, false);
        addCookie(cookie);
    }

    public void addEncodedCookie(String cookieName, String cookieValue) {
        // Removes the cookie named cookieName under the key that CookieEntry.domainKey derives
        // from the second argument; addEncodedCookieForDomains passes a host there.
        removeCookie(cookieName, CookieEntry.domainKey(cookieValue));
    }

    public void addCookieForDomains(String cookieName, String cookieValue, String hosts[]) {
        for (int i = 0; i < hosts.length; i++) {
            // Each host gets its own cookie entry with path "/", so one name over three hosts
            // becomes three entries.
            addLoginCookie(cookieName, cookieValue, hosts[i], "/");
        }
    }

    public void addEncodedCookieForDomains(String cookieName, String[] hosts) {
        for (int i = 0; i < hosts.length; i++) {
            addEncodedCookie(cookieName, hosts[i]);
        }
    }

}
