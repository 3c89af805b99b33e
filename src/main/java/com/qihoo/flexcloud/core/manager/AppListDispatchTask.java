/*
 * Runnable that holds an AppCallback and a list and, when run, hands the same list reference to
 * callback.onApps without copying or checking it.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.app.AppCallback;

import java.util.ArrayList;

class AppListDispatchTask implements Runnable {
    final AppManager owner;
    final AppCallback callback;
    final ArrayList items;

    AppListDispatchTask(AppManager owner, AppCallback callback, ArrayList items) {
        this.owner = owner;
        this.callback = callback;
        this.items = items;
    }

    @Override
    public void run() {
        callback.onApps(items);
    }
}
