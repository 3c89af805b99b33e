/*
 * Builds, once for each file path, a drawable of decoded strips and keeps it in a static map
 * shared by all callers; display reuses a cached drawable if one exists. The constructor decodes
 * every strip up front. draw maps each strip's source rectangle onto the bounds, and recycle and
 * clearCache free the bitmaps and drop cache entries. The class extends AnimationDrawable but
 * draws no frames of its own, only the strips.
 */
package com.qihoo.photoview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a very long or very wide image sharp. Shrunk to fit the screen as one bitmap such an image
 * loses most of its detail, so the file is decoded again in strips along its long side, at the
 * sample size that keeps its short side about as large as the view. A strip that cannot be decoded
 * is drawn from the preview bitmap instead.
 */
public class AnimatedDrawable extends AnimationDrawable {

    /**
     * Length of a strip in decoded pixels; in source pixels a strip spans STRIP_SIZE * sampleSize.
     */
    private static final int STRIP_SIZE = 1024;
    /**
     * Keyed by file path and guarded by synchronizing on the map itself. It has no size limit, so
     * entries stay until recycle or clearCache.
     */
    private static final Map<String, AnimatedDrawable> cache = new HashMap<String, AnimatedDrawable>();

    /**
     * strips and stripRects stay parallel, one entry each per region, even when a strip failed to
     * decode and is null.
     */
    private final List<Bitmap> strips = new ArrayList<Bitmap>();
    /** Each strip's place in the whole image, in source pixels. */
    private final List<Rect> stripRects = new ArrayList<Rect>();
    private final int sourceWidth;
    private final int sourceHeight;
    private final int sampleSize;
    private final Bitmap preview;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();

    private AnimatedDrawable(BitmapRegionDecoder decoder, int viewSize, BitmapFactory.Options options, Bitmap preview) {
        this.preview = preview;
        sourceWidth = decoder.getWidth();
        sourceHeight = decoder.getHeight();
        boolean tall = sourceHeight >= sourceWidth;
        int shortSide = tall ? sourceWidth : sourceHeight;
        int longSide = tall ? sourceHeight : sourceWidth;
        // sampleSize is 1 shifted left by the computed amount. Negative shifts are clamped to 0,
        // so it is a power of two and at least 1, and Math.max(1, viewSize) keeps the ratio from
        // dividing by zero.
        sampleSize = 1 << Math.max(0, ScaleMath.floorPowerOf2Shift(shortSide / (float) Math.max(1, viewSize)));
        // The caller's options object is reused, and its inSampleSize is overwritten.
        BitmapFactory.Options opts = options != null ? options : new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        // Example: for a tall 1000x5000 image with sampleSize 2, step is 2048, giving regions
        // 0-2048, 2048-4096 and 4096-5000, which makes three strips.
        int step = STRIP_SIZE * sampleSize;
        for (int start = 0; start < longSide; start += step) {
            int end = Math.min(longSide, start + step);
            Rect region = tall ? new Rect(0, start, sourceWidth, end) : new Rect(start, 0, end, sourceHeight);
            Bitmap strip;
            try {
                strip = decoder.decodeRegion(region, opts);
            } catch (OutOfMemoryError e) {
                strip = null;
            }
            strips.add(strip);
            stripRects.add(region);
        }
    }

    /**
     * Replaces the view's image by the sharp strips of the file at path. The view keeps the preview
     * when the file cannot be read; onDisplayed runs once the strips are shown.
     */
    public static void display(ImageView imageView, String path, BitmapFactory.Options options, Bitmap preview,
                               Runnable onDisplayed) {
        AnimatedDrawable drawable;
        synchronized (cache) {
            drawable = cache.get(path);
        }
        if (drawable == null) {
            // The smaller side of the laid-out view is used, or the screen width while the view
            // has no width yet.
            int viewSize = imageView.getWidth() > 0 ? Math.min(imageView.getWidth(), imageView.getHeight())
                    : imageView.getResources().getDisplayMetrics().widthPixels;
            BitmapRegionDecoder decoder = null;
            try {
                // The decoder is needed only while the constructor runs and is recycled in
                // finally, on success and on failure. On IOException the view is left unchanged
                // and onDisplayed does not run.
                decoder = BitmapRegionDecoder.newInstance(path, false);
                drawable = new AnimatedDrawable(decoder, viewSize, options, preview);
            } catch (IOException e) {
                return;
            } finally {
                if (decoder != null) {
                    decoder.recycle();
                }
            }
            synchronized (cache) {
                cache.put(path, drawable);
            }
        }
        // This runs on cache hits too, so onDisplayed runs on every successful call.
        imageView.setImageDrawable(drawable);
        if (onDisplayed != null) {
            onDisplayed.run();
        }
    }

    public static void clearCache() {
        synchronized (cache) {
            // The loop iterates over a copy, because recycle removes each drawable from
            // cache.values() while it runs. Re-entering the same monitor inside recycle is
            // allowed.
            for (AnimatedDrawable drawable : new ArrayList<AnimatedDrawable>(cache.values())) {
                drawable.recycle();
            }
            cache.clear();
        }
    }

    public void recycle() {
        for (Bitmap strip : strips) {
            if (strip != null) {
                strip.recycle();
            }
        }
        // Once cleared, draw paints nothing, and the drawable is also dropped from the cache, so
        // the next display for the path decodes again.
        strips.clear();
        stripRects.clear();
        synchronized (cache) {
            cache.values().remove(this);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the downsampled size; for example, 1000x9000 with sampleSize 2
        // gives 500x4500.
        return sourceWidth / sampleSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return sourceHeight / sampleSize;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Source pixels are mapped to bounds pixels, separately on each axis.
        float sx = bounds.width() / (float) sourceWidth;
        float sy = bounds.height() / (float) sourceHeight;
        for (int i = 0; i < strips.size(); i++) {
            Rect r = stripRects.get(i);
            dst.set(bounds.left + r.left * sx, bounds.top + r.top * sy, bounds.left + r.right * sx, bounds.top + r.bottom * sy);
            Bitmap strip = strips.get(i);
            if (strip != null && !strip.isRecycled()) {
                canvas.drawBitmap(strip, null, dst, paint);
            } else if (preview != null && !preview.isRecycled()) {
                float px = preview.getWidth() / (float) sourceWidth;
                float py = preview.getHeight() / (float) sourceHeight;
                // The preview is cut at the same place in the image, scaled by preview size over
                // source size; ceil on right and bottom keeps a partial last pixel.
                Rect src = new Rect((int) (r.left * px), (int) (r.top * py), (int) Math.ceil(r.right * px), (int) Math.ceil(r.bottom * py));
                canvas.drawBitmap(preview, src, dst, paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }
}
