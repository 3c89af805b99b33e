/*
 * Base screen that inflates the layout a subclass names and, when that layout has a toolbar,
 * installs it as the action bar with a custom overflow icon. Subclasses may then call
 * adjustToolbarForStatusBar to move that toolbar below a translucent status bar.
 */
package com.qihoo.gallery.base;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.qihoo.gallery.R;
import com.qihoo.utils.DensityUtils;
import com.qihoo.utils.ScreenUtils;

public abstract class BaseActivity extends BaseAppCompatActivity {

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLayoutResId must name a valid layout, because the toolbar lookup below searches the
        // view it inflates.
        setContentView(getLayoutResId());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            toolbar.setOverflowIcon(getResources().getDrawable(R.mipmap.menu));
        }
    }

    protected abstract int getLayoutResId();

    // Lets the layout draw under a translucent status bar and moves the toolbar below it.
    @TargetApi(19)
    protected void adjustToolbarForStatusBar() {
        // Both views must exist, and their parents must be RelativeLayouts because their layout
        // params are cast to RelativeLayout.LayoutParams; if either view is missing, nothing
        // changes.
        View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView == null) {
            return;
        }
        View status_bar_top = findViewById(R.id.status_bar_top);
        if (status_bar_top == null) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(getBaseContext());
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }
        RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) toolbarView.getLayoutParams();
        parms.topMargin = statusBarHeight;
        toolbarView.setLayoutParams(parms);
        toolbarView.setVisibility(View.VISIBLE);

        // The spacer keeps its layout height unless the bar is taller than the value DensityUtils
        // gives for 32; if that is 96, a 100-pixel bar resizes it and a 75-pixel bar does not.
        if (statusBarHeight > DensityUtils.dipToPixels(this, 32.0F)) {
            RelativeLayout.LayoutParams statusBarParams = (RelativeLayout.LayoutParams) status_bar_top.getLayoutParams();
            statusBarParams.height = statusBarHeight;
            status_bar_top.setLayoutParams(statusBarParams);
        }
        status_bar_top.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
