/*
 * Reacts to the home activity's navigation drawer. Only the open event does any work: it logs a
 * "main_menu" analytics event through MobclickAgent and asks the activity to refresh its residual
 * count. Slide, close and state-change events are ignored.
 */
package com.qihoo.gallery.home;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

class DrawerStateListener implements DrawerLayout.DrawerListener {
    final HomePageActivity activity;

    DrawerStateListener(HomePageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        MobclickAgent.onEvent(activity.getBaseContext(), "main_menu");
        activity.updateResidualCount();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
