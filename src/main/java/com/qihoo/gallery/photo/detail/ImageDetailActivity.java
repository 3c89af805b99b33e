/*
 * Shows a swipeable full-screen pager of image and video items, whose list comes from a
 * DataManager query built from the launching intent's extras. The start page is the intent's index
 * or, failing that, the item whose path matches the intent's path; if neither is found, the
 * activity finishes with result code 100. The action bar and a bottom tool row are hidden one
 * second after start, and page taps toggle them again. The tools rotate, edit, share or delete the
 * current item, or restore it through BackupAndRestoreManager. Bucket, DataManager and backup
 * listeners keep modeList and the pages in step with outside changes. Back returns the current
 * page and the positions recorded during restore events.
 */
package com.qihoo.gallery.photo.detail;

import com.umeng.analytics.MobclickAgent;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.qihoo.gallery.R;
import com.qihoo.gallery.base.StatBaseActivity;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.data.bucket.DataChangeListener;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.helper.UriUtils;
import com.qihoo.gallery.image.ImageDisplayHelper;
import com.qihoo.gallery.image.PresetImageLoader;
import com.qihoo.gallery.yunpan.BackupAndRestoreManager;
import com.qihoo.gallery.yunpan.EmptyBackupListener;
import com.qihoo.photoview.AnimatedDrawable;
import com.qihoo.photoview.PhotoView;
import com.qihoo.photoview.drawable.AnimatedDrawableMarker;
import com.qihoo.utils.DrawableUtils;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageDetailActivity extends StatBaseActivity implements View.OnClickListener,
		BucketDataManager.BucketDataChangeListener, DataChangeListener<ImageMode>, PhotoView.OnGestureListener {

	/**
	 * Stands in for the status bar background, since initStatusBar lets content draw under a
	 * translucent status bar.
	 */
	View statusBarBackground;
	/**
	 * Runs the delayed auto-hide; onDestroy and a user tap clear it.
	 */
	Handler handler2;
	/**
	 * True while the tool row animates; toggleSystemUi ignores taps until it clears.
	 */
	boolean animating;
	/**
	 * Cached pixel height; 0 means it has not been looked up yet, or the resource lookup failed.
	 */
	private int statusBarHeight;
	private ActionBar actionBar;
	private ViewPager viewPager;
	View decorView;
	private PhotoPagerAdapter pagerAdapter;
	private TextView titleView;
	/**
	 * Index into modeList; -1 means the intent gave no index and no path match has been found yet.
	 */
	private int currentIndex = 0;
	/**
	 * Set when the editor returns RESULT_OK; onBucketChanged treats a single added item within
	 * 2000 ms of it as the edited copy.
	 */
	private long editStartTime = 0;

	private View toolsLayout;
	private View rotateContainer;
	private View editContainer;
	private View deleteContainer;
	private View shareContainer;

	private View playButton;
	private View deleteConfirmContainer;
	private View deleteConfirmButton;

	/**
	 * Backs the pager; each reload replaces the list with a new DataManager query for
	 * intentExtras.
	 */
	private List<BaseMode> modeList;
	private String currentImagePath;
	private String groupByValue;
	private Bundle intentExtras;

	private String editedImagePath;

	private int positionX;
	private int positionY;

	private View restoreButton;
	private ImageView restoreLoadingView;

	/**
	 * for result, 但是沒想到一个更好的方法 /(ㄒoㄒ)/~~
	 */
	private String restorePosition = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.zoom_in, 0);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// readIntent must run before initViews, because the pager needs modeList and currentIndex
		// when its adapter is set.
		readIntent();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The backup listener is attached only while the activity is resumed, so restore events
		// sent while it is paused never reach it.
		BackupAndRestoreManager.getInstance().addListener(yunpanListener);
	}

	@Override
	protected void onPause() {
		BackupAndRestoreManager.getInstance().removeListener(yunpanListener);
		super.onPause();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.detail_layout;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the startActivityForResult call in editCurrentImage.
		if (1 == requestCode && RESULT_OK == resultCode) {
			editStartTime = System.currentTimeMillis();
			editedImagePath = null != data ? UriUtils.getFilePathFromUri(this, data.getData()) : null;
		}
	}

	@Override
	protected void onDestroy() {
		if (handler2 != null) {
			// Dropping the pending auto-hide stops it from touching views after the activity is
			// destroyed.
			handler2.removeCallbacksAndMessages(null);
		}
		// Undoes the registrations made in checkCurrentIndex.
		BucketDataManager.getInstance().removeBucketDataChangeListener(groupByValue, this);
		DataManager.getInstance().removeListener(this);
		AnimatedDrawable.clearCache();
		super.onDestroy();
	}

	private void readIntent() {
		Intent intent = getIntent();
		if (null != intent) {
			intentExtras = intent.getExtras();
			// A default of -1 makes checkCurrentIndex fall back to searching by path.
			currentIndex = intent.getIntExtra("key_cur_index", -1);
			currentImagePath = intent.getStringExtra("key_cur_image_data");
			groupByValue = intent.getStringExtra("query_list_group_by_value");
			positionX = intent.getIntExtra("position_x", -1);
			positionY = intent.getIntExtra("position_y", -1);
			checkCurrentIndex();
		}
	}

	/**
	 * Loads the list and registers both data listeners, then resolves a missing index by path. For
	 * example, index -1 with the path found at position 3 gives currentIndex 3. An index that is
	 * still -1 shows a toast, sets result 100 and finishes. The listeners are registered before
	 * that check; onDestroy removes them again.
	 */
	private void checkCurrentIndex() {
		loadModeList();
		BucketDataManager.getInstance().addBucketDataChangeListener(groupByValue, this);
		DataManager.getInstance().addListener(this);
		if (-1 == currentIndex && !TextUtils.isEmpty(currentImagePath) && null != modeList) {
			for (int i = 0; i < modeList.size(); i++) {
				if (modeList.get(i).mData.equals(currentImagePath)) {
					currentIndex = i;
					break;
				}
			}
		}
		if (-1 == currentIndex) {
			ToastUtils.showShort(this, "图片不存在");
			setResult(100, null);
			finish();
		}
	}

	private void loadModeList() {
		// Without extras, modeList stays as it was, which is null on first load.
		if (null != intentExtras) {
			modeList = DataManager.getInstance().queryByBundle(intentExtras);
		}
	}

	/**
	 * The play button is looked up first because initViewPager can call updateTitle, which sets
	 * its visibility, while the first page is created.
	 */
	private void initViews() {
		playButton = findViewById(R.id.play_button);
		playButton.setOnClickListener(this);
		initStatusBar();
		initViewPager();
		initActionBar();
		initToolsViews();
		scheduleAutoHide();
	}

	private void initStatusBar() {
		// Translucent status and layout-fullscreen let content run under the status bar; status_bg
		// is then sized to the status bar height to fill that area.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		statusBarBackground = findViewById(R.id.status_bg);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusBarBackground.getLayoutParams();
		params.height = getStatusBarHeight(this);
		statusBarBackground.setLayoutParams(params);
		statusBarBackground.setVisibility(View.VISIBLE);
	}

	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new PhotoPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentIndex);
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	private void initActionBar() {
		actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			Drawable drawable = DrawableUtils.getDrawable(this.getResources(), R.mipmap.menu_white);
			getSupportActionBar().setHomeAsUpIndicator(drawable);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.detail_actionbar_layout);
			actionBar.setHomeAsUpIndicator(R.mipmap.menu_white);

			restoreButton = findViewById(R.id.restore_btn);
			restoreLoadingView = (ImageView) findViewById(R.id.restore_loading);
			titleView = (TextView) findViewById(R.id.actionbar_title);
			restoreButton.setOnClickListener(this);
		}
	}

	private void initToolsViews() {
		toolsLayout = (View) findViewById(R.id.tools_layout);
		rotateContainer = findViewById(R.id.rotate_container);
		editContainer = findViewById(R.id.edit_container);
		deleteContainer = findViewById(R.id.delete_container);
		deleteConfirmButton = findViewById(R.id.delete_confirm);
		deleteConfirmContainer = findViewById(R.id.delete_confirm_container);
		shareContainer = findViewById(R.id.share_conrainer);

		rotateContainer.setOnClickListener(this);
		editContainer.setOnClickListener(this);
		deleteContainer.setOnClickListener(this);
		deleteConfirmButton.setOnClickListener(this);
		shareContainer.setOnClickListener(this);
	}

	/**
	 * After 1000 ms the bars hide, unless an AnimationDrawable is on screen. Passing false keeps
	 * this run from cancelling the handler's own callbacks.
	 */
	private void scheduleAutoHide() {
		handler2 = new Handler();
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (isAnimatedDrawableShowing() == false) {
					toggleSystemUi(false);
				}
			}
		};
		handler2.postDelayed(run, 1000);
	}

	private void updateTitle() {
		// Guards against the pager position running past a list that shrank.
		if (null != modeList && modeList.size() > viewPager.getCurrentItem()) {
			BaseMode mode = modeList.get(viewPager.getCurrentItem());
			if (mode instanceof ImageMode) {
				titleView.setText(shortenTitle(((ImageMode) mode).mTitle));
				playButton.setVisibility(View.GONE);
			} else if (mode instanceof VideoMode) {
				titleView.setText(shortenTitle(((VideoMode) mode).mTitle));
				playButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Titles longer than 16 characters keep their first 9 and last 4 characters. For example,
	 * "holiday_photo_album.jpg" (23 characters) becomes "holiday_p....jpg", which is 16
	 * characters.
	 */
	private String shortenTitle(String title) {
		if (!TextUtils.isEmpty(title) && title.length() > 16) {
			return title.substring(0, 9) + "..." + title.substring(title.length() - 4, title.length());
		}
		return title;
	}

	public int getStatusBarHeight(Context context) {
		if (statusBarHeight != 0) {
			return statusBarHeight;
		} else {
			int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			// If the resource is missing, the height stays 0 and the lookup is tried again on the
			// next call.
			if (resourceId > 0) {
				statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
			}
			return statusBarHeight;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void toggleSystemUi(boolean fromOnClick) {
		// While the delete confirmation is open, a toggle only closes it and leaves the bars
		// unchanged.
		if (deleteConfirmContainer.getVisibility() == View.VISIBLE) {
			toggleDeleteConfirm();
		} else if (!animating) {

			boolean visible = actionBar.isShowing();
			// Hiding adds SYSTEM_UI_FLAG_FULLSCREEN to hide the status bar; showing keeps only
			// layout-fullscreen and low-profile.
			final int flags = (visible ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;

			Animation animation = null;
			if (visible) {
				actionBar.hide();
				animation = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
				toolsLayout.setVisibility(View.GONE);
				// The status background and system flags change 150 ms after the action bar starts
				// hiding, not at once.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						statusBarBackground.setVisibility(View.GONE);
						decorView.setSystemUiVisibility(flags);
					}
				}, 150);

			} else {
				actionBar.show();
				statusBarBackground.setVisibility(View.VISIBLE);
				animation = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
				toolsLayout.setVisibility(View.VISIBLE);
				decorView.setSystemUiVisibility(flags);
			}

			animateToolsLayout(animation, fromOnClick);
		}
	}

	/**
	 * Marks the tool row as animating for the length of the animation. A tap-driven toggle also
	 * cancels the pending auto-hide, so the bars do not hide again by themselves right after a
	 * user action.
	 */
	private void animateToolsLayout(Animation animation, final boolean fromOnClick) {
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
				if (fromOnClick) {
					if (handler2 != null) {
						handler2.removeCallbacksAndMessages(null);
					}
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		toolsLayout.startAnimation(animation);
	}

	private void rotateCurrentImage() {
		// The current page comes from setPrimaryItem and may be null before the first page is
		// shown.
		Object object = pagerAdapter.getCurrentView();
		if (object != null && object instanceof PhotoView) {
			Drawable drawable = ((PhotoView) object).getDrawable();
			// AnimatedDrawable pages get a notice instead of a rotation; the analytics event below
			// is logged in every case.
			if (drawable != null && drawable instanceof AnimatedDrawable) {
				ToastUtils.showShort(getApplicationContext(), R.string.large_image_rotate_notification);
			} else {
				((PhotoView) object).rotate();
			}
		}
		MobclickAgent.onEvent(getApplicationContext(), "photo_menurotate");
	}


	private void editCurrentImage() {
		if (null != modeList && modeList.size() > viewPager.getCurrentItem()) {
			BaseMode mode = modeList.get(viewPager.getCurrentItem());
			if (mode instanceof ImageMode) {
				// Items with mModeType 2 (the same test as isCutImage) only show a toast; all
				// other images open an ACTION_EDIT chooser on a file URI.
				if (((ImageMode) mode).mModeType == 2) {
					ToastUtils.showShort(getApplicationContext(), R.string.photo_detail_tools_cut);
				} else {
					String currentImagePath = mode.mData;
					Intent intent = new Intent(Intent.ACTION_EDIT);
					Uri uri = Uri.parse(ImageDownloader.Scheme.FILE.wrap(currentImagePath));
					intent.setDataAndType(uri, "image/*");
					startActivityForResult(intent, 1);
					MobclickAgent.onEvent(getApplicationContext(), "photo_edit");
				}
			}
		}
	}

	private void restoreCurrentImage() {
		// The current position is not range-checked here, so modeList must cover the current page
		// when the restore button is tapped.
		BaseMode mode = modeList.get(viewPager.getCurrentItem());
		if (mode instanceof ImageMode && BackupAndRestoreManager.getInstance().canRestore((ImageMode) mode)) {
			// For mModeType 2 items, the display still in progress on the current page is
			// cancelled before the restore starts.
			if (2 == ((ImageMode) mode).mModeType) {
				ImageDisplayHelper.cancelDisplay((ImageView) pagerAdapter.currentView);
			}
			BackupAndRestoreManager.getInstance().restoreImage((ImageMode) mode);
			// The spinner replaces the button until YunpanStateListener reports a change for this
			// item.
			restoreButton.setVisibility(View.GONE);
			showRestoreLoading();
		}
	}

	private void showRestoreLoading() {
		restoreLoadingView.setVisibility(View.VISIBLE);
		// The restore_loading image must hold an AnimationDrawable, or this cast throws.
		AnimationDrawable d = (AnimationDrawable) restoreLoadingView.getDrawable();
		if (!d.isRunning()) {
			d.start();
		}
	}

	/**
	 * 依据当前Item的情况，刷新界面上各个Action按钮的可见性
	 */
	final void refreshActionButtons() {
		// The restore button shows only for an ImageMode the manager can restore, and only when no
		// AnimationDrawable is on screen. The spinner is always hidden here.
		boolean canRestore = false;
		if (null != modeList && modeList.size() > viewPager.getCurrentItem()) {
			BaseMode mode = modeList.get(viewPager.getCurrentItem());
			if (mode instanceof ImageMode && BackupAndRestoreManager.getInstance().canRestore((ImageMode) mode)) {
				canRestore = true;
			}
			canRestore &= !isAnimatedDrawableShowing();
		}
		restoreButton.setVisibility(canRestore ? View.VISIBLE : View.GONE);
		restoreLoadingView.setVisibility(View.GONE);
	}

	/**
	 * True only for an AnimationDrawable that is not an AnimatedDrawableMarker; a null adapter or
	 * page counts as false.
	 */
	final boolean isAnimatedDrawableShowing() {
		if (null != pagerAdapter && null != pagerAdapter.currentView) {
			ImageView imageView = (ImageView) pagerAdapter.currentView;
			return null != imageView.getDrawable() && imageView.getDrawable() instanceof AnimationDrawable
					&& !(imageView.getDrawable() instanceof AnimatedDrawableMarker);
		} else {
			return false;
		}
	}

	private void deleteCurrentImage() {
		// Closes the confirmation before deleting, so the prompt never stays open over the next
		// page.
		toggleDeleteConfirm();
		int currentItem = viewPager.getCurrentItem();
		// Bounds check: with 5 items, position 4 passes (4 + 1 <= 5), and a negative position
		// fails.
		if (currentItem + 1 <= modeList.size() && currentItem >= 0) {
			DataManager.getInstance().deleteModes(
					modeList.subList(currentItem, currentItem + 1));
			// Finishes if modeList is empty once deleteModes has run; otherwise the pages are
			// rebuilt.
			if (modeList.size() == 0) {
				finish();
			}
			pagerAdapter.notifyDataSetChanged();
			MobclickAgent.onEventValue(getApplicationContext(), "photo_del_count", null, 1);
		}
	}

	private void shareCurrentImage() {
		if (null != modeList && modeList.size() > viewPager.getCurrentItem()) {
			BaseMode mode = modeList.get(viewPager.getCurrentItem());
			if (mode instanceof ImageMode && ((ImageMode) mode).mModeType == 2) {
				ToastUtils.showShort(this, R.string.server_image_edit_notification);
			} else {
				String imagePath = mode.mData;
				Intent it = new Intent("android.intent.action.SEND");
				String share = "image/*";
				if (!(mode instanceof ImageMode)) {
					share = "video/*";
				}
				it.setType(share);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra(android.content.Intent.EXTRA_STREAM,
						Uri.parse(ImageDownloader.Scheme.FILE.wrap(imagePath)));
				startActivity(Intent.createChooser(it, getTitle()));
				MobclickAgent.onEvent(getApplicationContext(), "photo_share");
			}
		}
	}

	private boolean isCutImage(BaseMode mode) {
		return null != mode && mode instanceof ImageMode && 2 == ((ImageMode) mode).mModeType;
	}

	@Override
	public void onBucketChanged(List<BaseMode> newList) {
		if (null == modeList) {
			return;
		}
		int listSize = modeList.size();
		loadModeList();
		int newListSize = modeList.size();
		// one new item shortly after returning from the editor: show that item
		if (System.currentTimeMillis() - editStartTime < 2000 && listSize == newListSize - 1) {
			// Setting the adapter again drops every existing page before selectImageByPath moves
			// to the new item.
			viewPager.setAdapter(pagerAdapter);
			selectImageByPath(editedImagePath);
		} else {
			pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMapLoaded(Map<String, ImageMode> map) {

	}

	@Override
	public void onListLoaded(List<ImageMode> list) {
		// Iterate the currentList to find what has been deleted
		for (BaseMode del : list) {
			Iterator<BaseMode> iter = modeList.iterator();
			while (iter.hasNext()) {
				BaseMode current = iter.next();
				if (current.mId == del.mId) {
					iter.remove();
				}
			}
		}
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void finish() {
		// Overriding finish gives every exit path the zoom_out animation, including home, the
		// empty list after a delete, and a missing item.
		super.finish();
		overridePendingTransition(0, R.anim.zoom_out);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open delete confirmation first and only leaves on a second press.
		if (deleteConfirmContainer.getVisibility() == View.VISIBLE) {
			toggleDeleteConfirm();
		} else {
			Intent intent = new Intent();
			intent.putExtra("result_data_position", viewPager.getCurrentItem());
			intent.putExtra("result_restore_position", restorePosition);
			setResult(RESULT_OK, intent);
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * 関係返回的照片position
	 */
	private void appendRestorePosition(int restorePosition) {
		if (!TextUtils.isEmpty(this.restorePosition)) {
			this.restorePosition += "_" + restorePosition;
		} else {
			this.restorePosition = String.valueOf(restorePosition);
		}
	}

	private void toggleDeleteConfirm() {
		if (deleteConfirmContainer.getVisibility() == View.VISIBLE) {
			// When hiding, the button animates out while its container is set to GONE.
			deleteConfirmButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_out_to_bottom));
			deleteConfirmContainer.setVisibility(View.GONE);
		} else {
			// When showing, the container is made visible first so the zoom-in animation can be
			// seen.
			deleteConfirmContainer.setVisibility(View.VISIBLE);
			deleteConfirmButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in_from_bottom));
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.restore_btn:
			restoreCurrentImage();
			break;

		case R.id.delete_confirm:
			deleteCurrentImage();
			break;

		case R.id.play_button:
			// The play button is visible only on VideoMode pages, as set by updateTitle.
			BaseMode mode = modeList.get(viewPager.getCurrentItem());
			if (mode instanceof VideoMode) {
				GalleryUtils.openVideoPlayer((VideoMode) mode, this);
			}
			break;
		case R.id.rotate_container:
			rotateCurrentImage();
			break;
		case R.id.edit_container:
			MobclickAgent.onEvent(getApplicationContext(), "photo_edit");
			editCurrentImage();
			break;

		case R.id.delete_container:
			toggleDeleteConfirm();
			break;

		case R.id.share_conrainer:
			shareCurrentImage();
			break;
		}
	}


	/**
	 * On each page change it updates the title, closes any open delete prompt so it cannot apply
	 * to another page, and refreshes the restore button.
	 */
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		/**
		 * 滑动ViewPager翻页时，标题改变
		 */
		@Override
		public void onPageSelected(int position) {
			updateTitle();
			if (deleteConfirmContainer.getVisibility() == View.VISIBLE) {
				toggleDeleteConfirm();
			}

			refreshActionButtons();
		}
	}

	/**
	 * Each page object is its PhotoView, so isViewFromObject tests identity and currentView can be
	 * cast to ImageView.
	 */
	class PhotoPagerAdapter extends PagerAdapter {

		/**
		 * Set by setPrimaryItem; null until the pager first picks a primary page.
		 */
		Object currentView;

		@Override
		public int getCount() {
			return null != modeList ? modeList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Logger.debug("instantiateItem", "position:" + position);
			final PhotoView view = new PhotoView(ImageDetailActivity.this);
			view.initScale();
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleSystemUi(true);
				}
			});
			view.setOnGestureListener(ImageDetailActivity.this);
			// Only the page at the pager's current position updates the title and action buttons.
			boolean isCurrentItem = viewPager.getCurrentItem() == position;
			BaseMode mode = modeList.get(position);
			if (isCurrentItem) {
				// For mModeType 2 items, the button refresh waits until a drawable is set, then
				// runs on a later frame. It runs only if this page is still primary, or none has
				// been chosen yet.
				if (isCutImage(mode)) {
					view.setImageDrawableListener(new PhotoView.OnImageDrawableListener() {
						@Override
						public void onImageDrawableSet() {
							if (view == currentView || null == currentView) {
								view.post(new Runnable() {
									@Override
									public void run() {
										refreshActionButtons();
									}
								});
							}
						}
					});
				} else {
					refreshActionButtons();
				}
				updateTitle();
			}
			PhotoDisplayHelper.displayMode(mode, view, isCurrentItem);
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			if (object instanceof PhotoView) {
				Drawable drawable = ((PhotoView) object).getDrawable();
				if (drawable instanceof AnimatedDrawable) {
					((AnimatedDrawable) drawable).recycle();
				} else if (drawable instanceof AnimatedDrawableMarker) {
					((AnimatedDrawableMarker) drawable).release();
					((PhotoView) object).setImageDrawable(null);
				}
			}
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			currentView = object;
		}

		public Object getCurrentView() {
			return currentView;
		}

		// rebuild every page when the data set changes
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, so
			// deleted or added items never leave stale pages.
			return POSITION_NONE;
		}
	}

	/**
	 * Registered in onResume and removed in onPause.
	 */
	EmptyBackupListener yunpanListener = new YunpanStateListener();

	private class YunpanStateListener extends EmptyBackupListener {
		@Override
		public void onItemChanged(BaseMode baseMode, String namespace, int action, int updateCount) {
			if (null == modeList || null == viewPager) {
				return;
			}
			appendRestorePosition(viewPager.getCurrentItem());
			BaseMode currentMode = modeList.get(viewPager.getCurrentItem());
			if (null == currentMode || !TextUtils.equals(currentMode.mData, baseMode.mData)) {
				return;
			}
			if (1 == action) {
				ImageDisplayHelper.displayOriginal(baseMode.mData, (ImageView) pagerAdapter.getCurrentView(), new PhotoDisplayHelper.LongImageLoadListener(),
						PresetImageLoader.diskRgb565CopyOptions);
				refreshActionButtons();
			} else if (2 == action) {
				restoreButton.setVisibility(View.GONE);
				showRestoreLoading();
			} else if (0 == action) {
				refreshActionButtons();
			}
		}
	}

	/**
	 * The gesture callbacks only log analytics events.
	 */
	@Override
	public void onDoubleClick() {
		MobclickAgent.onEvent(getApplicationContext(), "photo_dclick");
	}

	@Override
	public void onFingerZoom() {
		MobclickAgent.onEvent(getApplicationContext(), "photo_fingerzoom");
	}

	@Override
	public void onFingerRotate() {
		MobclickAgent.onEvent(getApplicationContext(), "photo_fingerrotate");
	}

	/**
	 * Jumps to the first item whose mData equals imagePath. If there is no match, including a null
	 * path, currentIndex and the page stay unchanged.
	 */
	private void selectImageByPath(String imagePath) {
		boolean gotIt = false;
		if (null != modeList) {
			for (int i = 0; i < modeList.size(); i++) {
				if (modeList.get(i).mData.equals(imagePath)) {
					currentIndex = i;
					gotIt = true;
					break;
				}
			}
			if (gotIt && viewPager != null) {
				viewPager.setCurrentItem(currentIndex);
			}
		}
	}

}
