/*
 * Runs self-face detection on a photo path off the main thread and drives the face fragment's
 * entry screen from the result. onPreExecute shows state 4 for the fragment's self photo,
 * doInBackground detects faces in params[0], and onPostExecute picks the next state from what was
 * found.
 */
package com.qihoo.gallery.home;

import android.os.AsyncTask;

import com.qihoo.gallery.facedetect.FaceDataManager;
import com.qihoo.gallery.facedetect.PersonModel;
import com.qihoo.gallery.download.FaceFileManager;
import com.qihoo.gallery.prefs.GalleryPrefs;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.net.NetUtils;

class FaceScanTask extends AsyncTask<String, Integer, PersonModel> {
   final HomePageFaceFragment fragment;

   FaceScanTask(HomePageFaceFragment fragment) {
      this.fragment = fragment;
   }

   protected void onPreExecute() {
      super.onPreExecute();
      this.fragment.showEnterState(true, 4, this.fragment.selfPhotoPath);
   }

   protected PersonModel doInBackground(String... params) {
      return this.scanFaces(params);
   }

   protected void onPostExecute(PersonModel personModel) {
      this.onScanResult(personModel);
   }

   /**
    * Expects the photo path as the first parameter; an empty params array throws here.
    */
   protected PersonModel scanFaces(String... params) {
      String path = params[0];
      return FaceDataManager.getInstance().detectSelfFace(path);
   }

   /**
    * Success needs exactly one face. A null person, a null face list, zero faces or several faces
    * all take the failure branch, which shows state 2 when the face files aren't ready and Wi-Fi
    * is off, and state 1 otherwise.
    */
   protected void onScanResult(PersonModel person) {
      if(person == null || person.faces == null || person.faces.size() != 1) {
         if(!FaceFileManager.getInstance().isFaceFileReady(AppContext.getAppContext()) && !NetUtils.isWifiConnected()) {
            this.fragment.showEnterState(true, 2, this.fragment.selfPhotoPath);
         } else if(person == null || person.faces == null || person.faces.size() != 1) {
            this.fragment.showEnterState(true, 1, this.fragment.selfPhotoPath);
         }

         super.onPostExecute(person);
      } else {
         // On success the scan is recorded in prefs, the entry screen switches to the detected
         // photo's path, and the fragment is registered for later face data callbacks.
         GalleryPrefs.putBoolean("pref_has_scan_photo", true);
         this.fragment.showEnterState(false, 0, person.path);
         FaceDataManager.getInstance().registerListener(this.fragment);
      }

   }
}
