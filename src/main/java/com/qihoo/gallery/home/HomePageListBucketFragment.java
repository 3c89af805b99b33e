/*
 * Shows albums as a two-column grid on the home page. loadData requests the album list once, while
 * the adapter has no modes. BucketDataManager then pushes updates into onAlbumsChanged while this
 * fragment is its album listener: it becomes the listener on each visible hint and is cleared in
 * onDestroy. Local broadcasts for login state and the end of cloud data go to
 * HomeDataChangeReceiver. A long press enters select mode through HomePageActivity. Pin, hide,
 * delete and cancel then each leave select mode and empty the selection.
 */
package com.qihoo.gallery.home;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.gallery.R;
import com.qihoo.gallery.cloud.CloudLoginHelper;
import com.qihoo.gallery.data.Model.AlbumMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.TitleMode;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.data.bucket.BackupDataManager;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.helper.Dimens;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.photo.PhotoListActivity;
import com.qihoo.gallery.photo.PhotoListAdapter;
import com.qihoo.gallery.photo.base.PhotoListBaseFragment;
import com.qihoo.gallery.photo.base.PhotoLongClickCallback;
import com.qihoo.gallery.photo.detail.ImageDetailActivity;
import com.qihoo.gallery.ui.DeleteProgressDialog;
import com.qihoo.gallery.ui.recyclerview.CachedOffsetDecoration;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HomePageListBucketFragment extends PhotoListBaseFragment<AlbumMode> implements  BucketDataManager.AlbumListListener, PhotoLongClickCallback {
    /**
     * Read in onCreate; BucketSpacingDecoration treats a first album with this bucket name as a
     * full-width header.
     */
    String albumTitle;
    boolean selectMode = false;
    /**
     * Albums ticked in select mode; every action that ends select mode clears this list.
     */
    private List<AlbumMode> selectedAlbums = new ArrayList<>();
    /**
     * Registered for two actions in onCreate and removed in onDestroy.
     */
    private BroadcastReceiver bucketReceiver = new HomeDataChangeReceiver(this);

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return createAlbumAdapter();
    }

    public static HomePageListBucketFragment newInstance() {
        Bundle args = new Bundle();
        HomePageListBucketFragment fragment = new HomePageListBucketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so it is ready before createItemDecoration passes it on.
        albumTitle = getString(R.string.photo_album_name);
        registerBucketReceivers();
    }

    @Override
    public int getSpanCount() {
        return 2;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_home_photo_list;
    }

    private void registerBucketReceivers() {
        // Both filters point at the same receiver, so the single unregister call in
        // unregisterBucketReceivers removes both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bucketReceiver, new IntentFilter(CloudLoginHelper.loginStateAction));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bucketReceiver, new IntentFilter(BackupDataManager.cloudDataEndAction));
    }

    private void unregisterBucketReceivers() {
        // Exceptions are printed and swallowed so onDestroy still reaches super.onDestroy().
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bucketReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Each time the tab becomes visible, this fragment is set as the album listener, so
        // updates reach it while it is shown.
        if (visible) {
            BucketDataManager.getInstance().setAlbumListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before super.onDestroy() so no update reaches a fragment being torn
        // down.
        BucketDataManager.getInstance().setAlbumListener((BucketDataManager.AlbumListListener) null);
        unregisterBucketReceivers();
        super.onDestroy();
    }


    protected PhotoListAdapter<AlbumMode> createAlbumAdapter() {
        return new PhotoListAdapter<>(Dimens.dp15, 2);
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(PhotoListAdapter<AlbumMode> adapter) {
        // Column spans are decided by BucketSpanSizeLookup, which receives this fragment and the
        // adapter.
        return new BucketSpanSizeLookup(this, adapter);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Dimens.dp2 becomes the gap between columns and Dimens.dp1 the gap between rows;
        // albumTitle marks the header album.
        return new HomePageListBucketFragment.BucketSpacingDecoration(spanCount, Dimens.dp2, Dimens.dp1, albumTitle);
    }

    /**
     * Only a call with an adapter whose modes are still null wires the long-press callback and
     * requests the album list. BucketDataListener then delivers the result for this adapter. Once
     * modes are set, later calls do nothing.
     */
    @Override
    public void loadData(PhotoListAdapter adapter) {
        if (adapter != null && adapter.getModes() == null) {
            adapter.setItemLongClickListener((PhotoLongClickCallback) this);
            BucketDataManager.getInstance().requestAlbumList(new BucketDataListener(this, adapter));
        }
    }

    /**
     * In select mode, rows other than view type 4 toggle their checked state and their membership
     * in selectedAlbums. Otherwise the click dispatches on the model's class: a title or album
     * opens that bucket's photo list, an image opens ImageDetailActivity, and a video opens the
     * player.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (selectMode) {
            int type = photoAdapter.getItemViewType(position);
            if (type != 4) {
                AlbumMode selectItem = photoAdapter.getModes().get(position);
                selectItem.isChecked = !selectItem.isChecked;
                if (selectItem.isChecked) {
                    selectedAlbums.add(selectItem);
                } else {
                    selectedAlbums.remove(selectItem);
                }
                photoAdapter.notifyItemChanged(position);
            }
        } else {
            BaseMode mode = (BaseMode) photoAdapter.getModes().get(position);
            if (mode instanceof TitleMode) {
                PhotoListActivity.start(getActivity(), "query_list_group_by_bucket",
                        ((TitleMode) mode).mTitle, ((TitleMode) mode).mTitle, ((ViewGroup) view.getParent()).getTop(), ((ViewGroup) view.getParent()).getLeft());
            }
            if (mode instanceof AlbumMode) {
                PhotoListActivity.start(getActivity(), "query_list_group_by_bucket",
                        ((AlbumMode) mode).mBaseMode.mBucketDisplayName, ((AlbumMode) mode).mBaseMode.mBucketDisplayName,
                        ((ViewGroup) view.getParent()).getTop(), ((ViewGroup) view.getParent()).getLeft());

                // For an album row of view type 4, the bucket data is also reloaded and the row
                // redrawn, after the list activity has been started.
                if (photoAdapter.getItemViewType(position) == 4) {
                    BucketDataManager.getInstance().reload();
                    photoAdapter.notifyItemChanged(position);
                }
            } else if (mode instanceof ImageMode) {
                // Screen coordinates of the tapped view are passed to the detail screen as
                // position_x and position_y.
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                openImageDetail(-1, mode.mData, ((ImageMode) mode).mBucketDisplayName, location[0], location[1]);
            } else if (mode instanceof VideoMode) {
                GalleryUtils.openVideoPlayer((VideoMode)mode,getActivity());
            }
        }
    }

    /**
     * Builds an image query grouped by bucket, together with the start image and the tap position,
     * for ImageDetailActivity.
     */
    private void openImageDetail(int currentIndex, String currentImage, String queryGroupValue, int x, int y) {
        Intent i = new Intent(getActivity(), ImageDetailActivity.class);
        i.putExtra("query_category", "query_category_image");
        i.putExtra("query_list_group_by", "query_list_group_by_bucket");
        i.putExtra("query_list_group_by_value", queryGroupValue);
        i.putExtra("key_cur_index", currentIndex);
        i.putExtra("key_cur_image_data", currentImage);
        i.putExtra("position_x", x);
        i.putExtra("position_y", y);
        startActivity(i);
    }

    @Override
    public void onAlbumsChanged(List<AlbumMode> models) {
        Logger.d("HomePageListBucketFragment", "onHomePageDataChange");
        showData(photoAdapter, loadingView, models);
    }

    /**
     * Spaces album cells. A header album at position 0 gets only a bottom margin. Other cells get
     * half gaps on their inner sides only, so there is no outer margin at the grid edges and no
     * top margin on the first row.
     */
    public static class BucketSpacingDecoration extends CachedOffsetDecoration {
        boolean headerAttached = false;
        private int spanCount;
        private int horizontalGap;
        private int verticalGap;
        private String bucketName;

        public BucketSpacingDecoration(int spacSnumber, int secondarySpacing, int primarySpacing, String name) {
            spanCount = spacSnumber;
            horizontalGap = secondarySpacing;
            verticalGap = primarySpacing;
            bucketName = name;
        }

        @Override
        public void computeOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int index = parent.getChildAdapterPosition(view);
            RecyclerView.Adapter adapter = parent.getAdapter();
            // The header test casts the first item, so position 0 must hold an AlbumMode inside a
            // PhotoListAdapter.
            if (index == 0 && bucketName.equals(((AlbumMode) ((PhotoListAdapter) adapter).getModes().get(index)).mBaseMode.mBucketDisplayName)) {
                outRect.set(0, 0, 0, verticalGap);
                headerAttached = true;
            } else {
                // After a header, position 1 becomes index 0, so the first row of cells is counted
                // from there.
                if (headerAttached) {
                    index = index - 1;
                }
                int column = index % spanCount;

                // With two spans and gaps h and v, a first-row cell in column 0 gets h/2 on the
                // right and v/2 below. Lower rows add v/2 on top, so adjacent rows end up v apart.
                if (index < spanCount)// top edge
                {
                    if (column == 0) { // first
                        outRect.set(0, 0, horizontalGap / 2, verticalGap / 2);
                    } else if (column == spanCount - 1) { // last
                        outRect.set(horizontalGap / 2, 0, 0, verticalGap / 2);
                    } else {
                        outRect.set(horizontalGap / 2, 0, horizontalGap / 2, verticalGap / 2);
                    }
                } else // middle
                {
                    if (column == 0) { // first
                        outRect.set(0, verticalGap / 2, horizontalGap / 2, verticalGap / 2);
                    } else if (column == spanCount - 1) { // last
                        outRect.set(horizontalGap / 2, verticalGap / 2, 0, verticalGap / 2);
                    } else {
                        outRect.set(horizontalGap / 2, verticalGap / 2, horizontalGap / 2, verticalGap / 2);
                    }
                }
            }
        }
    }

    public void setSelectMode(boolean select) {
        selectMode = select;
        if (!select) {
            selectedAlbums.clear();
        }
        // Unlike the face fragment, this does not check photoAdapter for null, so it must be called
        // only after the adapter exists.
        photoAdapter.setSelectMode(select);
    }

    /**
     * Leaves select mode without saving anything; only the adapter and the list are reset.
     */
    public void cancelSelection() {
        selectMode = false;
        photoAdapter.setSelectMode(selectMode);
        selectedAlbums.clear();
    }

    /**
     * The albums are saved through DataManager before the list is cleared; in the other order, an
     * empty list would be saved.
     */
    public void pinSelectedToTop() {
        MobclickAgent.onEvent(AppContext.getAppContext(), "main_ontop");
        selectMode = false;
        photoAdapter.setSelectMode(selectMode);
        DataManager.getInstance().saveTopAlbums(selectedAlbums);
        ToastUtils.showShort(getActivity(), R.string.toast_pin_top_click);
        selectedAlbums.clear();
    }

    /** Hidden albums' folders are kept as pinned ones are; the albums tab leaves them out. */
    public void hideSelected() {
        // As in pinSelectedToTop, the list is saved before it is cleared; in the other order,
        // nothing would be hidden.
        selectMode = false;
        photoAdapter.setSelectMode(selectMode);
        DataManager.getInstance().saveHiddenAlbums(selectedAlbums);
        selectedAlbums.clear();
    }

    /**
     * Collects every image of each selected bucket through a DataManager bundle query and hands
     * them all to one DeleteProgressDialog. For two albums of 3 and 5 images, the dialog receives
     * 8 items. With nothing selected, the method only leaves select mode.
     */
    public void deleteSelected() {
        selectMode = false;
        photoAdapter.setSelectMode(selectMode);
        if (selectedAlbums.size() > 0) {
            List<BaseMode> selectedMedias = new ArrayList<>();
            for (AlbumMode albumMode : selectedAlbums) {
                Bundle query = new Bundle();
                query.putString("query_category", "query_category_image");
                query.putString("query_list_group_by", "query_list_group_by_bucket");
                query.putString("query_list_group_by_value", albumMode.mBaseMode.mBucketDisplayName);
                selectedMedias.addAll(DataManager.getInstance().queryByBundle(query));
            }
            new DeleteProgressDialog<BaseMode>(getActivity(), selectedMedias).show();
        }
        selectedAlbums.clear();
    }

    /**
     * Acts only inside HomePageActivity and outside select mode. It switches the activity to edit
     * mode, enters select mode, and then reuses onItemClick, so the pressed row is toggled as the
     * first selection.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (getActivity() instanceof HomePageActivity && !selectMode) {
            ((HomePageActivity) getActivity()).setEditMode(true);
            selectMode = true;
            photoAdapter.setSelectMode(true);
            onItemClick(view, position);
        }
    }
}
