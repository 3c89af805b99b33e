/*
 * Runnable that passes two stored lists, in constructor order, to PairListCallback.onPairs when
 * run; swapping the constructor arguments swaps them at the callback, since nothing checks or
 * copies them.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.contacts.PairListCallback;

import java.util.ArrayList;

class PairListNotifyTask implements Runnable {
    final ContactManager owner;
    final PairListCallback callback;
    final ArrayList items;
    final ArrayList otherItems;

    PairListNotifyTask(ContactManager owner, PairListCallback callback, ArrayList items, ArrayList otherItems) {
        this.owner = owner;
        this.callback = callback;
        this.items = items;
        this.otherItems = otherItems;
    }

    @Override
    public void run() {
        callback.onPairs(items, otherItems);
    }
}
