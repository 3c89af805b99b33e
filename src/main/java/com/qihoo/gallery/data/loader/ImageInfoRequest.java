/*
 * A Volley JSON request whose body is a preset form-encoded string rather than a JSON object.
 */
package com.qihoo.gallery.data.loader;

import org.json.JSONObject;

class ImageInfoRequest extends com.android.volley.toolbox.JsonObjectRequest {
    final String body;

    final ImageInfoTask task;

    ImageInfoRequest(final ImageInfoTask task, final int method, final String url,
                     JSONObject jsonObject, final com.android.volley.Response.Listener<JSONObject> listener,
                     final com.android.volley.Response.ErrorListener errorListener, final String body) {
        super(method, url, jsonObject, listener, errorListener);
        this.task = task;
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        byte[] bytes;
        // Encodes the body as UTF-8, falling back to the platform default charset if that encoding
        // throws.
        try {
            bytes = body.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = body.getBytes();
        }
        return bytes;
    }

    @Override
    public String getBodyContentType() {
        // Marks the bytes returned by getBody() as form data.
        return "application/x-www-form-urlencoded";
    }
}
