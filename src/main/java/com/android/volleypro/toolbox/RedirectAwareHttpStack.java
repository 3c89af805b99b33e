/*
 * An HurlStack, shared as a lazily created singleton, that turns off automatic redirect following
 * for non-https urls matching a registered host string. Hosts are added at runtime to a list
 * guarded by its own lock. Connection creation and isRedirectDisabled apply the same test, so
 * callers can ask ahead of time whether a url's redirects will be followed.
 */
package com.android.volleypro.toolbox;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RedirectAwareHttpStack extends HurlStack {

	private List<String> redirectHosts = new ArrayList<String>();
	private static RedirectAwareHttpStack instance = null;	// 싱글톤 객체

	public static RedirectAwareHttpStack getInstance() {	// 싱글톤 객체 구현
		if(instance == null){
			synchronized(RedirectAwareHttpStack.class){
				if(instance == null){
					instance = new RedirectAwareHttpStack();
				}
			}
		}
		return instance;
	}

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection conn = super.createConnection(url);
		if (!url.getProtocol().equals("https") && shouldDisableRedirects(url)) {
			conn.setInstanceFollowRedirects(false);
		}
		return conn;
	}

	/** Redirects of plain-http urls containing this host (lowercase) are no longer followed. */
	public void addRedirectHost(String host) {
		synchronized (redirectHosts) {
			redirectHosts.add(host.toLowerCase());
		}
	}

	public boolean isRedirectDisabled(String url) {
		try {
			URL u = new URL(url);
			return !u.getProtocol().equals("https") && shouldDisableRedirects(u);
		} catch (MalformedURLException e) {
			// An unparseable url is reported as still following redirects.
			return false;
		}
	}

	private boolean shouldDisableRedirects(URL url) {
		synchronized (redirectHosts) {
			for (String host : redirectHosts) {
				// This is a substring test on host followed by path, lowercased, so a registered
				// "example.com/api" also matches "sub.example.com/api/v1".
				String urlStr = url.getHost() + url.getPath();
				if (urlStr.toLowerCase().contains(host)) {
					return true;
				}
			}
		}

		return false;
	}
}
