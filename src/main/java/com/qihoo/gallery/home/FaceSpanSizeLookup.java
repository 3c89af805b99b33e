/*
 * Lets the first cell of the face grid span the whole row when the adapter reports view type 6 at
 * that position; every other cell takes one column.
 */
package com.qihoo.gallery.home;

import android.support.v7.widget.GridLayoutManager;

import com.qihoo.gallery.photo.PhotoListAdapter;

class FaceSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
   final HomePageFaceFragment fragment;
   final PhotoListAdapter photoAdapter;

   FaceSpanSizeLookup(final HomePageFaceFragment fragment, final PhotoListAdapter photoAdapter) {
      this.fragment = fragment;
      this.photoAdapter = photoAdapter;
   }

   public int getSpanSize(int position) {
      return position == 0 && this.photoAdapter.getItemViewType(position) == 6?this.fragment.spanCount:1;
   }
}
