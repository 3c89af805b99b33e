/*
 * When run, asks the shared UserLoginManager to log in again from stored preferences, passing
 * false.
 */
package com.qihoo.gallery.auth;

import com.qihoo360.accounts.login.UserLoginManager;

class ReauthRunnable implements Runnable {
   final Forbidden403Handler owner;

   ReauthRunnable(Forbidden403Handler handler) {
      this.owner = handler;
   }

   @Override
   public void run() {
      UserLoginManager.getInstance().autoLoginFromPreference(false);
   }
}
