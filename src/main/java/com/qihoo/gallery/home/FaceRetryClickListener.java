/*
 * Click handler that lets the user retry the face step by having the face fragment open the camera
 * again.
 */
package com.qihoo.gallery.home;

import android.view.View;

class FaceRetryClickListener implements View.OnClickListener {
   final HomePageFaceFragment fragment;

   FaceRetryClickListener(HomePageFaceFragment fragment) {
      this.fragment = fragment;
   }

   public void onClick(View v) {
      this.fragment.openCamera();
   }
}
