/*
 * Orders camera sizes widest first, breaking width ties by larger height, with equal sizes giving
 * 0: compare(1920x1080, 1280x720) is -1, so 1920x1080 sorts ahead.
 */
package com.qihoo.gallery.Camera;

import android.hardware.Camera;

import java.util.Comparator;

class PreviewSizeComparator implements Comparator {
    final MyCameraActivity activity;

    PreviewSizeComparator(MyCameraActivity camera) {
        activity = camera;
    }

    public int compare(Object obj, Object obj1) {
        return compareSizes((Camera.Size) obj, (Camera.Size) obj1);
    }

    public int compareSizes(Camera.Size size1, Camera.Size size2) {
        if (size2.width < size1.width || size2.width == size1.width && size2.height <= size1.height)
            return size2.width < size1.width || size2.height < size1.height ? -1 : 0;
        else
            return 1;
    }
}
