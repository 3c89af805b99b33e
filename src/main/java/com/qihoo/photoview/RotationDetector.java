/*
 * Tracks the angle of the line through the first two pointers and reports each change as a
 * rotation step, using the midpoint of the two pointers as the focus.
 */
package com.qihoo.photoview;

import android.view.MotionEvent;

public class RotationDetector {

    private RotateListener listener;

    private float x0, y0;
    private float x1, y1;
    private float slope;
    private float prevSlope;

    public RotationDetector(RotateListener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    slope = computeSlope(event);
                    // Each angle comes from atan of the slope and lies between -90 and 90 degrees,
                    // so a line passing vertical jumps by almost 180 (89 to -89 gives -178), which
                    // the 120-degree filter drops. Equal x coordinates give an infinite slope and
                    // an atan of 90; if the points coincide the slope is NaN, the comparison fails
                    // and no callback is made.
                    double angle = Math.toDegrees(Math.atan(slope)) - Math.toDegrees(Math.atan(prevSlope));

                    // Ignore jumps larger than 120 degrees
                    if (listener != null && Math.abs(angle) <= 120) {
                        listener.onRotate((float) angle, (x1 + x0) / 2.0f, (y1 + y0) / 2.0f);
                    }

                    // Remember for next calculation
                    prevSlope = slope;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the pointer that is landing or lifting, so 2 means a
                // second finger has just landed or one of two is lifting; the baseline is reset in
                // both cases.
                if (event.getPointerCount() == 2) { // already two fingers touching
                    prevSlope = computeSlope(event);
                }
                break;
        }
    }

    /**
     * Also stores both pointer positions, which onTouchEvent uses to compute the focus midpoint.
     */
    private float computeSlope(MotionEvent event) {
        x0 = event.getX(0);
        y0 = event.getY(0);
        x1 = event.getX(1);
        y1 = event.getY(1);
        float dx = x1 - x0;
        float dy = y1 - y0;
        return dy / dx;
    }
}
