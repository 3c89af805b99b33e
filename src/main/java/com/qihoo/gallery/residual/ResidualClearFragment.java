/*
 * Shows the residual bucket's images in a four-column grid, all checked at first, and deletes the
 * checked ones one at a time. The delete button resets the counters and calls
 * startDeletion(false). Each pass rebuilds the checked list from the adapter and asks DataManager
 * to delete its first item. When DataManager reports a list through onListLoaded, matching items
 * are dropped from the adapter and ResidualRefreshTask posts startDeletion(true) for the next
 * pass. The loop ends with the success animation when nothing checked remains, or returns to the
 * count view when the cancel flag is seen. The fragment listens to DataManager from the first pass
 * until it finishes, is cancelled or is destroyed.
 */
package com.qihoo.gallery.residual;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretro.button.FButton;
import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.data.bucket.DataChangeListener;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.helper.Dimens;
import com.qihoo.gallery.photo.PhotoListAdapter;
import com.qihoo.gallery.photo.base.PhotoListBaseFragment;
import com.qihoo.gallery.ui.recyclerview.GridSpacingDecoration;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/***
 * 无用照片清理
 */
public class ResidualClearFragment extends PhotoListBaseFragment<BaseMode> implements View.OnClickListener, DataChangeListener<BaseMode> {

    View deletingContainer;
    View clearSuccessContainer;
    FButton deleteButton;
    FButton cancelButton;
    TextView deletingProcessText;

    ImageView deletingImage;
    TextView residualCountText;
    View deleteContainer;
    View shadowView;
    View deleteButtonContainer;

    View rootView;

    List<BaseMode> selectedModes;

    /**
     * Incremented before each single delete, so it holds 1-based progress; ClearResultAnimListener
     * reads it for the final count.
     */
    int deletedCount = 0;
    /**
     * Fixed once on the first pass, from the number of items checked at that moment.
     */
    int totalToDelete;
    /**
     * Set by the cancel button and only acted on at the start of the next pass.
     */
    boolean cancelled = false;

    public static ResidualClearFragment newInstance(Bundle args) {
        ResidualClearFragment fragment = new ResidualClearFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        bindViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DataManager.getInstance().removeListener(this);
    }

    private void bindViews() {
        residualCountText = (TextView) rootView.findViewById(R.id.residual_count_tv);
        deleteContainer = rootView.findViewById(R.id.delete_container);

        shadowView = rootView.findViewById(R.id.shadow);
        deleteButtonContainer = rootView.findViewById(R.id.delete_btn_container);
        deletingContainer = rootView.findViewById(R.id.deleting_container);
        clearSuccessContainer = rootView.findViewById(R.id.clear_success_container);

        deleteButton = (FButton) rootView.findViewById(R.id.delete_btn);
        deleteButton.setShadowEnabled(false);

        deletingProcessText = (TextView) rootView.findViewById(R.id.deleting_process);
        deletingImage = (ImageView) rootView.findViewById(R.id.deleting_img);

        cancelButton = (FButton) rootView.findViewById(R.id.cancel_btn);
        cancelButton.setShadowEnabled(false);

        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.residual_clear_fragment;
    }

    @Override
    public void loadData(PhotoListAdapter adapter) {
        List<BaseMode> list = BucketDataManager.getInstance().getBucketModes("bucket_name_residual");

        // A missing or empty bucket hides the delete bar and shows the empty result instead of a
        // grid.
        if (list != null && list.size() > 0) {
            checkAllAndShow(list);
            showData(adapter, loadingView, list);
        } else {
            deleteContainer.setVisibility(View.GONE);
            showClearResult(false);
        }
    }

    private void checkAllAndShow(List<BaseMode> list) {
        for (BaseMode mode : list) {
            mode.isChecked = true;
        }

        showResidualCount(list);
    }

    private void showResidualCount(List<BaseMode> list) {
        deleteContainer.setVisibility(View.VISIBLE);
        shadowView.setVisibility(View.VISIBLE);
        deleteButtonContainer.setVisibility(View.VISIBLE);
        deletingContainer.setVisibility(View.GONE);

        residualCountText.setText(Html.fromHtml(String.format(getString(R.string.residual_count), list.size())));
    }

    /**
     * refresh is false for the first, user-started pass and true for each continuation. Success is
     * shown only on a continuation that finds nothing left, so pressing delete with nothing
     * checked does nothing.
     */
    void startDeletion(boolean refresh) {
        collectCheckedItems();

        boolean shouldReload = deleteNextBatch(refresh);

        if (!shouldReload && refresh) {
            showSuccessAnimation();
        }
    }

    private void collectCheckedItems() {
        // Rebuilt on every pass from the adapter's current list, so items already removed and
        // items the user unchecked are both left out.
        selectedModes = new ArrayList<>();
        PhotoListAdapter<BaseMode> adapter = photoAdapter;

        for (BaseMode mode : adapter.getModes()) {
            if (mode.isChecked) {
                selectedModes.add(mode);
            }
        }
    }

    /**
     * 每次只删除一张选中的图片, 删除完成的回调里再继续删除下一张
     */
    private boolean deleteNextBatch(boolean refresh) {
        // Stays true when a delete was started and also when cancel was handled, so startDeletion
        // does not show success in either case.
        boolean shouldReload = true;

        if (selectedModes.size() > 0) {
            if (!cancelled) {
                // The deleting UI, the listener registration and totalToDelete are set up only on
                // the first pass.
                if (!refresh) {
                    showDeletingState();
                }

                // Example: with three items checked, the passes show 1 of 3, then 2 of 3, then 3
                // of 3; the fourth pass finds the list empty and deletedCount stays at 3.
                deletingProcessText.setText(
                        String.format(getString(R.string.residual_deleting_process),
                                ++deletedCount, totalToDelete)
                );

                // Only the first checked item is deleted; the next one waits for the DataManager
                // callback.
                DataManager.getInstance().deleteModes(selectedModes.subList(0, 1));
            } else {
                resetAfterCancel();
            }
        } else {
            shouldReload = false;
        }

        return shouldReload;
    }

    private void showDeletingState() {
        deleteButtonContainer.setVisibility(View.GONE);
        deletingContainer.setVisibility(View.VISIBLE);

        Drawable drawable = deletingImage.getDrawable();
        if (drawable != null && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }

        DataManager.getInstance().addListener(this);
        totalToDelete = selectedModes.size();
    }

    /**
     * With hasDeleted, the title and count start invisible and the icon container animates in, and
     * the listener reveals them at the end. Without it, the icon and count are removed and the
     * title shows the empty message in gray.
     */
    private void showClearResult(boolean hasDeleted) {
        clearSuccessContainer.setVisibility(View.VISIBLE);

        View successIcon = rootView.findViewById(R.id.clear_success_icon);
        View iconContainer = rootView.findViewById(R.id.success_icon_container);
        TextView title = (TextView) rootView.findViewById(R.id.clear_success_tv);
        TextView detail = (TextView) rootView.findViewById(R.id.clear_success_count);

        if (hasDeleted) {
            detail.setVisibility(View.INVISIBLE);
            title.setVisibility(View.INVISIBLE);

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.residual_anim_in);
            animation.setAnimationListener(new ClearResultAnimListener(this, title, detail));
            iconContainer.startAnimation(animation);
        } else {
            successIcon.setVisibility(View.GONE);
            detail.setVisibility(View.GONE);
            title.setText(getString(R.string.residual_clear_empty));
            title.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    private void resetAfterCancel() {
        DataManager.getInstance().removeListener(this);
        // The count shown is every item left in the adapter, checked or not. cancelled stays true
        // until the next delete click resets it.
        showResidualCount(photoAdapter.getModes());
    }

    private void showSuccessAnimation() {
        DataManager.getInstance().removeListener(this);
        showClearResult(true);
    }

    private void resetDeleteState() {
        cancelled = false;
        deletedCount = 0;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Four columns here match getSpanCount.
        return new ResidualGridAdapter(Dimens.dp35, 4);
    }

    @Override
    public int getSpanCount() {
        return 4;
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new GridSpacingDecoration(spanCount, Dimens.dp1, true);
    }

    @Override
    public void onItemClick(View view, int position) {
        BaseMode mode = (photoAdapter.getModes()).get(position);
        // Toggling only changes the flag; the item is included or left out when the next pass
        // collects checked items.
        mode.isChecked = !mode.isChecked;
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMapLoaded(Map<String, BaseMode> map) {

    }

    /**
     * Removes adapter items whose mId equals a reported mode's mId. The iterator is created once,
     * so it is used up while scanning against the first reported mode.
     */
    @Override
    public void onListLoaded(List<BaseMode> list) {
        boolean noneRemoved = true;
        List<BaseMode> curList = photoAdapter.getModes();
        Iterator<BaseMode> iterator = curList.iterator();

        for (BaseMode newMode : list) {

            while (iterator.hasNext()) {
                BaseMode current = iterator.next();
                if (current.mId == newMode.mId) {
                    iterator.remove();
                    noneRemoved = false;
                }
            }
        }
        if (!noneRemoved) {
            photoAdapter.notifyDataSetChanged();
            // Posting through a new Handler runs the next pass after this callback returns, on the
            // current thread's looper. When nothing was removed, no further pass is scheduled.
            new Handler().post(new ResidualRefreshTask(this));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_btn:
                resetDeleteState();
                startDeletion(false);
                MobclickAgent.onEvent(getActivity(), "clean_click");
                break;
            case R.id.cancel_btn:
                // Cancel only sets the flag; the delete already sent to DataManager still
                // completes.
                cancelled = true;
                break;
        }
    }

}
