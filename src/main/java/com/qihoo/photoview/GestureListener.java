/*
 * Turns single-finger gestures on a PhotoView into matrix changes. It writes directly into the
 * view's shared fields (animMatrix, translateX/Y, degrees, scale and flags), which
 * PhotoViewRotator and ScaleListener also change. onScroll moves the image, either clamping it
 * against the view or easing it past the edge with resistance. onFling and onDoubleTap hand the
 * end state to the view's translator, which animates it. A single tap posts the click with a
 * delay, so that the next touch down can cancel it.
 */
package com.qihoo.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener {
    final PhotoView view;

    GestureListener(PhotoView photoView) {
        view = photoView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Per-gesture state starts fresh: rotation must again pass PhotoViewRotator's threshold,
        // and over-scroll tracking restarts.
        view.overTranslated = false;
        view.multiTouch = false;
        view.canRotate = false;
        // A second touch inside the click delay cancels the pending single click, leaving the tap
        // to double-tap handling.
        view.removeCallbacks(view.clickRunnable);
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // No fling while two fingers are down, while the image fits the view on both axes, or
        // while an animation is already running.
        if (view.multiTouch || (!view.largeWidth && !view.largeHeight) || view.translator.isRunning) {
            return false;
        }
        // no fling along an axis where the image already reaches the view edge
        if (Math.round(view.imgRect.left) >= view.widgetRect.left || Math.round(view.imgRect.right) <= view.widgetRect.right) {
            velocityX = 0;
        }
        if (Math.round(view.imgRect.top) >= view.widgetRect.top || Math.round(view.imgRect.bottom) <= view.widgetRect.bottom) {
            velocityY = 0;
        }
        // A rotation gesture in progress, or any angle that is not a multiple of 90, is snapped to
        // the nearest multiple of 90 as part of the fling animation.
        if (view.canRotate || view.degrees % 90 != 0) {
            int origin = (int) view.degrees;
            int r = 90;
            float remainder = view.degrees / r;
            // The int cast truncates toward zero, so negative angles rely on the delta < -45
            // branch. For example, 140 gives 90 with delta 50 and snaps to 180, 130 stays at 90,
            // and -140 gives -90 with delta -50 and snaps to -180.
            float deg = ((int) remainder) * r;
            float delta = view.degrees % r;
            if (delta > 45) {
                deg = deg + r;
            } else if (delta < -45) {
                deg = deg - r;
            }
            view.translator.withRotate(origin, (int) deg);
            view.degrees = deg;
        }
        view.checkTranslate(view.imgRect);
        view.translator.withFling(velocityX, velocityY);
        view.prepareFling(e2);
        view.translator.start();
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // A drag stops any running fling or snap animation, so the image follows the finger.
        if (view.translator.isRunning) {
            view.translator.stop();
        }

        // Inside the scrollable range the step is clamped: moving right sets distanceX to
        // imgRect.left so the left edge lands at x=0, and moving left stops the right edge at
        // widgetRect.right.
        if (view.canScrollX(distanceX)) {
            float maxX = view.imgRect.left - distanceX;
            if (distanceX < 0 && maxX > view.widgetRect.left) {
                distanceX = view.imgRect.left;
            }

            maxX = view.imgRect.right - distanceX;
            if (distanceX > 0 && maxX < view.widgetRect.right) {
                distanceX = view.imgRect.right - view.widgetRect.right;
            }
            view.animMatrix.postTranslate(-distanceX, 0);
            view.translateX -= distanceX;
        } else {
            // Outside the scrollable range the image still moves if it is wide, during
            // multi-touch, or once over-scroll has begun; a single finger past overscrollBounds
            // gets a smaller step from resistScrollX.
            if (view.largeWidth || view.multiTouch || view.overTranslated) {
                view.updateRect();
                if (!view.multiTouch) {
                    float maxX = view.imgRect.left - distanceX;
                    float diff = view.imgRect.left - view.overscrollBounds.left;
                    if (distanceX < 0 && maxX > view.overscrollBounds.left) {
                        distanceX = view.resistScrollX(diff, distanceX);
                    }

                    maxX = view.imgRect.right - distanceX;
                    diff = view.imgRect.right - view.overscrollBounds.right;
                    if (distanceX > 0 && maxX < view.overscrollBounds.right) {
                        distanceX = view.resistScrollX(diff, distanceX);
                    }
                }
                view.translateX -= distanceX;
                view.animMatrix.postTranslate(-distanceX, 0);
                // Marks the over-scroll, so later steps in this gesture keep moving on this axis
                // even when the image would otherwise stay fixed.
                view.overTranslated = true;
            }
        }


        // The vertical axis follows the same rules as the horizontal one, using top/bottom and
        // resistScrollY.
        if (view.canScrollY(distanceY)) {
            float maxY = view.imgRect.top - distanceY;
            if (distanceY < 0 && maxY > view.widgetRect.top) {
                distanceY = view.imgRect.top;
            }

            maxY = view.imgRect.bottom - distanceY;
            if (distanceY > 0 && maxY < view.widgetRect.bottom) {
                distanceY = view.imgRect.bottom - view.widgetRect.bottom;
            }
            view.animMatrix.postTranslate(0, -distanceY);
            view.translateY -= distanceY;
        } else if (view.largeHeight || view.overTranslated || view.multiTouch) {
            view.updateRect();
            if (!view.multiTouch) {
                float maxY = view.imgRect.top - distanceY;
                float diff = view.imgRect.top - view.overscrollBounds.top;
                if (distanceY < 0 && maxY > view.overscrollBounds.top) {
                    distanceY = view.resistScrollY(diff, distanceY);
                }

                maxY = view.imgRect.bottom - distanceY;
                diff = view.imgRect.bottom - view.overscrollBounds.bottom;
                if (distanceY > 0 && maxY < view.overscrollBounds.bottom) {
                    distanceY = view.resistScrollY(diff, distanceY);
                }
            }
            view.animMatrix.postTranslate(0, -distanceY);
            view.translateY -= distanceY;
            view.overTranslated = true;
        }
        // Steps on both axes build up in animMatrix and are applied once here.
        view.applyTransform();
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // The click fires after 250 ms unless onDown of a following touch removes it first.
        view.postDelayed(view.clickRunnable, 250);
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        view.translator.stop();

        // A double tap zooms around the image's current center: both the scale and rotate centers
        // move there, and the pending translation is cleared.
        float cx = view.imgRect.left + view.imgRect.width() / 2;
        float cy = view.imgRect.top + view.imgRect.height() / 2;
        view.scaleCenter.set(cx, cy);
        view.rotateCenter.set(cx, cy);
        view.translateX = 0;
        view.translateY = 0;

        float oldScale = view.scale;
        float newScale = view.getDoubleTapScale(event);

        // Applies the offsets, the rotation, the new scale about the center and the translation to
        // baseRect to get targetRect, the rect the image will occupy after zooming; checkTranslate
        // then works on that predicted rect.
        view.tmpMatrix.reset();
        view.tmpMatrix.postTranslate(-view.baseRect.left, -view.baseRect.top);
        view.tmpMatrix.postTranslate(view.rotateCenter.x, view.rotateCenter.y);
        view.tmpMatrix.postTranslate(-view.centerOffsetX, -view.centerOffsetY);
        view.tmpMatrix.postRotate(view.degrees, view.rotateCenter.x, view.rotateCenter.y);
        view.tmpMatrix.postScale(newScale, newScale, view.scaleCenter.x, view.scaleCenter.y);
        view.tmpMatrix.postTranslate(view.translateX, view.translateY);
        view.tmpMatrix.mapRect(view.targetRect, view.baseRect);

        view.checkTranslate(view.targetRect);
        // Animates from the current scale to newScale; the listener is called once the animation
        // starts, not when it ends.
        view.translator.withScale(oldScale, newScale);
        view.translator.start();
        if (view.doubleTapListener != null) {
            view.doubleTapListener.onDoubleTapped();
        }

        return false;
    }
}
