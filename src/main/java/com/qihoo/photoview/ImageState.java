/*
 * Holds a snapshot of a photo's display geometry, scale, rotation and scale type. The constructor
 * copies each rect's values, so later changes to the passed rects do not alter the snapshot.
 * viewRect is filled from the imageRect parameter, and imageRect from the rect parameter.
 */
package com.qihoo.photoview;

import android.graphics.RectF;
import android.widget.ImageView;

public class ImageState {
    float scale;
    RectF displayRect = new RectF();
    RectF viewRect = new RectF();
    RectF imageRect = new RectF();
    RectF baseRect = new RectF();
    float rotation;
    ImageView.ScaleType scaleType;

    public ImageState(RectF displayRect, RectF imageRect, RectF rect, RectF baseRect, float scale, float rotation, ImageView.ScaleType scaleType) {
        this.displayRect.set(displayRect);
        this.viewRect.set(imageRect);
        this.imageRect.set(rect);
        this.baseRect.set(baseRect);
        this.scale = scale;
        this.scaleType = scaleType;
        this.rotation = rotation;
    }
}
