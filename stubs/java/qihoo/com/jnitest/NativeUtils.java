/*
 * Stand-in for the native image filter library's qihoo.com.jnitest.NativeUtils (its JNI library is not
 * in the tree). It holds a bitmap; process(left, top, right, bottom, type) applies filter `type` to
 * that region of a copy, and getBitmap(type) returns the filtered copy. Types: 0 grey scale, 1 sepia,
 * 2 negative, 3 raised contrast, 4 none (the filter a new instance is set to, as its callers expect).
 */
package qihoo.com.jnitest;

import android.graphics.Bitmap;
import android.graphics.Color;

public class NativeUtils {
    private static final int TYPE_NONE = 4;

    public int type = TYPE_NONE;
    private final Bitmap mSource;
    private Bitmap mResult;
    private int mResultType = TYPE_NONE;

    public NativeUtils(Bitmap bitmap) {
        mSource = bitmap;
    }

    public void process(int left, int top, int right, int bottom, int type) {
        Bitmap out = mSource.copy(Bitmap.Config.ARGB_8888, true);
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(out.getWidth(), right);
        bottom = Math.min(out.getHeight(), bottom);
        if (type != TYPE_NONE && right > left && bottom > top) {
            int w = right - left;
            int h = bottom - top;
            int[] pixels = new int[w * h];
            out.getPixels(pixels, 0, w, left, top, w, h);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = filter(pixels[i], type);
            }
            out.setPixels(pixels, 0, w, left, top, w, h);
        }
        mResult = out;
        mResultType = type;
    }

    /** The bitmap processed with this filter type, or the original one when it was not processed so. */
    public Bitmap getBitmap(int type) {
        return mResult != null && mResultType == type ? mResult : mSource;
    }

    private static int filter(int color, int type) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        switch (type) {
            case 0: {
                int y = (r * 299 + g * 587 + b * 114) / 1000;
                return Color.argb(a, y, y, y);
            }
            case 1:
                return Color.argb(a, clamp((r * 393 + g * 769 + b * 189) / 1000),
                        clamp((r * 349 + g * 686 + b * 168) / 1000), clamp((r * 272 + g * 534 + b * 131) / 1000));
            case 2:
                return Color.argb(a, 255 - r, 255 - g, 255 - b);
            case 3:
                return Color.argb(a, clamp((r - 128) * 3 / 2 + 128), clamp((g - 128) * 3 / 2 + 128),
                        clamp((b - 128) * 3 / 2 + 128));
            default:
                return color;
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
