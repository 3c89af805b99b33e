/*
 * Runnable that gives a list and a tag to a ListResultCallback that must be a FileResultCallback,
 * plus a flag that is true only when the tag is non-null and not "0" in any letter case.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.ListResultCallback;

import java.util.List;

class ListStatusTaskA implements Runnable {
    final Light light;
    final ListResultCallback callback;
    final List list;
    final String tag;

    ListStatusTaskA(Light light,ListResultCallback cb, List list, String tag) {
        this.light = light;
        this.callback = cb;
        this.list = list;
        this.tag = tag;
    }

    @Override
    public void run() {
        ((ListResultCallback.FileResultCallback) this.callback).onResult(this.list, this.tag, this.tag != null && !this.tag.equalsIgnoreCase("0"));
    }
};
