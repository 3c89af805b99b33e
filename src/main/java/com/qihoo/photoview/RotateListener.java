/*
 * Callback for one rotation step: the change in angle in degrees and the focus point it turns
 * around.
 */
package com.qihoo.photoview;

interface RotateListener {
    void onRotate(float deltaDegrees, float focusX, float focusY);
}
