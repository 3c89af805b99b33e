/*
 * Applies pinch zoom to a PhotoView by multiplying its scale and post-scaling its animMatrix
 * around the gesture focus.
 */
package com.qihoo.photoview;

import android.view.ScaleGestureDetector;

class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    final PhotoView view;

    ScaleListener(PhotoView photoView) {
        view = photoView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        float scale = detector.getScaleFactor();
        // Factors that are not finite are rejected, so the shared scale and matrix never receive
        // NaN or infinity.
        if (Float.isNaN(scale) || Float.isInfinite(scale)) {
            return false;
        }

        view.scale *= scale;
        view.animMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
        view.applyTransform();
        // Returning true makes the detector treat this event as the new baseline, so each factor
        // is relative to the last one and multiplying it into scale keeps a running total.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
