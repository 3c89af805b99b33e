/*
 * Decodes, copies, compresses and saves Android bitmaps. decodeFile first reads only the image
 * bounds, lets computeSampleSize and calculateSampleRatio pick a downsampling factor, then decodes
 * for real. copyBitmap allocates through createBitmapSafe and draws the source onto a Canvas,
 * retrying once after a GC request when memory runs out. toBytes and saveBitmap simply forward to
 * toByteArray and saveToFile.
 */
package com.qihoo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    public static Bitmap decodeFile(File imageFile, int reqWidth, int reqHeight) {
        // A missing file gives null. A non-positive requested width or height leaves options null,
        // so the file decodes at full size.
        if (imageFile == null || !imageFile.exists()) return null;

        BitmapFactory.Options options = null;
        if (reqWidth > 0 && reqHeight > 0) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getPath(), options);
            // The smaller requested side becomes the minimum side length and width times height
            // becomes the pixel budget; for example, 200x100 gives 100 and 20000.
            options.inSampleSize = computeSampleSize(options, Math.min(reqWidth, reqHeight), reqWidth * reqHeight);
            options.inJustDecodeBounds = false;
            options.inInputShareable = true;
            options.inPurgeable = true;
        }
        Bitmap inputBitmap;
        try {
            inputBitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
        } catch (OutOfMemoryError e) {
            try {
                inputBitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
            } catch (OutOfMemoryError e1) {
                inputBitmap = null;
                e1.printStackTrace();
            }
        }
        return inputBitmap;
    }

    /**
     * 把bitmap 转换为byte数组
     *
     * @param recycle true 是否在转成byte后回收
     */
    public static byte[] toByteArray(Bitmap bitmap, boolean recycle) {
        // Encodes as JPEG at quality 90 and returns null if encoding throws. Recycling sits in
        // finally, so with recycle set the bitmap is recycled even when encoding failed.
        byte[] data = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            data = out.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (recycle && bitmap != null) {
                bitmap.recycle();
            }
        }
        return data;
    }

    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = calculateSampleRatio(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        // Ratios up to 8 round up to the next power of two, so 3 becomes 4 and 5 becomes 8. Larger
        // ratios round up to a multiple of 8, so 9 becomes 16 and 30 becomes 32.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    private static int calculateSampleRatio(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // A value of -1 means no limit for either argument. lowerBound is the smallest ratio that
        // keeps the pixel count within budget: 4000x3000 with a budget of 20000 gives
        // ceil(sqrt(600)) = 25. upperBound is the largest ratio that keeps both sides at least
        // minSideLength: with 100 that is min(40, 30) = 30.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        // When the two bounds conflict, the pixel budget wins and lowerBound is returned.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            // With both limits given, upperBound is returned; in the example that is 30, which
            // computeSampleSize then rounds to 32.
            return upperBound;
        }
    }

    public static byte[] toBytes(Bitmap bitmap, boolean recycle) {
        return toByteArray(bitmap, recycle);
    }

    public static boolean saveBitmap(Bitmap bmp, File toFile, int quality, Bitmap.CompressFormat format) {
        return saveToFile(bmp, toFile, quality, format);
    }

    public static boolean saveToFile(Bitmap bmp, File toFile, int quality, Bitmap.CompressFormat format) {
        if (bmp == null || toFile == null) {
            return false;
        }

        // Writing happens only while external storage is mounted; otherwise the method returns
        // false without creating anything. Parent directories are made through FileUtils before
        // the file is opened.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileUtils.makeDirs(toFile.getParentFile().getPath());
        } else {
            return false;
        }

        FileOutputStream fos = null;
        boolean returnResult = false;
        try {
            fos = new FileOutputStream(toFile);
            // The result is compress's own return value; an IOException from opening or flushing
            // the stream turns it into false.
            returnResult = bmp.compress(format, quality, fos);
            fos.flush();
        } catch (IOException e) {
            returnResult = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    if (Logger.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return returnResult;
    }

    public static Bitmap copyBitmap(Bitmap srcBitmap) {
        Bitmap out = null;
        try {
            // If the copy runs out of memory even after createBitmapSafe's retry, a GC is
            // requested and null is returned.
            out = copyBitmapWithSize(srcBitmap, srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());
        } catch (OutOfMemoryError e) {
            forceGc();
        }
        return out;
    }

    private static Bitmap copyBitmapWithSize(Bitmap src, int width, int height, Bitmap.Config config) {
        Bitmap out;
        try {
            out = createBitmapSafe(width, height, config);
            out.setDensity(src.getDensity());
            final Canvas canvas = new Canvas(out);
            final Paint paint = new Paint();
            paint.setDither(true);
            paint.setAntiAlias(true);
            // The whole source rectangle is drawn into a destination rectangle of the given size;
            // copyBitmap passes the source's own size, so the copy is drawn 1:1.
            canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(
                    0, 0, width, height), paint);
        } catch (OutOfMemoryError e) {
            throw e;
        }

        return out;
    }

    private static Bitmap createBitmapSafe(int width, int height, Bitmap.Config config) {
        Bitmap out;
        try {
            // A null config falls back to ARGB_8888, and the retry below also uses that fallback.
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            out = Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            // There is one retry after a GC request; a second out-of-memory error propagates to
            // copyBitmap, which catches it.
            forceGc();
            out = Bitmap.createBitmap(width, height, config);
        }

        return out;
    }

    private static void forceGc() {
        System.gc();
    }
}
