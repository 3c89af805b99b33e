/*
 * Runnable that hands a HashMap to a MapResultCallback through onMapResult; the map is kept by
 * reference, so the callback sees whatever it holds when run executes.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.MapResultCallback;

import java.util.HashMap;

class MapResultTask implements Runnable {

    final Light light;
    final MapResultCallback callback;
    final HashMap map;

    MapResultTask(Light light,MapResultCallback callback, HashMap hashmap) {
        this.light = light;
        this.callback = callback;
        this.map = hashmap;
    }

    @Override
    public void run() {
        this.callback.onMapResult(this.map);
    }
};
