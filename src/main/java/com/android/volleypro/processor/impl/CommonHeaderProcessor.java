/*
 * Sets User-Agent and Accept-Language on each request. The User-Agent is built from the app
 * context's package info on first use and then cached in a field. The language is read from the
 * default locale on every call, so a locale change shows up in the next request.
 */
package com.android.volleypro.processor.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.Request;
import com.android.volleypro.processor.RequestProcessor;
import com.android.volleypro.toolbox.VolleyUtils;

import java.util.Locale;
import java.util.Map;

/** Names the app, its version and the device in every request. */
public class CommonHeaderProcessor implements RequestProcessor {

    private String userAgent;

    @Override
    public void addHeaders(Request request, Map<String, String> headers) {
        // Built lazily rather than in a constructor, so VolleyUtils.getAppContext is first read
        // when the first request is processed.
        if (userAgent == null) {
            userAgent = buildUserAgent(VolleyUtils.getAppContext());
        }
        headers.put("User-Agent", userAgent);
        headers.put("Accept-Language", Locale.getDefault().toString());
    }

    private static String buildUserAgent(Context context) {
        // "0" stays as the version when the package cannot be looked up.
        String version = "0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // For example, "com.example.app/1.2 (Android 9; Pixel 3)": package, version name, OS
        // release and device model.
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
