/*
 * Sends a list of ids to a server in comma-joined groups, one GET request per group built from
 * urlFormat, and reports one overall result to a DeleteListener. Requests run one after another in
 * run(). The first group whose JSON reply has a non-zero errno, or can't be read, ends the loop
 * with onError. onSuccess comes only after every group passed.
 */
package com.qihoo.gallery.data.loader;

import android.text.TextUtils;

import com.android.volley.Request;
import com.qihoo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ImageInfoBatchTask implements Runnable {
    final List ids;

    final String urlFormat;

    final BackupApi.DeleteListener listener;

    ImageInfoBatchTask(final List ids, final String urlFormat,
                       final BackupApi.DeleteListener listener) {
        this.ids = ids;
        this.urlFormat = urlFormat;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Join ids into comma-separated blocks, one request per block
        List<String> blocks = new ArrayList();
        String block = "";
        for (int i = 0; i < ids.size(); i++) {
            if (block.length() > 0) {
                block += ",";
            }
            block += (String) ids.get(i);

            // A group closes when i is a multiple of 30, so with 61 ids the groups hold id 0
            // alone, then ids 1-30, then ids 31-60; any ids after the last multiple are added
            // below.
            if (i % 30 == 0) {
                blocks.add(block);
                block = "";
            }
        }
        if (!TextUtils.isEmpty(block)) {
            blocks.add(block);

        }
        // With no ids there are no groups, and the method returns without calling the listener.
        if (blocks == null || blocks.size() < 1) return;
        for (int i = 0; i < blocks.size(); i++) {
            String url = String.format(urlFormat, blocks.get(i));
            // Method 0 is Volley's GET; String.format puts the group into urlFormat.
            Request request = new com.android.volley.toolbox.JsonObjectRequest(0, url, (JSONObject) null, null, null);
            request.setShouldCache(false);
            request.setTag("ImageInfoLoader");

            Object object = com.android.volleypro.toolbox.VolleyHttpClient.getInstance().executeForJson(request);
            JSONObject result = (JSONObject)object;
            try {
                // A null reply, or one without errno, throws here and is reported as an error.
                int errno = result.getInt("errno");
                Logger.log("ImageInfoLoader", "errno = " + errno );
                if (errno != 0) {
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
            } catch (Exception e) {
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
