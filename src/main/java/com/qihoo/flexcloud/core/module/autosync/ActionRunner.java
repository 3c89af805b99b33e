/*
 * Forwards the observer's delayed run to runSync; each observer has one instance, so
 * removeCallbacks matches it.
 */
package com.qihoo.flexcloud.core.module.autosync;

class ActionRunner implements Runnable {

    final ActionObserver owner;

    ActionRunner(ActionObserver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.runSync();
    }
	
}
