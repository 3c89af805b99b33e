/*
 * A Volley request queue that passes its cache, network, dispatcher count and delivery straight to
 * the base queue.
 */
package com.android.volleypro.toolbox;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;

class ClientRequestQueue extends RequestQueue {

    /**
     * The client that built this queue; set once in the constructor.
     */
    final VolleyHttpClient owner;

    ClientRequestQueue(VolleyHttpClient owner, Cache mCache, Network mNetwork, int mDispatchers, ResponseDelivery mDelivery) {
        super(mCache, mNetwork, mDispatchers, mDelivery);
        this.owner = owner;
    }

}
