/*
 * Shared click handler for toolbar buttons: it first passes the clicked view to the toolbar's
 * onViewReady hook, then forwards the view id to the registered listener, if there is one.
 */
package com.qihoo.gallery.ui;

import android.view.View;

class ToolbarClickListener implements View.OnClickListener{
    final ToolbarBase toolbar;

    ToolbarClickListener(ToolbarBase base) {
        this.toolbar = base;
    }

    @Override
    public void onClick(View v) {
        toolbar.onViewReady(v);
        if (toolbar.listener != null) {
            toolbar.listener.onToolbarClick(v.getId());
        }
    }
}
