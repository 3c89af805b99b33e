/*
 * Hosts a PhotoListFragment for one group of images. The start method packs the title, the
 * group-by key and value and an on-screen position into extras, and onCreate hands all extras to
 * the fragment as its arguments. Edit mode lives in the public editMode flag. The menu toggles it,
 * Back leaves it and onPrepareOptionsMenu relabels the menu from it, with each change pushed to
 * the fragment through setEditMode. The fragment also writes the flag directly when it leaves or
 * enters edit mode on its own.
 */
package com.qihoo.gallery.photo;

import com.umeng.analytics.MobclickAgent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.qihoo.gallery.R;
import com.qihoo.gallery.base.StatBaseActivity;
import com.qihoo.utils.AppContext;

public class PhotoListActivity extends StatBaseActivity {

    private PhotoListFragment fragment;

    ActionBar actionBar;

    /**
     * Public because PhotoListFragment sets it directly on delete, share and long click; it must
     * stay in step with the fragment's own editing flag.
     */
    public boolean editMode=false;

    /**
     * The top and left values become the fragment's GridAnimatedAdapter start position.
     * overridePendingTransition(0, 0) turns off the window transition so that adapter animation is
     * the only one shown.
     */
    public static void start(Activity context,
                             String groupBy,
                             String groupByValue,
                             String title,
                             int top, int left)
    {
        Intent i = new Intent(context, PhotoListActivity.class);
        i.putExtra("key_title", title);
        i.putExtra("query_category", "query_category_image");
        i.putExtra("query_list_group_by", groupBy);
        i.putExtra("query_list_group_by_value", groupByValue);
        i.putExtra("query_list_view_top", top);
        i.putExtra("query_list_view_left", left);
        i.putExtra("query_list_view_left", left);
        i.putExtra("from_where", "from_photo");
        context.startActivity(i);
        context.overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the title is set, since it fills the actionBar field used below.
        initActionBar();
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("key_title");
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }
            // The fragment is created only when an intent is present; later handlers use the
            // fragment field.
            fragment = PhotoListFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_photo_list;
    }

    private void initActionBar() {
        adjustToolbarForStatusBar();
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photo_list, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Logs an analytics event each time the options menu is opened.
        MobclickAgent.onEvent(AppContext.getAppContext(), "gallery_moretools");
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edit item reads "cancel edit" and select-all is shown only while editMode is true;
        // otherwise the edit item reads "edit" and select-all is hidden.
        if(menu.findItem(R.id.action_edit)!=null)
        {
            if (editMode)
            {
                menu.findItem(R.id.action_edit).setTitle(R.string.photo_list_menu_cancel_edit);
                menu.findItem(R.id.action_get_all).setVisible(true);
            }else{
                menu.findItem(R.id.action_edit).setTitle(R.string.photo_list_menu_edit);
                menu.findItem(R.id.action_get_all).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the edit toggle counts as handled here; select-all and home still fall through to
        // the superclass.
        boolean handled=false;
        int id = item.getItemId();
        if (id==R.id.action_get_all)
        {
            fragment.selectAll();
        }else if (id == R.id.action_edit)
        {
            editMode=!editMode;
            fragment.setEditMode(editMode);
            handled=true;
        }
        else if (id == android.R.id.home)
        {
            finish();
        }
        if (!handled)
        {
            handled=super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled=false;
        // While editing, Back only leaves edit mode; a second Back reaches the superclass and
        // closes the screen.
        if (keyCode==KeyEvent.KEYCODE_BACK && editMode)
        {
            editMode=false;
            fragment.setEditMode(editMode);
            handled=true;
        }else
        {
            handled=super.onKeyDown(keyCode,event);
        }

        return handled;
    }
}
