/*
 * Posts a set of upload parameters to one URL. BackupApi.buildUploadBodies splits them into
 * several form bodies, which are sent one after another, and one overall result goes to an
 * UploadListener. The first failed body stops the rest, and onSuccess follows only when every body
 * got a reply.
 */
package com.qihoo.gallery.data.loader;

import com.android.volley.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class ImageInfoTask implements Runnable {
    final String url;

    final Map params;

    final BackupApi.UploadListener listener;

    ImageInfoTask(final Map params, final String url, final BackupApi.UploadListener listener) {
        this.params = params;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        List<String> bodies = BackupApi.buildUploadBodies(params);
        // With no bodies there are no requests and no listener call.
        if (bodies == null || bodies.size() < 1) return;
        for (int i = 0; i < bodies.size(); i++) {
            String body = bodies.get(i);
            // Method 1 is Volley's POST; the body string is sent through ImageInfoRequest.
            Request request = new ImageInfoRequest(this,
                    1, url, null, null, null, body);
            request.setTag("ImageInfoLoader");
            request.setShouldCache(false);
            Object object = com.android.volleypro.toolbox.VolleyHttpClient.getInstance().executeForJson(request);
            if (object != null) {
                try {
                    JSONObject result = (JSONObject)object;
                    // The errno check runs only when a listener is set, so without one a non-zero
                    // errno does not stop the remaining bodies.
                    if (listener != null && result.getInt("errno") != 0) {
                        listener.onError();
                        return;
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
            } else {
                // A null response is counted as a failure and ends in onError.
                if (listener != null) {
                    listener.onError();
                }
                return;
            }
        }

        if (listener != null) {
            listener.onSuccess();
        }
    }

}
