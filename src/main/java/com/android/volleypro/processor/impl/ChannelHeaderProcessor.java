/*
 * Puts the channel given to the constructor into an X-Channel header on each request; getChannel
 * is a separate static helper that reads a channel from the app's manifest meta-data, so its
 * result can be handed to the constructor. A null or empty channel adds no header at all.
 */
package com.android.volleypro.processor.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volleypro.processor.RequestProcessor;

import java.util.Map;

/** Sends the app's distribution channel with every request. */
public class ChannelHeaderProcessor implements RequestProcessor {

    public static final String HEADER = "X-Channel";

    private final String channel;

    public ChannelHeaderProcessor(String channel) {
        this.channel = channel;
    }

    /** The channel named by the manifest's UMENG_CHANNEL meta-data, or "" without one. */
    public static String getChannel(Context context) {
        try {
            // GET_META_DATA is required here; without that flag the package manager leaves
            // metaData null and every lookup falls through to "".
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get("UMENG_CHANNEL");
                if (value != null) {
                    // String.valueOf is used because a meta-data value may come back as a number
                    // or other non-String type, depending on how the manifest wrote it.
                    return String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }

    @Override
    public void addHeaders(Request request, Map<String, String> headers) {
        // TextUtils.isEmpty is true for both null and "", so the "" that getChannel returns when
        // nothing is found sends no header.
        if (!TextUtils.isEmpty(channel)) {
            headers.put(HEADER, channel);
        }
    }
}
