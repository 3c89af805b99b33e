/*
 * Builds MyCameraActivity with Robolectric and drives it through shoot, which plays the preview
 * surface coming up, the shutter tap and the focus result. Each test calls ScreenData.newProcess
 * first and then checks that the activity ends with RESULT_OK. The first test also checks which
 * camera was opened and that the file named in the result exists and is not empty.
 */
package com.qihoo.gallery.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.screens.ScreenData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

/** The in-app camera opens the front camera and saves the picture it takes. */
@RunWith(RobolectricTestRunner.class)
public class MyCameraActivityTest {

    @Test
    public void takesASelfieWithTheFrontCamera() throws Exception {
        ScreenData.newProcess();
        MyCameraActivity activity = Robolectric.buildActivity(MyCameraActivity.class).setup().get();
        shoot(activity);
        // 1 is CAMERA_FACING_FRONT, the id under which the front camera's info is registered.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent's "data" extra holds the saved picture's path.
        String saved = shadowOf(activity).getResultIntent().getStringExtra("data");
        assertTrue(new File(saved).length() > 0);
    }

    @Test
    public void takesAPictureAfterReturningFromTheBackground() throws Exception {
        ScreenData.newProcess();
        MyCameraActivity activity = Robolectric.buildActivity(MyCameraActivity.class).setup().get();
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.camera_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Created and destroyed at once, as when the screen goes to the background; shoot then
            // creates the surface again.
            callback.surfaceCreated(holder);
            callback.surfaceDestroyed(holder);
        }
        shoot(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The user's part on the camera screen: its preview surface comes up, the shutter is pressed and the focus settles. */
    public static void shoot(MyCameraActivity activity) {
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.camera_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Each callback the activity registered on the fake holder hears the surface come up,
            // as the real view would tell it.
            callback.surfaceCreated(holder);
        }
        activity.findViewById(R.id.bottom_layout).performClick();
        // Read after the tap, so the focus result goes to the camera the activity is using at that
        // moment.
        ShadowCamera camera = Shadow.extract(activity.camera);
        camera.invokeAutoFocusCallback(true, activity.camera);
    }
}
