/*
 * Broadcast receiver for the album fragment that redraws the list's first item when the cloud
 * login state changes or cloud backup data finishes.
 */
package com.qihoo.gallery.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gallery.cloud.CloudLoginHelper;
import com.qihoo.gallery.data.bucket.BackupDataManager;

class HomeDataChangeReceiver extends BroadcastReceiver {
   final HomePageListBucketFragment fragment;

   HomeDataChangeReceiver(final HomePageListBucketFragment fragment) {
      this.fragment = fragment;
   }

   public void onReceive(Context context, Intent intent) {
      // Other actions are ignored, and so is any broadcast that arrives before the fragment has
      // created its adapter.
      if((CloudLoginHelper.loginStateAction.equals(intent.getAction()) || BackupDataManager.cloudDataEndAction.equals(intent.getAction())) && this.fragment.photoAdapter != null) {
         this.fragment.photoAdapter.notifyItemChanged(0);
      }

   }
}
