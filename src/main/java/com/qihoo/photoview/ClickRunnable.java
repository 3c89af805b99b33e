/*
 * Delivers a delayed single click to the PhotoView's click listener, or does nothing if none is
 * set.
 */
package com.qihoo.photoview;

class ClickRunnable implements Runnable {
    final PhotoView view;

    ClickRunnable(PhotoView v) {
        view = v;
    }

    @Override
    public void run() {
        if (view.clickListener != null) {
            view.clickListener.onClick(view);
        }
    }
}
