/*
 * When the queue reports a request finished, this first releases that request's resources through
 * VolleyUtils, then forwards the event to the owning client's event listener if one is set.
 */
package com.android.volleypro.toolbox;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.qihoo.utils.Logger;

class FinishedRequestListener implements RequestQueue.RequestFinishedListener {

    final VolleyHttpClient owner;

    final RequestQueue queue;

    FinishedRequestListener(VolleyHttpClient owner, RequestQueue requestQueue) {
        super();
        this.owner = owner;
        this.queue = requestQueue;
    }

    @Override
    public void onRequestFinished(Request request) {
        // Always release all resources of this request
        VolleyUtils.releaseRequest(request);

        // Perform the callback
        if (owner.eventListener != null) {
            // Any exception from the listener is logged and swallowed, so it does not propagate
            // out of the queue's finish callback.
            try {
                owner.eventListener.onRequestFinished(queue, request);
            } catch (Exception e) {
                Logger.log("VolleyHttpClient", e.getMessage(), e);
            }
            // Written only when a listener is present, even if the callback threw.
            Logger.debug("VolleyHttpClient", "requestFinishedEvent "
                    + "onRequestFinished url = " + request.getUrl());
        }

    }
}
