/*
 * Saves the captured front-camera photo: decodes the JPEG, rotates and mirrors it, writes it to a
 * file named "me" in the gallery directory, then returns that path under the "data" extra with
 * RESULT_OK and finishes the activity. Any exception instead finishes with RESULT_CANCELED.
 */
package com.qihoo.gallery.Camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import com.qihoo.gallery.helper.GalleryUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

class PictureSaver implements Camera.PictureCallback {
    final MyCameraActivity activity;

    PictureSaver(MyCameraActivity camera) {
        activity = camera;
    }

    public void onPictureTaken(byte jpegData[], Camera camera) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            // The path is fixed, so each capture overwrites the previous file.
            activity.savedPath = GalleryUtils.galleryDirPath + File.separator + "me";
            File file = new File(activity.savedPath);
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            Matrix matrix = new Matrix();
            matrix.setRotate(-90f);
            // postScale applies after the rotation, so the image is turned 90 degrees
            // counterclockwise and then flipped left to right.
            matrix.postScale(-1f, 1f); // 前置摄像头翻转
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            bitmap.recycle();
            result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            camera.stopPreview();
            camera.startPreview();
            result.recycle();
            Intent data = new Intent();
            data.putExtra("data", activity.savedPath);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
