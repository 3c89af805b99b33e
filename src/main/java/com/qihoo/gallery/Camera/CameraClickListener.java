/*
 * Routes taps on the bottom bar to an autofocus request; the picture is taken in
 * AutoFocusCallbackImpl once focus succeeds, and other view ids are ignored.
 */
package com.qihoo.gallery.Camera;

import android.view.View;

import com.qihoo.gallery.R;

class CameraClickListener implements View.OnClickListener {
    final MyCameraActivity activity;

    CameraClickListener(MyCameraActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.bottom_layout:
            activity.camera.autoFocus(new AutoFocusCallbackImpl(this));
            break;
        }
    }
}
