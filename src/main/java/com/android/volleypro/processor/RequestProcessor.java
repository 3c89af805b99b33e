package com.android.volleypro.processor;

import com.android.volley.Request;

import java.util.Map;

/** Adds headers to every request before it is sent. */
public interface RequestProcessor {
    /**
     * Headers are added by putting into the map; a put under an existing name replaces it.
     */
    void addHeaders(Request request, Map<String, String> headers);
}
