/*
 * Hosts the residual-image clean-up screen: onCreate enables Up navigation in the action bar and
 * then places a ResidualClearFragment, built from the launching intent's extras, into
 * fragment_container.
 */
package com.qihoo.gallery.residual;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.qihoo.gallery.R;
import com.qihoo.gallery.base.StatBaseActivity;

/**
 * 无用图片清理页面
 */
public class ResidualClearActivity extends StatBaseActivity {
    ResidualClearFragment fragment;
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setupFragment();
    }

    private void setupActionBar() {
        adjustToolbarForStatusBar();
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupFragment() {
        fragment = ResidualClearFragment.newInstance(getIntent().getExtras());
        // replace, rather than add, keeps a single fragment in the container each time onCreate
        // runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.residual_layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen, and the item is still passed on to the base class.
        if (android.R.id.home == item.getItemId()) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
