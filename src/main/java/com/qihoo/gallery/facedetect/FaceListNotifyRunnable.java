/*
 * Runs on the main thread and hands the given person list and scan-done flag to each callback in
 * the manager's listener list. It holds that list's lock, so adding, removing and clearing
 * listeners wait until delivery ends.
 */
package com.qihoo.gallery.facedetect;

import java.util.Iterator;
import java.util.List;

class FaceListNotifyRunnable implements Runnable {
   final FaceDataManager manager;
   final List faces;
   final boolean scanDone;

   FaceListNotifyRunnable(FaceDataManager manager, List faces, boolean scanDone) {
      this.manager = manager;
      this.faces = faces;
      this.scanDone = scanDone;
   }

   @Override
   public void run() {
      synchronized(manager.listeners) {
         Iterator iterator = this.manager.listeners.iterator();

         while(iterator.hasNext()) {
            FaceListCallback cb = (FaceListCallback)iterator.next();
            cb.onFacesLoaded(this.faces, this.scanDone);
         }

      }
   }
}
