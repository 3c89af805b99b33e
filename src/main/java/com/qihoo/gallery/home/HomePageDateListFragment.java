/*
 * Shows the home page's photos and videos in a three-column sectioned grid, loaded once through
 * BucketDataManager and refreshed by the mode-list listener it registers while visible. A long
 * press asks HomePageActivity to enter edit mode, turns on select mode and selects the pressed
 * item. After that, taps toggle items in selectedItems while select mode is on, and otherwise open
 * a time group, an image detail or a video player. The activity's bottom bar then calls
 * shareSelected or deleteSelected, and setSelectMode(false) clears the selection.
 */
package com.qihoo.gallery.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ImageMoreMode;
import com.qihoo.gallery.data.Model.TitleMode;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.helper.Dimens;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.photo.PhotoListActivity;
import com.qihoo.gallery.photo.PhotoListAdapter;
import com.qihoo.gallery.photo.base.PhotoListBaseSectionFragment;
import com.qihoo.gallery.photo.base.PhotoLongClickCallback;
import com.qihoo.gallery.photo.detail.ImageDetailActivity;
import com.qihoo.gallery.ui.DeleteProgressDialog;
import com.qihoo.gallery.ui.recyclerview.SectionSpacingDecoration;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HomePageDateListFragment extends PhotoListBaseSectionFragment<BaseMode>
        implements BucketDataManager.ModeListListener, PhotoLongClickCallback {


    boolean selectMode = false;
    /**
     * Holds the models whose isChecked is true, in tap order. onItemClick and setSelectMode keep
     * it in step with those flags.
     */
    private List<BaseMode> selectedItems = new ArrayList<>();

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return createSectionAdapter();
    }

    public static HomePageDateListFragment newInstance() {
        Bundle args = new Bundle();
        HomePageDateListFragment fragment = new HomePageDateListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getSpanCount() {
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_home_photo_date_list;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // Registers only when the page becomes visible; onDestroy clears the registration.
            BucketDataManager.getInstance().setModeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        BucketDataManager.getInstance().setModeListener(null);
        super.onDestroy();
    }

    @Override
    protected SectionedGridAdapter createSectionAdapter() {
        // The column count 3 matches getSpanCount.
        return new SectionedGridAdapter(Dimens.dp15, 3);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new SectionSpacingDecoration(spanCount, Dimens.dp1, true);
    }

    @Override
    public void loadData(PhotoListAdapter sectionAdapter) {
        // Loads only when an adapter exists and has no mode list yet; a non-null list means the
        // data is already loaded, so the query is not repeated.
        if (null == sectionAdapter || sectionAdapter.getModes() != null) {
            // has data
            return;
        }
        sectionAdapter.setItemLongClickListener(this);
        // Results come back through DateListCallback, which holds this fragment and the adapter.
        BucketDataManager.getInstance().requestDisplayList(new DateListCallback(this, sectionAdapter));
    }

    @Override
    public void onItemClick(View v, int position) {
        if (selectMode) {
            // Items of view type 0 or 3 cannot be selected.
            if (sectionAdapter.getItemViewType(position) != 3 && sectionAdapter.getItemViewType(position) != 0) {
                BaseMode mModel = sectionAdapter.getModes().get(position);
                // Each tap flips the flag and mirrors it into selectedItems; tapping the same cell
                // twice adds and then removes it. notifyItemChanged redraws only that cell.
                mModel.isChecked = !mModel.isChecked;
                if (mModel.isChecked) {
                    selectedItems.add(mModel);
                } else {
                    selectedItems.remove(mModel);
                }
                sectionAdapter.notifyItemChanged(position);
            }
        } else {
            BaseMode mode = sectionAdapter.getModes().get(position);
            if (mode instanceof TitleMode) {
                // The title is passed both as the page title and as the time-group value, with the
                // parent view's top and left as start coordinates.
                PhotoListActivity.start(getActivity(),
                        "query_list_group_by_time",
                        ((TitleMode) mode).mTitle,
                        ((TitleMode) mode).mTitle,
                        ((ViewGroup) v.getParent()).getTop(),
                        ((ViewGroup) v.getParent()).getLeft());
            } else if (mode instanceof ImageMoreMode) {
                // The wrapped model decides the action: an image opens its date group, and a video
                // plays directly.
                if (((ImageMoreMode) mode).mBaseMode instanceof ImageMode) {
                    PhotoListActivity.start(getActivity(),
                            "query_list_group_by_time",
                            ((ImageMoreMode) mode).mBaseMode.mDateTakenFormat,
                            ((ImageMoreMode) mode).mBaseMode.mDateTakenFormat,
                            ((ViewGroup) v.getParent()).getTop(),
                            ((ViewGroup) v.getParent()).getLeft());
                } else if (((ImageMoreMode) mode).mBaseMode instanceof VideoMode) {
                    GalleryUtils.openVideoPlayer(((VideoMode) ((ImageMoreMode) mode).mBaseMode), getActivity());
                }
            } else if (mode instanceof ImageMode) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // Index -1 and the value "query_list_get_all" go into the detail intent, with the
                // tapped view's screen coordinates.
                openImageDetail(-1, mode.mData, "query_list_get_all", location[0], location[1]);
            } else if (mode instanceof VideoMode) {
                GalleryUtils.openVideoPlayer((VideoMode) mode, getActivity());
            }
        }
    }

    private void openImageDetail(
            int clickPosition,
            String clickPath,
            String bucketName,
            int positionX,
            int positionY
    ) {
        Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
        intent.putExtra("query_category", "query_category_image");
        intent.putExtra("query_list_group_by", "query_list_group_by_time");
        // The bucketName argument is sent as the group-by value.
        intent.putExtra("query_list_group_by_value", bucketName);
        intent.putExtra("key_cur_index", clickPosition);
        intent.putExtra("key_cur_image_data", clickPath);
        intent.putExtra("position_x", positionX);
        intent.putExtra("position_y", positionY);
        startActivity(intent);
    }


    @Override
    public void onModesChanged(List<BaseMode> modes) {
        if (sectionAdapter != null) {

        }
        showData(sectionAdapter, loadingView, modes);
    }

    /**
     * Turning select mode off drops the selection list. The checked flags on the selected models
     * are reset.
     */
    public void setSelectMode(boolean isSelected) {
        selectMode = isSelected;
        if (!isSelected) {
            for (BaseMode item : selectedItems) {
                item.isChecked = false;
            }
            selectedItems.clear();
        }
        // The adapter gets the new mode in both directions so the grid redraws its selection
        // state.
        sectionAdapter.setSelectMode(isSelected);
    }

    public void shareSelected() {
        MobclickAgent.onEventValue(AppContext.getAppContext(), "gallery_share_count", null, selectedItems.size());
        ArrayList<Uri> uris = new ArrayList<>();
        int other = 0;
        for (BaseMode selectedItem : selectedItems) {
            // Only ImageMode items with mModeType 1 or 3 are shared; the rest are counted.
            // Example: 5 selected with 2 videos gives 3 URIs and a toast mentioning 2.
            if (selectedItem instanceof ImageMode &&
                    (((ImageMode) selectedItem).mModeType == 1
                            || ((ImageMode) selectedItem).mModeType == 3)) {
                uris.add(((ImageMode) selectedItem).getUri());
            } else {
                other++;
            }
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("image/jpeg");
        startActivity(Intent.createChooser(intent, "Share images to.."));
        // Select mode ends once the chooser is launched, and the skipped-item toast is shown after
        // that.
        setSelectMode(false);
        if (other > 0) {
            ToastUtils.showShort(getActivity(), getString(R.string.server_mode_share_toast, other));
        }
    }

    public void deleteSelected() {
        selectMode = false;
        sectionAdapter.setSelectMode(selectMode);
        DeleteProgressDialog<BaseMode> dialog;
        // The progress dialog is only shown when at least one item is selected.
        if (selectedItems.size() > 0) {
            dialog = new DeleteProgressDialog<BaseMode>(getActivity(), selectedItems);
            dialog.show();
        }
        selectedItems.clear();
    }


    @Override
    public void onItemLongClick(View view, int position) {
        if (getActivity() instanceof HomePageActivity) {
            // Acts only in HomePageActivity and only outside select mode. It opens the activity's
            // edit mode first and then turns on select mode, so the onItemClick call below selects
            // the pressed item as the first selection.
            if (!selectMode) {
                ((HomePageActivity) getActivity()).setEditMode(true);
                selectMode = true;
                sectionAdapter.setSelectMode(selectMode);
                onItemClick(view, position);
            }

        }
    }
}
