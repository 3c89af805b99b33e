package com.qihoo.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the device camera under the host (a Robolectric shadow that robolectric.properties
 * names), on Robolectric's camera shadow, which hands the picture callback no bytes: this one hands
 * it a JPEG of the picture size set, showing what stands in front of the camera as its sensor sees it: the
 * picture file that the setting (system property) host.camera.picture names, turned by the camera's mounting angle
 * (CameraInfo.orientation) and fitted in; a blank frame without it.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    @RealObject
    Camera camera;
    private int displayOrientation;

    /** The preview's turn that the program sets; unlike Robolectric's shadow, it leaves the mounting angle (CameraInfo.orientation) as the device has it. */
    @Implementation
    protected void setDisplayOrientation(int degrees) {
        // Only stored, for getDisplayOrientation.
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPictureSize();
        // The frame starts with every pixel zero and stays that way when no picture is set.
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        String front = System.getProperty("host.camera.picture");
        if (front != null) {
            // The sensor sees the scene turned back by the angle it is mounted at (CameraInfo.orientation).
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The mounting angle comes from the camera opened last.
            Camera.getCameraInfo(getLastOpenedCameraId(), info);
            Matrix turn = new Matrix();
            // Example: the front camera's 270 turns the scene by -270 degrees, a quarter turn
            // clockwise; a back camera at 0 leaves it unturned.
            turn.setRotate(-info.orientation);
            Bitmap scene = BitmapFactory.decodeFile(front);
            scene = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), turn, true);
            // Fit inside, keeping the ratio: a 480x640 turned scene in a 1280x960 picture gets
            // min(2.67, 1.5) = 1.5, so it is drawn 720x960 at x 280, y 0.
            float scale = Math.min((float) size.width / scene.getWidth(), (float) size.height / scene.getHeight());
            Matrix fit = new Matrix();
            fit.setScale(scale, scale);
            fit.postTranslate((size.width - scale * scene.getWidth()) / 2, (size.height - scale * scene.getHeight()) / 2);
            new Canvas(picture).drawBitmap(scene, fit, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Only the jpeg callback is called; shutter and raw get nothing.
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
