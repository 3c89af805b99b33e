/*
 * Delivers a HashMap of long keys to integer values, or onError.
 */
package com.qihoo.flexcloud.module;

import java.util.HashMap;

public interface MapResultCallback extends ErrorCallback {
    public void onMapResult(HashMap<Long,Integer> cats);
}
