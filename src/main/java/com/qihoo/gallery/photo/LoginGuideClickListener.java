/*
 * Click handler that records an analytics event through MobclickAgent and then opens
 * LoginGuideActivity from the application context.
 */
package com.qihoo.gallery.photo;

import com.umeng.analytics.MobclickAgent;

import android.content.Intent;
import android.view.View;

import com.qihoo.gallery.guide.LoginGuideActivity;
import com.qihoo.utils.AppContext;

class LoginGuideClickListener implements View.OnClickListener {

    final PhotoListAdapter.PhotoViewHolder holder;

    LoginGuideClickListener(PhotoListAdapter.PhotoViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        MobclickAgent.onEvent(AppContext.getAppContext(), "main_openig");
        Intent intent = new Intent(AppContext.getAppContext(), LoginGuideActivity.class);
        // This flag is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getAppContext().startActivity(intent);
    }
}
