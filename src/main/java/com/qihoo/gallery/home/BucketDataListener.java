/*
 * Forwards album-list changes from the bucket data manager to the home album fragment, which
 * rebuilds its list through showData with the adapter captured here.
 */
package com.qihoo.gallery.home;

import com.qihoo.gallery.data.Model.AlbumMode;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.photo.PhotoListAdapter;
import com.qihoo.utils.Logger;

import java.util.List;

class BucketDataListener implements BucketDataManager.AlbumListListener {
   final HomePageListBucketFragment fragment;
   final PhotoListAdapter photoAdapter;

   BucketDataListener(HomePageListBucketFragment fragment, final PhotoListAdapter photoAdapter) {
      this.fragment = fragment;
      this.photoAdapter = photoAdapter;
   }

   /**
    * Receives the whole new album list each time; the fragment's loadingView is read at call time,
    * not when this listener was built.
    */
   public void onAlbumsChanged(List<AlbumMode> albumModes) {
      Logger.debug("HomePageListBucketFragment", " getData   onHomePageDataChange");
      this.fragment.showData(this.photoAdapter, this.fragment.loadingView, albumModes);
   }
}
