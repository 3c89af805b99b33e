package com.android.volleypro.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

/** A request sent only for its effect: the network layer never reads its response body. */
public class NoNeedResponseRequest extends NoListenerRequest<Void> {

    public NoNeedResponseRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        // Null result and null cache entry: nothing is parsed and nothing is written to the cache.
        return Response.success(null, null);
    }
}
