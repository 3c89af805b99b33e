/*
 * Variant of the photo list fragment that shows models in sections. It replaces the grid setup
 * with a SectionedGridAdapter on a superslim LayoutManager and routes loading through
 * sectionAdapter instead of photoAdapter. The inherited onResume and setUserVisibleHint reach this
 * class's loadDataIfNeeded by dynamic dispatch.
 */
package com.qihoo.gallery.photo.base;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.home.SectionedGridAdapter;
import com.qihoo.gallery.ui.recyclerview.RecyclerViewEmptySupport;
import com.tonicartos.superslim.LayoutManager;

import java.util.List;

/**
 * 单纯加载Photo列表的Fragment抽象
 */
public abstract class PhotoListBaseSectionFragment<T extends BaseMode> extends PhotoListBaseFragment<T> implements PhotoClickCallback {

    /**
     * This adapter is passed to loadData, which takes a PhotoListAdapter, so SectionedGridAdapter
     * is a subtype of it.
     */
    public SectionedGridAdapter sectionAdapter;
    public LayoutManager sectionLayoutManager;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return createSectionAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume already ran this override, so this second call finds loadRequested set,
        // or the hint still false, and returns without loading.
        loadDataIfNeeded();
    }

    @Override
    protected void loadDataIfNeeded() {
        if (getUserVisibleHint() && !loadRequested) {
            if (sectionAdapter != null) {
                loadRequested = true;
                loadData(sectionAdapter);
            }
        }
    }

    protected SectionedGridAdapter createSectionAdapter() {
        SectionedGridAdapter sgAdapter = new SectionedGridAdapter(com.qihoo.gallery.helper.Dimens.dp15, 3);
        return sgAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(getLayoutId(), container, false);
        recyclerView = (RecyclerViewEmptySupport) view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setEmptyView(view.findViewById(R.id.empty_view));
        loadingView = view.findViewById(R.id.loading_view);

        // Unlike the base onCreateView, this one leaves loadRequested unchanged and stores the
        // adapter only in sectionAdapter; photoAdapter and adapter are not assigned here.
        sectionAdapter = createSectionAdapter();
        // Starts the adapter with a null model list before any load.
        sectionAdapter.setModes((List) null);
        sectionAdapter.setItemClickListener(this);

        sectionLayoutManager = new LayoutManager(getActivity());
        recyclerView.setLayoutManager(sectionLayoutManager);
        // The decoration is not kept in itemDecoration, so updateItemDecoration has nothing to
        // clear for it.
        recyclerView.addItemDecoration(createItemDecoration());
        recyclerView.setAdapter(sectionAdapter);
        return view;
    }
}
