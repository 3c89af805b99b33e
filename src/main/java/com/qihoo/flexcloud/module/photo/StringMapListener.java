package com.qihoo.flexcloud.module.photo;

import com.qihoo.flexcloud.module.ErrorCallback;

import java.util.Map;

public interface StringMapListener extends ErrorCallback{

    /**
     * string map 回调
     *
     * @param results Map<String, String> counts
     */
    void onMapLoaded(Map<String, String> results);

}
