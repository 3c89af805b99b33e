/*
 * Tells the album grid how many columns each cell spans, so that a leading album whose name
 * matches the fragment's album title can fill a whole row.
 */
package com.qihoo.gallery.home;

import android.support.v7.widget.GridLayoutManager;

import com.qihoo.gallery.data.Model.AlbumMode;
import com.qihoo.gallery.photo.PhotoListAdapter;

class BucketSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
   final HomePageListBucketFragment fragment;
   final PhotoListAdapter photoAdapter;

   BucketSpanSizeLookup(final HomePageListBucketFragment fragment, final PhotoListAdapter photoAdapter) {
      this.fragment = fragment;
      this.photoAdapter = photoAdapter;
   }

   public int getSpanSize(int position) {
      // Only position 0 can widen: with a spanCount of 3, a first album named like albumTitle
      // spans 3 columns, and every other cell spans 1.
      return position == 0 && this.fragment.albumTitle.equals(((AlbumMode)this.photoAdapter.getModes().get(position)).mBaseMode.mBucketDisplayName)?this.fragment.spanCount:1;
   }
}
