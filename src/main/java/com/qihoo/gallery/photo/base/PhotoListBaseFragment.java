/*
 * Base fragment for a grid of photo models. onCreateView builds, in order, the recycler view, a
 * PhotoListAdapter from createAdapter, a CustomGridLayoutManager with an optional span lookup, the
 * item decoration and a possibly wrapped adapter. Loading starts from onResume or
 * setUserVisibleHint through loadDataIfNeeded, which calls the subclass's loadData once per
 * created view while the fragment is user-visible. Subclasses return results through showData,
 * which fills the adapter, hides the loading view and clears cached decoration offsets. Clicks
 * from the adapter come back to this fragment as its PhotoClickCallback.
 */
package com.qihoo.gallery.photo.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.photo.PhotoListAdapter;
import com.qihoo.gallery.ui.CustomGridLayoutManager;
import com.qihoo.gallery.ui.recyclerview.CachedOffsetDecoration;
import com.qihoo.gallery.ui.recyclerview.GridSpanSizeLookup;
import com.qihoo.gallery.ui.recyclerview.RecyclerViewEmptySupport;

import java.util.List;

/**
 * 单纯加载Photo列表的Fragment抽象,泛型是Model
 */
public abstract class PhotoListBaseFragment<T extends BaseMode> extends Fragment implements PhotoClickCallback {

    public RecyclerViewEmptySupport recyclerView;
    public PhotoListAdapter<T> photoAdapter;
    public View loadingView;
    /**
     * Adapter actually set on the recycler view: either photoAdapter itself or whatever
     * wrapAdapter returned for it.
     */
    public RecyclerView.Adapter adapter;
    public RecyclerView.ItemDecoration itemDecoration;
    public CustomGridLayoutManager layoutManager;

    /**
     * Set during construction by calling getSpanCount, so an override runs before its own
     * subclass's fields are initialised.
     */
    public int spanCount = getSpanCount();

    /**
     * Set once loadData has been called for the current view; onCreateView resets it so that a
     * recreated view loads again.
     */
    boolean loadRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public int getSpanCount(){
        return 3;
    }

    protected RecyclerView.Adapter createAdapter() {
        PhotoListAdapter adapter = new PhotoListAdapter(com.qihoo.gallery.helper.Dimens.dp15, 3);
        return adapter;
    }

    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(PhotoListAdapter<T> photoAdapter) {
        // Uses the photoAdapter field rather than the parameter; onCreateView assigns the field
        // before calling this, so both refer to the same object.
        return new GridSpanSizeLookup(this.photoAdapter);
    }

    /**
     * Hook for subclasses to put another adapter around the photo adapter; the default returns the
     * photo adapter unchanged.
     */
    public RecyclerView.Adapter wrapAdapter(PhotoListAdapter photoListAdapter, RecyclerView.LayoutManager manager) {
        return photoListAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(getLayoutId(), container, false);
        recyclerView = (RecyclerViewEmptySupport) view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setEmptyView(view.findViewById(R.id.empty_view));
        loadingView = view.findViewById(R.id.loading_view);

        // The cast requires createAdapter to return a PhotoListAdapter.
        photoAdapter = (PhotoListAdapter<T>) createAdapter();
        loadRequested = false;
        photoAdapter.setItemClickListener(this);

        recyclerView.setItemAnimator(null);
        layoutManager = new CustomGridLayoutManager(getActivity(), spanCount);
        //span
        GridLayoutManager.SpanSizeLookup spanLookup = createSpanSizeLookup(photoAdapter);
        // A null lookup leaves the layout manager's default of one column per item.
        if (spanLookup != null) {
            layoutManager.setSpanSizeLookup(spanLookup);
        }
        recyclerView.setLayoutManager(layoutManager);
        itemDecoration = createItemDecoration();
        recyclerView.addItemDecoration(itemDecoration);
        // Called after the layout manager is built because the wrapper receives it.
        adapter = wrapAdapter(photoAdapter,layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    public abstract int getLayoutId();

    protected abstract RecyclerView.ItemDecoration createItemDecoration();

    @Override
    public void onResume() {
        super.onResume();
        // Called on resume and on visibility change; the loadRequested flag keeps the load to one
        // per created view.
        loadDataIfNeeded();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Visibility can change before onCreateView runs; photoAdapter is then still null and the
        // call does nothing, leaving the load to onResume.
        loadDataIfNeeded();
    }

    public abstract void loadData(PhotoListAdapter photoAdapter);

    protected void loadDataIfNeeded() {
        // Loads only while getUserVisibleHint() holds and once the adapter exists; the flag is set before loadData
        // so a call made during loading does not start a second one.
        if (getUserVisibleHint() && !loadRequested) {
            if (photoAdapter != null) {
                loadRequested = true;
                loadData(photoAdapter);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void updateItemDecoration(){
        if(itemDecoration != null && itemDecoration instanceof CachedOffsetDecoration){
            ((CachedOffsetDecoration)itemDecoration).clearCache();
        }
    }

    /**
     * Leaves the adapter and loading view alone when the adapter is null, but still clears the
     * decoration cache.
     */
    public void showData(PhotoListAdapter photoListAdapter, final View loadingView1, List<T> models) {
        if (photoListAdapter != null) {
            photoListAdapter.setModes(models);
            photoListAdapter.notifyDataSetChanged();
            if (loadingView1 != null) {
                loadingView1.setVisibility(View.GONE);
            }
        }
        // Cached offsets are dropped so that items get measured again against the new data.
        updateItemDecoration();
    }
}
