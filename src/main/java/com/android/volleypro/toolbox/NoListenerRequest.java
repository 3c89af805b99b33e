package com.android.volleypro.toolbox;

import com.android.volley.Request;
import com.android.volley.Response;

/** A request that has no response listener; its result is not delivered to anyone. */
public abstract class NoListenerRequest<T> extends Request<T> {

    public NoListenerRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    /**
     * Success results are dropped; errors still reach the error listener given to the constructor.
     */
    @Override
    protected void deliverResponse(T response) {
    }
}
