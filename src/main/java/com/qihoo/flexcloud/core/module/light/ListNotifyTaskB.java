/*
 * Runnable that delivers a list to a ListCallback, which must be an ItemListCallback, because run
 * casts it and any other ListCallback fails with ClassCastException.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.ListCallback;

import java.util.List;

class ListNotifyTaskB implements Runnable {
    final Light light;
    final ListCallback target;
    final List list;

    ListNotifyTaskB(Light light,ListCallback callback, List list) {
        this.light = light;
        this.target = callback;
        this.list = list;
    }

    @Override
    public void run() {
        ((ListCallback.ItemListCallback) this.target).onResult(this.list);
    }
};
