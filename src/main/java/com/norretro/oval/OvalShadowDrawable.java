/*
 * Paints, inside its bounds, an upward bulging oval arc whose peak sits a chosen distance above
 * the bottom edge. It draws a shadow-colored oval and then lays a fill-colored oval over it, so
 * only a band of shadow of a set thickness shows along the top of the arc. The setters store sizes
 * and colors and invalidate only when the value actually changes, and draw reads them all again on
 * each pass. Alpha and color filter calls have empty bodies.
 */
package com.norretro.oval;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.norretro.R;
import com.qihoo.utils.AppContext;

public class OvalShadowDrawable extends Drawable {

    private final float shadowRatio = .25f;

    /**
     * Read from the app context when each instance is created; it is the starting shadow thickness
     * until setShadowHeight replaces it.
     */
    final private int defaultShadowHeight = AppContext.getAppContext().getResources().getDimensionPixelSize(R.dimen.oval_drawable_shadow_height);

    private int ovalHeight;

    private int shadowHeight = defaultShadowHeight;

    /**
     * Each oval reaches this fraction of the width past both the left and right bounds, so at 0.25
     * it is 1.5 times the bounds width, centered on the bounds.
     */
    private float ovalRatio = .25f;

    private int shadowColor;

    private int fillColor;

    private final Paint paint;

    public OvalShadowDrawable() {
        // -1 means no explicit height, and draw then uses the full bounds height.
        ovalHeight = -1;
        paint = new Paint();
        paint.setAntiAlias(true); // Remove rough
        // Both colors start transparent, so nothing is visible until the owner sets them.
        fillColor = AppContext.getAppContext().getResources().getColor(R.color.transparent);
        shadowColor = AppContext.getAppContext().getResources().getColor(R.color.transparent);
    }

    public void setOvalHeight(int height) {
        if (ovalHeight != height) {
            ovalHeight = height;
            invalidateSelf();
        }
    }

    public void setShadowColor(int color) {
        if (shadowColor != color) {
            shadowColor = color;
            invalidateSelf();
        }
    }

    public void setFillColor(int color) {
        if (fillColor != color) {
            fillColor = color;
            invalidateSelf();
        }
    }

    public void setShadowHeight(int shadowHeight) {
        if (this.shadowHeight != shadowHeight) {
            this.shadowHeight = shadowHeight;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        int width = rect.width();
        int height = rect.height();

        int oHeight;
        if (ovalHeight < 0 || ovalHeight > height) { // Use the full height when an invalid value is set.
            oHeight = height;
        } else {
            oHeight = ovalHeight;
        }

        // Nothing is drawn when the arc is no taller than the shadow band, because the mask would
        // then have zero or negative height.
        if (oHeight > shadowHeight) {
            float ltX = -width * ovalRatio;
            float ltY = height - oHeight;
            float rbX = width * (1 + ovalRatio);
            // At the bound edges the oval's upper arc sits 2*sqrt(r+r*r)/(1+2r) of its half-height
            // (about 0.745 for r 0.25) below the oval's top. Dividing by one minus that (about
            // 0.2546) sizes the oval so its arc drops exactly oHeight from the peak to both bottom
            // corners. Example: width 400, height 100, ovalHeight 40 gives ltX -100, rbX 500, ltY
            // 60, a height of about 314 and rbY about 374.
            float oHeight4Shadow = oHeight * 2 / (1 - (float) Math.sqrt(ovalRatio + ovalRatio * ovalRatio) * 2 / (1 + 2 * ovalRatio));
            float rbY = ltY + oHeight4Shadow;

            RectF shadowRect = new RectF(ltX, ltY, rbX, rbY);

            paint.setColor(shadowColor);
            // Draw the shadow.
            canvas.drawOval(shadowRect, paint);

            // Draw the oval mask to show the shadow.
            float oHeight4Mask = (oHeight - shadowHeight) * 2 / (1 - (float) Math.sqrt(ovalRatio + ovalRatio * ovalRatio) * 2 / (1 + 2 * ovalRatio));
            // Same span and formula with the peak shadowHeight lower. With shadowHeight 10 in the
            // example the mask top is 70 and its height about 236. Both arcs meet at the bottom
            // corners, so the visible shadow is 10 pixels thick at the center and tapers to
            // nothing at the sides.
            RectF oRect = new RectF(ltX, height - (oHeight - shadowHeight), rbX, height - (oHeight - shadowHeight) + oHeight4Mask);

            // Painted second so it covers the shadow oval everywhere except the band above its own
            // arc.
            paint.setColor(fillColor);
            canvas.drawOval(oRect, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
