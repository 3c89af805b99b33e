/*
 * Receives rotation steps as a RotateListener and applies them to a PhotoView, sharing canRotate,
 * degrees and animMatrix with GestureListener, which clears canRotate on each new touch.
 */
package com.qihoo.photoview;

import android.graphics.drawable.Drawable;

class PhotoViewRotator implements RotateListener {

    final PhotoView view;

    PhotoViewRotator(PhotoView photoView) {
        view = photoView;
    }

    @Override
    public void onRotate(float deltaDegrees, float focusX, float focusY) {
        Drawable drawable = view.getDrawable();
        // Rotation is skipped when no drawable is set or the drawable is an AnimatedDrawable.
        if (drawable == null || drawable instanceof AnimatedDrawable) {
            return;
        }

        // Keeps adding up on every call, even after rotation is enabled.
        view.pendingDegrees += deltaDegrees;
        if (view.canRotate) {
            view.degrees += deltaDegrees;
            view.animMatrix.postRotate(deltaDegrees, focusX, focusY);
        } else {
            // rotation only starts once the accumulated angle passes the threshold
            if (Math.abs(view.pendingDegrees) >= 35.0F) {
                // The deltas that build up to the threshold are never applied: 20 then 20 reach
                // 40, which enables rotation and resets the sum, and only later deltas turn the
                // image.
                view.canRotate = true;
                view.pendingDegrees = 0;
            }
        }
    }
}
