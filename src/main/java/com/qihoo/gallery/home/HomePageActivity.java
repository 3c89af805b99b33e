/*
 * Runs the home screen: a tabbed, swipeable pager whose pages come from HomePagerAdapter, a left
 * drawer with account and tool entries, and a bottom action bar used in edit mode. A long press in
 * a page fragment calls setEditMode(true), which shows the bar with actions chosen by the current
 * fragment's type and locks swiping. The bar's buttons forward to the fragment from
 * getCurrentFragment and then leave edit mode. Login changes refresh the drawer header and the
 * floating button, and data-load callbacks refresh the residual count badge. Listeners registered
 * in onCreate are removed again in onDestroy.
 */
package com.qihoo.gallery.home;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.base.StatBaseActivity;
import com.qihoo.gallery.cloud.CloudLoginHelper;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.bucket.BackupDataManager;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.data.bucket.DataChangeListener;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.download.FaceFileManager;
import com.qihoo.gallery.facedetect.FaceDataManager;
import com.qihoo.gallery.feedback.FeedBackActivity;
import com.qihoo.gallery.guide.LoginGuideActivity;
import com.qihoo.gallery.image.ImageDisplayHelper;
import com.qihoo.gallery.personalcenter.UserinfoEditActivity;
import com.qihoo.gallery.prefs.GalleryPrefs;
import com.qihoo.gallery.residual.ResidualClearActivity;
import com.qihoo.gallery.ui.SwipingControlViewPager;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.PreferenceUtils;
import com.qihoo.utils.ToastUtils;
import com.qihoo360.accounts.login.UserLoginInfo;
import com.qihoo360.accounts.login.UserLoginManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

public class HomePageActivity extends StatBaseActivity implements
        View.OnClickListener,
        DataChangeListener<BaseMode>,
        UserLoginManager.LoginStateListener {

    protected ViewPager viewPager;
    protected TabLayout tabLayout;
    FloatingActionButton loginButton;
    DrawerLayout drawerLayout;
    HomePagerAdapter pagerAdapter;
    private ImageView avatarImage;
    private TextView avatarText;
    private TextView residualCountText;
    // 侧边栏上的按钮
    View notifyBarView;
    private View lastDeleteView;
    private View residualLayout;
    private View userFeedbackView;
    private View avatarLayout;
    /**
     * Static, so every instance shares it; it runs the delayed runnables posted in onCreate and
     * showNotifyBar on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View bottomLayout;
    private View hideContainer;
    private View deleteContainer;
    private View pinTopContainer;
    private View shareContainer;
    private View deleteConfirmView;

    /**
     * Time in ms of the last back press outside edit mode. Starting at 0 means the first press
     * always falls outside the 2000 ms window and only shows the toast.
     */
    long lastBackPressTime = 0l;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.e("time", "HomePageActivity oncreate");
        super.onCreate(savedInstanceState);
        adjustToolbarForStatusBar();
        loginButton = (FloatingActionButton) findViewById(R.id.login_btn);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current one alive, so switching tabs does not
        // recreate their fragments.
        viewPager.setOffscreenPageLimit(2);
        drawerLayout = (DrawerLayout) findViewById(R.id.dl_left);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), this);
        findViewById(R.id.login_btn).setOnClickListener(this);
        setTitle(" ");
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views must be
        // set after it.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.getTabView(i));
        }
        // Paired with removeListener in onDestroy; this is how onLoginStateChanged gets called.
        UserLoginManager.getInstance().addListener(this);
        setupDrawer();
        mainHandler.postDelayed(new LoginCheckRunnable(this), 5000);
        // Must run after setupDrawer, because it writes to avatarText, avatarImage and
        // notifyBarView, which setupDrawer looks up.
        refreshLoginState();
        bottomLayout = findViewById(R.id.bottom_layout);
        hideContainer = findViewById(R.id.hide_container);
        deleteContainer = findViewById(R.id.delete_container);
        pinTopContainer = findViewById(R.id.pin_top_conrainer);
        deleteConfirmView = findViewById(R.id.delete_confirm);
        shareContainer = findViewById(R.id.share_container_home);
        deleteContainer.setOnClickListener(this);
        hideContainer.setOnClickListener(this);
        pinTopContainer.setOnClickListener(this);
        deleteConfirmView.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        shareContainer.setOnClickListener(this);
        // Registers for onMapLoaded and onListLoaded, which keep the residual badge current;
        // removed in onDestroy.
        DataManager.getInstance().addListener(this);

        // Face data is set up from the unzipped directory when the files are ready; otherwise an
        // update of the files is requested. FaceDataManager is released in onDestroy.
        if (FaceFileManager.getInstance().isFaceFileReady(this)) {
            FaceDataManager.getInstance().init(FaceFileManager.getUnzipDirectory(this));
        } else {
            FaceFileManager.getInstance().updateFaceFiles(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        GalleryPrefs.putBoolean("pre_blue_layout_showed", true);
        // The current tab index becomes part of the event name, e.g. page 1 is reported as
        // "main_tab1".
        MobclickAgent.onEvent(AppContext.getAppContext(), "main_tab" + viewPager.getCurrentItem());
        UserLoginManager.getInstance().removeListener(this);
        if (null != handler) {
            // Drops pending messages with what 1, then clears the handler so nothing is delivered
            // after teardown.
            handler.removeMessages(1);
            handler = null;
        }
        BackupDataManager.getInstance().syncCloud(true);
        FaceDataManager.getInstance().release();
        DataManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    private void setupDrawer() {
        // The toggle links the toolbar's drawer icon to the drawer, and syncState matches the icon
        // to the drawer's present open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        toggle.syncState();
        drawerLayout.addDrawerListener(new DrawerStateListener(this));
        // addDrawerListener appends DrawerStateListener to the drawer's listener list, while
        // setDrawerListener sets the toggle as its single legacy listener, so both receive drawer
        // events.
        drawerLayout.setDrawerListener(toggle);

        avatarImage = (ImageView) findViewById(R.id.image_avatar);
        avatarText = (TextView) findViewById(R.id.text_avatar);
        avatarLayout = findViewById(R.id.avatar_layout);
        residualLayout = findViewById(R.id.residual_layout);
        residualCountText = (TextView) findViewById(R.id.residual_count_tv);
        lastDeleteView = findViewById(R.id.last_delete);
        userFeedbackView = findViewById(R.id.user_feedback);
        lastDeleteView.setOnClickListener(this);
        avatarLayout.setOnClickListener(this);
        residualLayout.setOnClickListener(this);
        userFeedbackView.setOnClickListener(this);
        notifyBarView = findViewById(R.id.notify_bar);
        notifyBarView.setOnClickListener(this);
    }

    final void updateResidualCount() {
        // The null check covers calls that arrive before setupDrawer has looked up the view.
        if (residualCountText != null) {
            List<BaseMode> residualList = BucketDataManager.getInstance().getBucketModes("bucket_name_residual");
            // Example: a residual bucket with 4 models shows "4"; a null or empty bucket hides the
            // badge.
            if (residualList != null && residualList.size() > 0) {
                residualCountText.setVisibility(View.VISIBLE);
                residualCountText.setText(String.valueOf(residualList.size()));
            } else {
                residualCountText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_homepage;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Restores the tab that onPause saved; the default 0 opens the first tab on first launch.
        viewPager.setCurrentItem((int) PreferenceUtils.getValue("last_position_when_back", 0));
        Logger.d("BackupDataManager", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceUtils.putValue("last_position_when_back", viewPager.getCurrentItem());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_take_photo) {
            // Any exception thrown while resolving or launching is caught and printed, and the
            // item still counts as handled.
            try {
                MobclickAgent.onEvent(getBaseContext(), "main_camera");
                // Prefers an app that takes still photos; if none resolves, it falls back to the
                // app that handles the video camera action and starts that package's launch
                // intent.
                Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                ComponentName cameraComponentName = cameraIntent.resolveActivity(getPackageManager());
                if (cameraComponentName == null) {
                    cameraIntent = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
                    ComponentName videoCameraComponentName = cameraIntent.resolveActivity(getPackageManager());
                    Intent mIntent = getPackageManager().getLaunchIntentForPackage(videoCameraComponentName.getPackageName());
                    startActivity(mIntent);
                } else {
                    startActivity(cameraIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A visible bottom bar means edit mode, so back leaves edit mode and clears the fragment's
        // selection instead of leaving the screen.
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            // edit mode
            setEditMode(false);
            setFragmentSelectMode(false);
        } else {
            // Exits only on a second press within 2000 ms. Example: presses at 10000 and 11500
            // differ by 1500, so the second one exits. A second press at 13000 instead shows the
            // toast again and resets the timestamp.
            if (System.currentTimeMillis() - lastBackPressTime < 2 * 1000) {
                super.onBackPressed();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.showShort(this, R.string.back_string);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                // Each drawer entry that opens another screen also closes the drawer, so the
                // drawer is shut on return.
                UserLoginManager.getInstance().openLoginPage(getBaseContext());
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
                break;
            case R.id.avatar_layout:
                if (CloudLoginHelper.isLoggedIn()) {
                    startActivity(new Intent(this, UserinfoEditActivity.class));
                } else {
                    UserLoginManager.getInstance().openLoginPage(getBaseContext());
                }
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
                break;
            case R.id.last_delete:
                // This entry only shows a notice and logs an analytics event.
                ToastUtils.showLong(this, "功能开发中，尽请期待...");
                MobclickAgent.onEvent(AppContext.getAppContext(), "zuijin_delete");
                break;
            case R.id.residual_layout:
                MobclickAgent.onEvent(getApplicationContext(), "clean_slidebar_click");
                startActivity(new Intent(this, ResidualClearActivity.class));
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
                break;
            case R.id.user_feedback:
                FeedBackActivity.start(this);
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
                break;
            case R.id.notify_bar:
                Intent intent = new Intent(AppContext.getAppContext(), LoginGuideActivity.class);
                // The start goes through the application context, not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is required.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getAppContext().startActivity(intent);
                break;
            case R.id.delete_confirm:
                deleteConfirmView.setVisibility(View.GONE);
                // The confirm view is shared by both tabs; on either tab it deletes the selection.
                android.support.v4.app.Fragment mCurrentFragment = getCurrentFragment();
                if (mCurrentFragment != null && mCurrentFragment instanceof HomePageListBucketFragment) {
                    ((HomePageListBucketFragment) mCurrentFragment).deleteSelected();
                } else if (mCurrentFragment != null && mCurrentFragment instanceof HomePageDateListFragment) {
                    ((HomePageDateListFragment) mCurrentFragment).deleteSelected();
                }
                // Each fragment's deleteSelected turns off its own select mode, so only the
                // activity's bar still needs hiding here.
                setEditMode(false);
                break;
            case R.id.delete_container:
                // Only shows the confirm view; nothing is deleted until delete_confirm is tapped.
                deleteConfirmView.setVisibility(View.VISIBLE);
                break;
            case R.id.hide_container:
                android.support.v4.app.Fragment mFragment = getCurrentFragment();
                // Hide and pin only act on the bucket list page, and share only acts on the date
                // list page. On any other page these buttons just leave edit mode.
                if (mFragment != null && mFragment instanceof HomePageListBucketFragment) {
                    ((HomePageListBucketFragment) mFragment).hideSelected();
                }
                setEditMode(false);
                break;
            case R.id.pin_top_conrainer:
                android.support.v4.app.Fragment mCurFragment = getCurrentFragment();
                if (mCurFragment != null && mCurFragment instanceof HomePageListBucketFragment) {
                    ((HomePageListBucketFragment) mCurFragment).pinSelectedToTop();
                }
                setEditMode(false);
                break;
            case R.id.share_container_home:
                android.support.v4.app.Fragment currentFragment = getCurrentFragment();
                if (currentFragment != null && currentFragment instanceof HomePageDateListFragment) {
                    ((HomePageDateListFragment) currentFragment).shareSelected();
                }
                setEditMode(false);
                break;
        }
    }

    protected android.support.v4.app.Fragment getCurrentFragment() {
        // Returns whatever page the adapter last recorded as current, or null before the adapter
        // exists.
        return pagerAdapter != null ? pagerAdapter.currentFragment : null;
    }

    /**
     * Both branches check the bar's current visibility first, so repeated calls with the same
     * value neither replay the animation nor change state.
     */
    public void setEditMode(boolean isSelected) {
        android.support.v4.app.Fragment mCurrentFragment = getCurrentFragment();
        if (isSelected) {
            if (View.GONE == bottomLayout.getVisibility()) {
                bottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_out));
                bottomLayout.setVisibility(View.VISIBLE);
                // If the current page is neither known type, the pin and share buttons keep their
                // previous visibility.
                if (mCurrentFragment != null && mCurrentFragment instanceof HomePageListBucketFragment) {
                    pinTopContainer.setVisibility(View.VISIBLE);
                    shareContainer.setVisibility(View.GONE);
                } else if (mCurrentFragment != null && mCurrentFragment instanceof HomePageDateListFragment) {
                    pinTopContainer.setVisibility(View.GONE);
                    shareContainer.setVisibility(View.VISIBLE);
                }
                tabLayout.setVisibility(View.GONE);
                ((SwipingControlViewPager) viewPager).setSwipingEnabled(false);
            }
        } else {
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                bottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_in));
                bottomLayout.setVisibility(View.GONE);
                // Also hides a pending delete confirmation so it does not reappear the next time
                // edit mode opens.
                deleteConfirmView.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
                ((SwipingControlViewPager) viewPager).setSwipingEnabled(true);
            }
        }

    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn, Object addition) {
        // The isLoggedIn argument is not used; the state is read back from UserLoginManager, and
        // the cloud login runs only when a login info object exists.
        refreshLoginState();
        UserLoginInfo userInfo = UserLoginManager.getInstance().getLoginInfo();
        if (UserLoginManager.getInstance().isLoggedIn() && userInfo != null) {
            CloudLoginHelper.login(userInfo);
        }
    }

    private void refreshLoginState() {
        UserLoginInfo userInfo = UserLoginManager.getInstance().getLoginInfo();
        if (UserLoginManager.getInstance().isLoggedIn()) {
            if (userInfo != null) {
                // The display name falls back to the account when the nickname is empty.
                String text = TextUtils.isEmpty(userInfo.nickName) ? userInfo.account : userInfo.nickName;
                String imageUrl = userInfo.avatar;
                // The floating button is always given the avatar URL, while the drawer image loads
                // it only when the URL is non-empty.
                ImageDisplayHelper.displayDefaultIcon(loginButton, imageUrl);
                avatarText.setText(text);
                if (!TextUtils.isEmpty(imageUrl)) {
                    ImageDisplayHelper.displayAvatar(avatarImage, imageUrl, this);
                }
            }
            // Once logged in, the login prompt bar in the drawer is hidden.
            notifyBarView.setVisibility(View.GONE);
        } else {
            avatarText.setText(R.string.draw_item_none_login);
            ImageDisplayHelper.displayAvatar(avatarImage, "", this);
        }
    }

    @Override
    public void onMapLoaded(Map<String, BaseMode> modeMap) {
        // Both load callbacks ignore the passed data and recount the residual bucket from
        // BucketDataManager.
        updateResidualCount();
    }

    @Override
    public void onListLoaded(List<BaseMode> modes) {
        updateResidualCount();
    }


    public void showNotifyBar() {
        notifyBarView.setVisibility(View.VISIBLE);
        // HideViewRunnable is posted on the shared main handler to run 5000 ms later.
        mainHandler.postDelayed(new HideViewRunnable(this), 5000);
    }

    /**
     * Mirrors the selection state onto whichever of the two page types is current; other pages are
     * left untouched.
     */
    private void setFragmentSelectMode(Boolean isSelected) {
        android.support.v4.app.Fragment mCurrentFragment = getCurrentFragment();
        if (mCurrentFragment != null && mCurrentFragment instanceof HomePageListBucketFragment) {
            ((HomePageListBucketFragment) mCurrentFragment).setSelectMode(isSelected);
        } else if (mCurrentFragment != null && mCurrentFragment instanceof HomePageDateListFragment) {
            ((HomePageDateListFragment) mCurrentFragment).setSelectMode(isSelected);
        }
    }


}
