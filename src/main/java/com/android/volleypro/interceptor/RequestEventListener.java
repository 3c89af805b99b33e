package com.android.volleypro.interceptor;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/** Told when a queued request has finished, delivered or not. */
public interface RequestEventListener {
    /**
     * The queue is passed too, so one listener can serve several queues.
     */
    void onRequestFinished(RequestQueue queue, Request request);
}
