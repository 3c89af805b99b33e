/*
 * Relays each mode-list update from BucketDataManager into HomePageDateListFragment. Every
 * onModesChanged call passes the stored adapter, the fragment's loading view and the received
 * modes to the fragment's showData.
 */
package com.qihoo.gallery.home;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.photo.PhotoListAdapter;

import java.util.List;

class DateListCallback implements BucketDataManager.ModeListListener {
    final HomePageDateListFragment fragment;
    final PhotoListAdapter adapter;

    DateListCallback(HomePageDateListFragment fragment, PhotoListAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onModesChanged(List<BaseMode> models) {
        if (models != null && adapter != null) {
        }
        // This runs whether or not models or adapter is null, so showData receives whatever the
        // manager delivered.
        fragment.showData(adapter, fragment.loadingView, models);
    }
}
