/*
 * Runnable that continues the fragment's one-by-one deletion by calling startDeletion(true).
 */
package com.qihoo.gallery.residual;

class ResidualRefreshTask implements Runnable {

    final ResidualClearFragment fragment;

    ResidualRefreshTask(ResidualClearFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.startDeletion(true);
    }
}
