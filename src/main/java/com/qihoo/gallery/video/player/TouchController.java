/*
 * Turns touches on the video surface into gestures. A vertical drag changes brightness on the left
 * half of the screen and volume on the right half, and a horizontal drag seeks. Each move is
 * measured from the last applied point, which is written back to the activity after every step, so
 * each call handles only the latest increment. On release, the distance from the down point
 * decides whether the touch was a tap, which toggles the controls, or the end of a drag.
 */
package com.qihoo.gallery.video.player;

import android.view.MotionEvent;
import android.view.View;

class TouchController implements View.OnTouchListener {
    final VideoPlayActivity activity;

    TouchController(VideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
        boolean draggingVertical = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.touchDownX = currentX;
                activity.touchDownY = currentY;
                activity.lastTouchX = (int) currentX;
                activity.lastTouchY = (int) currentY;
                break;
            case MotionEvent.ACTION_MOVE:
                // touchDownX/Y start at the down point but are overwritten after every applied
                // step, so these deltas are per step, not the total drag.
                float deltaX = currentX - activity.touchDownX;
                float deltaY = currentY - activity.touchDownY;
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);
                // When both axes pass the threshold, the larger one wins; e.g. with a threshold of
                // 20, dx=30 and dy=50 counts as vertical.
                if (absDeltaX > activity.thresholdPx && absDeltaY > activity.thresholdPx) {
                    if (absDeltaX < absDeltaY) {
                        draggingVertical = true;
                    } else {
                        draggingVertical = false;
                    }
                } else if (absDeltaX < activity.thresholdPx && absDeltaY > activity.thresholdPx) {
                    draggingVertical = true;
                } else if (absDeltaX > activity.thresholdPx && absDeltaY < activity.thresholdPx) {
                    draggingVertical = false;
                } else {
                    // Neither axis has cleared the threshold, or one equals it exactly, so nothing
                    // is applied and the reference point stays put; small moves then add up until
                    // a later move crosses it.
                    return true;
                }
                if (draggingVertical) {
                    // Which half is used depends on the current x, not on where the touch went
                    // down.
                    boolean isLeftScreen = currentX < (activity.screenWidthPx / 2.0f);
                    if (isLeftScreen) {
                        if (deltaY > 0) {// 下滑
                            activity.decreaseBrightness(absDeltaY);
                        } else if (deltaY < 0) {
                            activity.increaseBrightness(absDeltaY);
                        }
                    } else {
                        if (deltaY > 0) {// 下滑
                            activity.decreaseVolume(absDeltaY);
                        } else if (deltaY < 0) {
                            activity.increaseVolume(absDeltaY);
                        }
                    }
                } else {
                    if (deltaX > 0) {// 右滑
                        activity.seekForward(absDeltaX);
                    } else if (deltaX < 0) {
                        activity.seekBackward(absDeltaX);
                    }
                }
                // The reference moves only after a step has been applied, which keeps the next
                // delta incremental.
                activity.touchDownX = currentX;
                activity.touchDownY = currentY;
                break;
            case MotionEvent.ACTION_UP:
                // lastTouchX/Y hold the down point for the whole gesture, so this tests total
                // travel; going past the threshold on either axis marks a drag and suppresses the
                // tap.
                if (Math.abs(currentX - activity.lastTouchX) > activity.thresholdPx || Math.abs(currentY - activity.lastTouchY) > activity.thresholdPx) {
                    activity.autoHideEnabled = false;
                }
                activity.touchDownX = 0;
                activity.touchDownY = 0;
                activity.lastTouchX = 0;
                if (activity.autoHideEnabled) {
                    // the touch did not move, treat it as a tap
                    activity.toggleControls();
                }
                // Re-armed after every release, so the next gesture is treated as a tap unless it
                // moves.
                activity.autoHideEnabled = true;
                break;
            default:
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture's move and
        // up events.
        return true;
    }
}
