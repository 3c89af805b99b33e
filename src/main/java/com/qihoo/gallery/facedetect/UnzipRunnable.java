/*
 * Background step of extractModelAsync. It unzips the model archive into the gallery directory and
 * initializes the face SDK from the unzip directory only on success. A failure is just logged,
 * leaving the manager uninitialized.
 */
package com.qihoo.gallery.facedetect;

import com.qihoo.gallery.download.FaceFileManager;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ZipUtils;

class UnzipRunnable implements Runnable {
   final FaceDataManager manager;
   final String zipPath;

   UnzipRunnable(FaceDataManager manager, String zipPath) {
      this.manager = manager;
      this.zipPath = zipPath;
   }

   @Override
   public void run() {
      if(ZipUtils.unzip(AppContext.getAppContext(), this.zipPath, GalleryUtils.galleryDirPath, true)) {
         this.manager.init(FaceFileManager.getUnzipDirectory(AppContext.getAppContext()));
      } else {
         Logger.debug("FaceDataManager", "解压失败 ");
      }

   }
}
