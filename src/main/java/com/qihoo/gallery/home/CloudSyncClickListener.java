/*
 * Click handler on the face page that asks the face file manager to update the face files, using
 * the application context and passing true as the flag.
 */
package com.qihoo.gallery.home;

import android.view.View;

import com.qihoo.gallery.download.FaceFileManager;

class CloudSyncClickListener implements View.OnClickListener {
   final HomePageFaceFragment fragment;

   CloudSyncClickListener(HomePageFaceFragment fragment) {
      this.fragment = fragment;
   }

   public void onClick(View v) {
      FaceFileManager.getInstance().updateFaceFiles(this.fragment.getActivity().getApplicationContext(), true);
   }
}
