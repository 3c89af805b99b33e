/*
 * Shows a grid of media for one group, loaded from DataManager.queryByBundle using the fragment
 * arguments. It registers with the bucket, data and face managers in onCreate and removes itself
 * in onDestroy; their callbacks reload, prune or replace the list. In edit mode, taps toggle items
 * into selectedModes, and a bottom tools bar offers share and a two-step delete. Outside edit
 * mode, images open ImageDetailActivity (request 1) and videos open the player. When launched with
 * from_where "from_face", adapter positions run one ahead of detail-screen indices, and request 2
 * from T9SearchActivity names the PersonModel at position 0.
 */
package com.qihoo.gallery.photo;

import com.umeng.analytics.MobclickAgent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.data.bucket.DataChangeListener;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.facedetect.FaceDataManager;
import com.qihoo.gallery.facedetect.FaceListCallback;
import com.qihoo.gallery.facedetect.PersonDetailActivity;
import com.qihoo.gallery.facedetect.PersonModel;
import com.qihoo.gallery.helper.Dimens;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.photo.base.PhotoListBaseFragment;
import com.qihoo.gallery.photo.base.PhotoLongClickCallback;
import com.qihoo.gallery.photo.detail.ImageDetailActivity;
import com.qihoo.gallery.t9search.T9SearchActivity;
import com.qihoo.gallery.ui.DeleteProgressDialog;
import com.qihoo.gallery.ui.GridAnimatedAdapter;
import com.qihoo.gallery.ui.recyclerview.GridSpacingDecoration;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoListFragment extends PhotoListBaseFragment<BaseMode>
        implements View.OnClickListener,
        BucketDataManager.BucketDataChangeListener,
        DataChangeListener<BaseMode>,
        FaceListCallback, PhotoLongClickCallback {
    /**
     * Key for the bucket listener; the same value must be passed to the removal call in onDestroy.
     */
    String groupByValue;

    /**
     * The bundle becomes the arguments, so every later getArguments read, such as from_where or
     * the view top and left, comes from it.
     */
    public static PhotoListFragment newInstance(Bundle bundle) {
        PhotoListFragment fragment = new PhotoListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The fragment's copy of the activity's editMode, changed only through setEditMode.
     */
    private boolean editing = false;

    /**
     * Entering clears the selection list. Both directions switch the adapter's select mode,
     * animate the tools bar, redraw every item and hide the delete confirmation.
     */
    public void setEditMode(boolean edit) {
        if (edit) {
            selectedModes.clear();
        }
        editing = edit;
        photoAdapter.setSelectMode(editing);
        animateToolsLayout(editing);
        photoAdapter.notifyDataSetChanged();
        dismissDeleteConfirm();
    }

    private View toolsLayout;

    private View deleteContainer;
    private View shareContainer;

    /**
     * True only for launches whose from_where argument is "from_face"; this drives the
     * one-position shift between adapter and detail indices.
     */
    final boolean isFromFace() {
        return "from_face".equals(getArguments().getString("from_where"));
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new GridSpacingDecoration(spanCount, Dimens.dp1, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupByValue = getArguments().getString("query_list_group_by_value");
        // Each registration here is paired with a removal in onDestroy, so the managers drop this
        // fragment once it is destroyed.
        BucketDataManager.getInstance().addBucketDataChangeListener(groupByValue, this);
        DataManager.getInstance().addListener(this);
        FaceDataManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BucketDataManager.getInstance().removeBucketDataChangeListener(groupByValue, this);
        DataManager.getInstance().removeListener(this);
        FaceDataManager.getInstance().removeListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_photo_list;
    }

    /**
     * True shows the tools bar with the bottom_out animation; false hides it with bottom_in,
     * starting the animation before the visibility change.
     */
    private void animateToolsLayout(boolean anim) {
        if (anim) {
            toolsLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_out));
            toolsLayout.setVisibility(View.VISIBLE);
        } else {
            toolsLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_in));
            toolsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(this));
        bindViews(v);

        return v;
    }

    private void bindViews(View v) {
        toolsLayout = v.findViewById(R.id.tools_layout);

        // The bar starts hidden until edit mode; the rotate and edit containers stay hidden
        // because only delete, confirm and share are wired below.
        toolsLayout.setVisibility(View.GONE);

        v.findViewById(R.id.rotate_container).setVisibility(View.GONE);
        v.findViewById(R.id.edit_container).setVisibility(View.GONE);

        deleteContainer = v.findViewById(R.id.delete_container);
        deleteConfirmContainer = v.findViewById(R.id.delete_confirm_container);
        deleteConfirm = v.findViewById(R.id.delete_confirm);

        shareContainer = v.findViewById(R.id.share_conrainer);

        deleteContainer.setOnClickListener(this);
        deleteConfirm.setOnClickListener(this);
        shareContainer.setOnClickListener(this);

    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new PhotoListAdapter<BaseMode>(Dimens.dp15, 3, getClass());
    }

    @Override
    public RecyclerView.Adapter wrapAdapter(PhotoListAdapter adapter, RecyclerView.LayoutManager layoutManager) {
        // This fragment receives long clicks and edit clicks, including R.id.edit in onClick. The
        // GridAnimatedAdapter gets the top and left position passed in by PhotoListActivity.start.
        adapter.setItemLongClickListener(this);
        adapter.setEditClickListener(this);
        return new GridAnimatedAdapter(adapter, layoutManager,
                getArguments().getInt("query_list_view_top"),
                getArguments().getInt("query_list_view_left"));
    }

    @Override
    public void loadData(PhotoListAdapter adapterWrapper) {
        // A null result finishes the hosting activity; an empty list is still shown.
        List<BaseMode> modes = DataManager.getInstance().queryByBundle(getArguments());
        if (modes != null) {
            showData(adapterWrapper, loadingView, modes);
        } else {
            getActivity().finish();
        }
    }

    protected List<BaseMode> selectedModes = new ArrayList<BaseMode>();
    protected View deleteConfirmContainer;
    protected View deleteConfirm;

    /**
     * The activity flag is reset here because setEditMode does not touch it. setEditMode(false)
     * also leaves selectedModes as it is, so the list passed to the dialog keeps its contents.
     */
    public void deleteSelectedItems() {
        ((PhotoListActivity) getActivity()).editMode = false;
        new DeleteProgressDialog<>(getActivity(), selectedModes).show();
        MobclickAgent.onEventValue(AppContext.getAppContext(), "gallery_del_count", null, selectedModes.size());
        setEditMode(false);
    }

    @Override
    public void onItemClick(View view, int position) {
        // In edit mode a tap flips isChecked and adds the item to or removes it from
        // selectedModes. Outside it, images open the detail screen, videos open the player and
        // other types are ignored.
        BaseMode baseImage = photoAdapter.getModes().get(position);
        Logger.debug("devuser", "onItemClick position= " + position);
        if (editing) {
            baseImage.isChecked = !baseImage.isChecked;
            if (baseImage.isChecked) {
                selectedModes.add(baseImage);
            } else {
                selectedModes.remove(baseImage);
            }
            photoAdapter.notifyItemChanged(position);
        } else {
            if (baseImage instanceof ImageMode) {
                int[] location = new int[2];
                // The screen x and y are passed as the left and top arguments of openImageDetail.
                view.getLocationOnScreen(location);
                openImageDetail(position, null, view,
                        getArguments().getString("query_list_group_by"),
                        getArguments().getString("query_list_group_by_value"),
                        location[0],
                        location[1]
                );
            } else if (baseImage instanceof VideoMode) {
                GalleryUtils.openVideoPlayer((VideoMode) baseImage, getActivity());
            }
        }
    }

    /**
     * The last index sent to the detail screen, used when its result carries no position.
     */
    private int currentIndex = 0;

    private void openImageDetail(int index, String imageData, View imageView, String groupBy, String groupValue, int left, int top) {
        Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
        intent.putExtra("query_category", "query_category_image");
        intent.putExtra("query_list_group_by", groupBy);
        intent.putExtra("query_list_group_by_value", groupValue);
        // The detail screen counts without the extra position 0, e.g. adapter position 5 becomes
        // index 4.
        if (isFromFace()) {
            index--;
        }
        intent.putExtra("key_cur_index", index);
        intent.putExtra("position_x", left);
        intent.putExtra("position_y", top);
        intent.putExtra("no_header", true);
        this.currentIndex = index;
        intent.putExtra("key_cur_image_data", imageData);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 with RESULT_OK scrolls to and refreshes the images changed in detail,
        // resultCode 100 reloads the whole list, and request 2 stores a picked name.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            int position = data.getIntExtra("result_data_position", currentIndex);
            if (isFromFace()) {
                position++;
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Scrolls only when the target lies past the last visible item, e.g. position 40 with
            // items up to 29 on screen; positions above the visible range leave the scroll
            // unchanged.
            if (layoutManager instanceof GridLayoutManager &&
                    ((GridLayoutManager) layoutManager).findLastVisibleItemPosition() < position) {
                recyclerView.scrollToPosition(position);
            }
            try {
                String editedPositions = data.getStringExtra("result_restore_position");

                if (!TextUtils.isEmpty(editedPositions)) {
                    // "3_7" refreshes items 3 and 7, or 4 and 8 when from face. A non-number stops
                    // the loop at that entry and is swallowed by the catch below.
                    String[] array = editedPositions.split("_");
                    for (int i = 0; i < array.length; i++) {
                        photoAdapter.notifyItemChanged(Integer.valueOf(array[i]) + (isFromFace() ? 1 : 0));
                    }

                }
            } catch (Exception ex) {

            }

        } else if (requestCode == 1 && resultCode == 100) {
            loadData(photoAdapter);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK && getActivity() instanceof PersonDetailActivity) {
            MobclickAgent.onEvent(AppContext.getAppContext(), "ocr_mark_succ");
            String name = data.getStringExtra(" key_name");
            // Runs only when hosted by PersonDetailActivity. Item 0 is updated only if it is a
            // PersonModel, then time-stamped, saved through FaceDataManager and redrawn.
            BaseMode baseMode = photoAdapter.getModes().get(0);
            if (baseMode instanceof PersonModel) {
                ((PersonModel) baseMode).name = name;
                ((PersonModel) baseMode).contactName = data.getStringExtra(" key_contact_name");
                ((PersonModel) baseMode).contactNum = data.getStringExtra(" key_contact_num");

                // An empty contact number is logged as a typed name; otherwise the name is logged
                // as picked from contacts.
                if (TextUtils.isEmpty(((PersonModel) baseMode).contactNum)) {
                    MobclickAgent.onEvent(AppContext.getAppContext(), "ocr_mark_input");
                }else{
                    MobclickAgent.onEvent(AppContext.getAppContext(), "ocr_mark_contacts");
                }
                ((PersonModel) baseMode).nameEditedTime = System.currentTimeMillis();
                FaceDataManager.getInstance().saveFace(((PersonModel) baseMode));
                photoAdapter.notifyItemChanged(0);
            }
        }
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(PhotoListAdapter<BaseMode> adapter) {
        return new HeaderSpanSizeLookup(this, adapter);
    }

    public void onLoadingChanged(boolean b) {

    }

    @Override
    public void onMapLoaded(Map<String, BaseMode> map) {

    }

    @Override
    public void onListLoaded(List<BaseMode> list) {
        final List<BaseMode> modes = photoAdapter.getModes();
        // Removes the reported modes from the adapter's own list by equals. If nothing is left the
        // activity finishes; otherwise the grid and spacing are refreshed.
        modes.removeAll(list);
        if (modes.isEmpty()) {
            getActivity().finish();
        }
        photoAdapter.notifyDataSetChanged();
        updateItemDecoration();
    }

    @Override
    public void onBucketChanged(List<BaseMode> modes) {
        showData(photoAdapter, loadingView, modes);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Toggles the activity flag first so both sides agree, then replays the tap. Entering edit
        // mode makes the pressed item the first selection; leaving it opens the item as a normal
        // tap would.
        if (getActivity() instanceof PhotoListActivity) {
            ((PhotoListActivity) getActivity()).editMode = !((PhotoListActivity) getActivity()).editMode;
            setEditMode(((PhotoListActivity) getActivity()).editMode);
            onItemClick(view, position);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_confirm:
                // Delete takes two taps: the delete container shows the confirmation, and this
                // button hides it and deletes.
                deleteConfirmContainer.setVisibility(View.GONE);
                deleteSelectedItems();
                break;
            case R.id.delete_container:
                if (selectedModes != null && selectedModes.size() > 0) {
                    // A second tap on delete while the confirmation is showing only hides it.
                    if (!dismissDeleteConfirm()) {
                        deleteConfirmContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastUtils.showShort(getActivity(), "没有要删除的照片");
                }
                break;
            case R.id.share_conrainer:
                if (selectedModes != null && selectedModes.size() > 0) {
                    // While the delete confirmation is showing, share only hides it.
                    if (!dismissDeleteConfirm()) {
                        share();
                    }
                }
                break;
            case R.id.edit:
                MobclickAgent.onEvent(AppContext.getAppContext(), "ocr_mark_click");
                startActivityForResult(new Intent(getActivity(), T9SearchActivity.class), 2);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when it actually hid the confirmation, letting callers treat the tap as
     * used up.
     */
    private boolean dismissDeleteConfirm() {
        boolean handled = false;
        if (deleteConfirmContainer.getVisibility() == View.VISIBLE) {
            deleteConfirmContainer.setVisibility(View.GONE);
            handled = true;
        }
        return handled;
    }

    private void share() {
        MobclickAgent.onEventValue(AppContext.getAppContext(), "gallery_share_count", null, selectedModes.size());
        ArrayList<Uri> imageArrayList = new ArrayList<Uri>();
        int count = 0;
        // Only ImageMode items with mModeType 1 or 3 are shared; every other selected item is
        // counted and reported in the toast after the chooser starts.
        for (BaseMode mode : selectedModes) {
            if (mode instanceof ImageMode &&
                    (((ImageMode) mode).mModeType == 1 ||
                            ((ImageMode) mode).mModeType == 3)) {
                imageArrayList.add(((ImageMode) mode).getUri());
            } else {
                count++;
            }
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageArrayList);
        intent.setType("image/jpeg");
        startActivity(Intent.createChooser(intent, "Share images to.."));
        ((PhotoListActivity) getActivity()).editMode = false;
        setEditMode(false);
        if (count > 0) {
            ToastUtils.showShort(getActivity(), getString(R.string.server_mode_share_toast, count));
        }
    }

    @Override
    public void onFacesLoaded(List<PersonModel> personModelList, boolean success) {
        // Reloads whether or not the face load succeeded.
        loadData(photoAdapter);
    }

    public void selectAll() {
        if (selectedModes != null && photoAdapter != null) {
            // Clears the list first so nothing is added twice, then checks every item in the
            // adapter.
            selectedModes.clear();
            List<BaseMode> diliverModes = photoAdapter.getModes();
            if (diliverModes != null) {
                for (BaseMode mode : diliverModes) {
                    mode.isChecked = true;
                    selectedModes.add(mode);
                }
            }
            photoAdapter.notifyDataSetChanged();
        }
    }

}
