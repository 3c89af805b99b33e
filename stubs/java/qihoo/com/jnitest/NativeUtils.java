/*
 * Stand-in for the native image filter library's qihoo.com.jnitest.NativeUtils (its JNI library is not
 * in the tree). It holds a bitmap; its filter `type` is 4, none (the filter a new instance is set to, as
 * its only caller expects), so process(...) leaves the bitmap as it is and getBitmap(type) returns it.
 */
package qihoo.com.jnitest;

import android.graphics.Bitmap;

public class NativeUtils {
    private static final int TYPE_NONE = 4;

    public int type = TYPE_NONE;
    private final Bitmap mSource;

    public NativeUtils(Bitmap bitmap) {
        mSource = bitmap;
    }

    /** Applies filter `type` to the given region; type 4 (none), the only one known here, changes nothing. */
    public void process(int left, int top, int right, int bottom, int type) {
    }

    public Bitmap getBitmap(int type) {
        return mSource;
    }
}
