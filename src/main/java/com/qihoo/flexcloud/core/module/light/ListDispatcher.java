/*
 * Runnable that delivers a captured message list to the listener's onMessages when run.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.light.MessageListener;

import java.util.List;

class ListDispatcher implements Runnable {

    final Light light;

    final MessageListener callback;

    final List list;

    ListDispatcher(final Light light1, final MessageListener callback1, final List list1) {
        this.light = light1;
        this.callback = callback1;
        this.list = list1;
    }

    @Override
    public void run() {
        this.callback.onMessages(this.list);
    }
}
