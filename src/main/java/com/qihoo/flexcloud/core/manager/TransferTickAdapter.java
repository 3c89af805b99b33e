/*
 * Dispatcher registered with the transfer sources; any event, whatever its code or arguments,
 * makes the owner queue message 1000, and it always returns true.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.manager.util.Dispatcher;

class TransferTickAdapter implements Dispatcher {
    final TransferProgressManager owner;

    TransferTickAdapter(TransferProgressManager owner) {
        this.owner = owner;
    }

    @Override
    public Object dispatch(int event, Object... args) {
        owner.sendMessage(1000);
        return true;
    }
}
