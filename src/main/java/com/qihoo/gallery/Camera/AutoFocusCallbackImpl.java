/*
 * Takes the photo once autofocus succeeds: it requests a JPEG at the preview size chosen in
 * MyCameraActivity and hands the data to the activity's PictureSaver. A failed focus takes no
 * picture.
 */
package com.qihoo.gallery.Camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

class AutoFocusCallbackImpl implements Camera.AutoFocusCallback {
    final CameraClickListener clickListener;

    AutoFocusCallbackImpl(CameraClickListener clickListener2) {
        clickListener = clickListener2;
    }

    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            try {
                Camera.Parameters params = camera.getParameters();
                // previewSize is set in surfaceCreated; any exception here, such as a null
                // previewSize or a rejected size, falls through to the retry below.
                params.setPictureSize(clickListener.activity.previewSize.width,
                        clickListener.activity.previewSize.height);
                params.setPictureFormat(ImageFormat.JPEG);
                camera.setParameters(params);
                camera.takePicture(null, null, clickListener.activity.pictureCallback);
            } catch (Exception e) {
                e.printStackTrace();
                // 不设置图片尺寸再试一次
                Camera.Parameters params = camera.getParameters();
                params.setPictureFormat(ImageFormat.JPEG);
                camera.setParameters(params);
                camera.takePicture(null, null, clickListener.activity.pictureCallback);
            }
        }
    }
}
