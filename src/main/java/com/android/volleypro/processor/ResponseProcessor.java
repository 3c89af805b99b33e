package com.android.volleypro.processor;

import com.android.volley.Request;

import org.apache.http.HttpResponse;

import java.util.Map;

/** Sees every response that carried a status, successful or not. */
public interface ResponseProcessor {
    /**
     * Implementations should handle a null response, as CookieProcessor does.
     */
    void onResponse(Request request, HttpResponse response, Map<String, String> responseHeaders,
                    byte[] responseContents, ResponseExtra extra);
}
