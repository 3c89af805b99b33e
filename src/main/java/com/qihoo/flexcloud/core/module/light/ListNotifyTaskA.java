/*
 * Runnable that delivers a list to a ListCallback, which must be a FileListCallback, because run
 * casts it and any other ListCallback fails with ClassCastException.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.ListCallback;

import java.util.List;

class ListNotifyTaskA implements Runnable {
    final Light light;
    final ListCallback target;
    final List list;

    ListNotifyTaskA(Light light,ListCallback cb, List list) {
        this.light = light;
        this.target = cb;
        this.list = list;
    }

    @Override
    public void run() {
        ((ListCallback.FileListCallback) this.target).onResult(this.list);
    }
};
