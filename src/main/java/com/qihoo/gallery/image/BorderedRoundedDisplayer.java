/*
 * Draws a loaded bitmap with rounded corners and a stroked oval border, through the image loader's
 * displayer hook. display wraps each bitmap in a BorderDrawable. That drawable keeps the
 * superclass rounding, shrinks the drawing rectangle by the border width, and strokes an oval on
 * it with its own paint.
 */
package com.qihoo.gallery.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class BorderedRoundedDisplayer extends RoundedBitmapDisplayer {
    /**
     * Border color in ARGB format
     */
    private int borderColor;
    /**
     * Border size in pixels
     */
    private int borderWidth;

    public static class BorderDrawable extends RoundedDrawable {
        int borderWidth;
        Paint paint;

        public BorderDrawable(Bitmap bitmap, int cornerRadius, int margin, int borderWidth, int borderColor) {
            super(bitmap, cornerRadius, margin);

            this.borderWidth = borderWidth;
            // The paint is set up once from the constructor values and reused on every draw.
            paint = new Paint();
            paint.setColor(borderColor);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);

            paint.setStyle(Paint.Style.STROKE);
            // A stroke is centred on the outline, so half its width falls outside the rectangle
            // shrunk in onBoundsChange.
            paint.setStrokeWidth(borderWidth);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Runs after the superclass so it replaces the rectangle set there. Example: bounds of
            // 100x100 with margin 0 and border 2 give a rectangle from 2,2 to 98,98.
            mRect.set(margin + borderWidth, margin + borderWidth, bounds.width() - margin - borderWidth,
                    bounds.height() - margin - borderWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            Bitmap bitmap = null;

            if (bitmap != null) {
                bitmap.recycle();
            }

            RectF localRectF = new RectF();
            localRectF.set(mRect.left + borderWidth, mRect.top + borderWidth,mRect.right - borderWidth,mRect.bottom - borderWidth);
            // A full 360-degree arc without the centre strokes an oval outline, which is a circle
            // when the bounds are square.
            canvas.drawArc(mRect, 0, 360, false, paint);
        }
    }

    public BorderedRoundedDisplayer(int cornerRadius, int margin, int borderWidth, int borderColor) {
        super(cornerRadius, margin);

        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        if (!(imageAware instanceof ImageViewAware)) {
            // Any wrapper other than ImageViewAware is rejected before a drawable is built.
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
        imageAware.setImageDrawable(new BorderDrawable(bitmap, cornerRadius, margin, borderWidth, borderColor));
    }
}
