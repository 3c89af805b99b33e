/*
 * Turns an image path into thumbnail bytes and provides the scaling helpers used for it.
 * buildThumbnail tries three sources in turn: a large enough EXIF thumbnail for JPEG files, a
 * small thumbnail already cached on external storage, and a sampled decode of the file. It then
 * fits the bitmap to the image's stored aspect ratio, rotates it upright, queues a copy for the
 * cache, runs the native filter and encodes the result. calculateInSampleSize and computeRatio
 * turn a target side and a pixel budget from computePixelBudget into a BitmapFactory sample size.
 */
package com.qihoo.gallery.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.utils.BitmapUtils;
import com.qihoo.utils.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import qihoo.com.jnitest.NativeUtils;

public class ThumbnailUtils2 {

    /**
     * Mutable holder so helpers such as scaleToMode can swap in a new bitmap that the caller then
     * sees.
     */
    public static class ThumbnailResult {
        public Bitmap bitmap;
    }

    public static byte[] getThumbnailBytes(String imagePath) {
        // The target side is the width for 4.0 columns but never below 360 pixels.
        int smallSize = GalleryUtils.getColumnWidth(4.0F);
        int targetSize = Math.max(smallSize, 360);
        int maxPixels = computePixelBudget(imagePath, targetSize);
        ThumbnailResult sizedThumbBitmap = new ThumbnailResult();
        byte[] bytes = buildThumbnail(imagePath, targetSize, maxPixels, sizedThumbBitmap);
        return bytes;
    }

    /**
     * Returns null for a null path or when every decode fails; the bitmap left in sizedThumbBitmap
     * is the filtered one that was encoded.
     */
    public static byte[] buildThumbnail(String imagePath, int targetSize, int maxPixels, ThumbnailResult sizedThumbBitmap) {
        byte[] bytes = null;
        if (null != imagePath) {
            boolean needLoad = true;
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // The extension is checked first, so a JPEG file with another extension keeps normal
            // orientation and gets no EXIF thumbnail; an IOException leaves the same defaults.
            try {
                if (isJpeg(imagePath)) { // 只有jpeg才获取EXIF缩略图
                    ExifInterface exif = new ExifInterface(imagePath);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    bytes = exif.getThumbnail();
                }
            } catch (IOException e) {
            }

            BitmapFactory.Options option = new BitmapFactory.Options();
            if (bytes != null) {
                // 缩放
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, option);
                option.inSampleSize = calculateInSampleSize(option, targetSize, maxPixels);
                Logger.debug("getImageThumbnailByte", "exif info path = " + imagePath + " size=" + option.outWidth + "X" + option.outHeight + " inSampleSize=" + option.inSampleSize);
                // 只有尺寸达到下限才接受
                if (Math.min(option.outWidth, option.outHeight) > targetSize >> 1) {
                    option.inJustDecodeBounds = false;
                    sizedThumbBitmap.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, option);
                }
            }
            if (sizedThumbBitmap.bitmap == null) {
                long startTime = System.currentTimeMillis();
                if (ThumbnailCacheManager.getInstance().hasSdSmallCache(imagePath)) {
                    sizedThumbBitmap.bitmap = decodeSampled(ThumbnailCacheManager.getInstance().getSdSmallCachePath(imagePath), targetSize, maxPixels);
                    if (sizedThumbBitmap.bitmap != null) {
                        needLoad = false;
                        // SD卡缓存的缩略图保存前已旋转过
                        orientation = ExifInterface.ORIENTATION_NORMAL;
                    }
                    Logger.debug("hasSdSmallThumb", "cost time:" + (System.currentTimeMillis() - startTime) + ",sizedThumbBitmap.mBitmap == null:" + (sizedThumbBitmap.bitmap == null));
                }
                if (sizedThumbBitmap.bitmap == null) {
                    sizedThumbBitmap.bitmap = decodeSampled(imagePath, targetSize, maxPixels);
                }
            }
            // needLoad is false only after a hit in the external cache, whose file already went
            // through scaleToMode before saving, so it is not resized again.
            if (needLoad) {
                scaleToMode(imagePath, sizedThumbBitmap);
            }
            if (sizedThumbBitmap.bitmap == null) {
                return null;
            }
            // Rotation comes before caching so the saved small file is upright, which the
            // external-cache branch above relies on.
            sizedThumbBitmap.bitmap = rotateBitmap(sizedThumbBitmap.bitmap, orientation);
            // The bitmap handed to the cache comes from BitmapUtils.copyBitmap before the native
            // filter step, since the worker writes it later on its own thread.
            cacheBitmap(sizedThumbBitmap.bitmap, imagePath);
            sizedThumbBitmap.bitmap = applyNativeFilter(sizedThumbBitmap.bitmap);
            bytes = BitmapUtils.toByteArray(sizedThumbBitmap.bitmap, true);
        }
        return bytes;
    }

    /**
     * Only the three pure rotation tags rotate the bitmap; flip and transpose tags and unknown
     * values return it untouched. When a new bitmap is created the input is recycled, so callers
     * must use only the returned one.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        int degree = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }

        if (degree != 0) { // 旋转
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);
            if (bitmap != bitmap1) {
                bitmap.recycle();
            }
            bitmap = bitmap1;
        }
        return bitmap;
    }

    private static void cacheBitmap(Bitmap bitmap, String path) {
        Bitmap cacheBitmap = BitmapUtils.copyBitmap(bitmap);
        ThumbnailCacheManager.getInstance().enqueueSave(cacheBitmap, path, true);
    }

    public static Bitmap applyNativeFilter(Bitmap bm) {
        // Assumes bm is non-null; callers skip this step when decoding failed.
        Rect rect = getSquareRect(bm); // 处理范围限定为居中的正方形
        NativeUtils nativeUtils = new NativeUtils(bm);
        Logger.debug("nativeUtils", "nativeUtils.type:" + nativeUtils.type);
        // When type is 4 nothing is processed and the input bitmap is returned; for any other type
        // the centre square is processed and the bitmap from getBitmap(type) replaces it.
        if (nativeUtils.type != 4) {
            nativeUtils.process(rect.left, rect.top, rect.right, rect.bottom, nativeUtils.type);
            bm = nativeUtils.getBitmap(nativeUtils.type);
        }
        return bm;
    }

    /**
     * Largest centred square: for 400x600, top is (600-400)/2 = 100 and bottom 600-100 = 500,
     * giving 400x400; a square bitmap yields its whole area.
     */
    private static Rect getSquareRect(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        if (width < height) {
            rect.top = (height - width) / 2;
            rect.bottom -= rect.top;
        } else {
            rect.left = (width - height) / 2;
            rect.right -= rect.left;
        }
        return rect;
    }

    /**
     * Judged by the file name only, case-insensitively: photo.JPG and a.jpeg pass, while
     * a.jpeg.png and names without a dot fail.
     */
    public static boolean isJpeg(String path) {
        boolean isJpeg = false;
        if (!TextUtils.isEmpty(path)) {
            int point = path.lastIndexOf('.');
            if (point >= 0) {
                String extension = path.substring(point + 1).toLowerCase(Locale.ROOT);
                if ("jpeg".equals(extension) || "jpg".equals(extension)) {
                    isJpeg = true;
                }
            }
        }
        return isJpeg;
    }

    /**
     * Resizes to the aspect ratio stored for the path without cropping, comparing ratios by
     * cross-multiplication. For a stored 4000x3000 and a 300x300 bitmap, 4000*300 exceeds
     * 3000*300, so the height becomes 3000*300/4000 = 225 and the result is 300x225. Equal ratios,
     * a missing mode or a null bitmap leave the holder unchanged; a replaced bitmap is recycled.
     */
    public static void scaleToMode(String batchPath, ThumbnailResult sizedThumbBitmap) {
        Bitmap bitmap = sizedThumbBitmap.bitmap;
        ImageMode imageMode = DataManager.getInstance().getImageMode(batchPath);
        if (imageMode != null && bitmap != null) {
            if (imageMode.mWidth * bitmap.getHeight() > imageMode.mHeight * bitmap.getWidth()) {
                sizedThumbBitmap.bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), imageMode.mHeight * bitmap.getWidth() / imageMode.mWidth, false);
            } else if (imageMode.mWidth * bitmap.getHeight() < imageMode.mHeight * bitmap.getWidth()) {
                sizedThumbBitmap.bitmap = Bitmap.createScaledBitmap(bitmap, imageMode.mWidth * bitmap.getHeight() / imageMode.mHeight, bitmap.getHeight(), false);
            }
        }
        if (sizedThumbBitmap.bitmap != bitmap) {
            bitmap.recycle();
        }
    }

    /**
     * Starts at targetSize squared and scales it by how elongated the image is, capped at 20
     * times. With target 360 and a 3000x4000 image the ratio is about 1.33, giving 172800 pixels.
     * A square image, an unknown mode or a 0x0 mode, whose ratio is NaN, keeps 129600.
     */
    public static int computePixelBudget(String imagePath, int targetSize) {
        ImageMode imageMode = DataManager.getInstance().getImageMode(imagePath);
        int idealPixels = targetSize * targetSize;
        if (imageMode != null) {
            int w = imageMode.mWidth;
            int h = imageMode.mHeight;
            float ratio = (float) h / w;
            if (ratio > 1 && ratio <= 20) {
                idealPixels = (int) (targetSize * targetSize * ratio);
            } else if (ratio < 1 && ratio >= 0.05) {
                idealPixels = (int) (targetSize * targetSize / ratio);
            } else if (ratio > 20 || ratio < 0.05) {
                idealPixels = targetSize * targetSize * 20;
            }
        }
        return idealPixels;
    }

    /**
     * Reads the bounds through the stream's file descriptor, then decodes again by path with the
     * computed sample size. RGB_565 uses two bytes per pixel instead of four. Any exception is
     * printed and gives null, and the stream is closed either way.
     */
    public static Bitmap decodeSampled(String imagePath, int targetSize, int maxPixels) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = null;
        FileInputStream fInputStream = null;
        Logger.debug("ThumbnailManager", "createImageThumbnail start");
        try {
            options = new BitmapFactory.Options();
            fInputStream = new FileInputStream(imagePath);
            // 缩放到需要大小
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fInputStream.getFD(), null, options);
            options.inSampleSize = calculateInSampleSize(options, targetSize, maxPixels);
            options.inJustDecodeBounds = false;
            options.inScaled = false;
            options.inDither = false;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fInputStream != null) {
                    fInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumberOfPixels) {
        int sampleSize = computeRatio(options, minSideLength, maxNumberOfPixels);
        // Up to 8 the ratio is rounded to a power of two, upward for even values and downward for
        // odd values above 1: 3 becomes 2, 5 and 7 become 4, 6 becomes 8, and 0 or 1 stays 1.
        // Above 8 it is rounded up to a multiple of 8, so 9 becomes 16.
        if (sampleSize <= 8) {
            int roundedSize = 1;
            while (roundedSize < sampleSize) {
                roundedSize <<= 1;
            }
            if (sampleSize % 2 == 1 && sampleSize > 1) { // 如果不是2的倍数
                roundedSize >>= 1;
            }
            sampleSize = roundedSize;
        } else { // 太大，按8的倍数算
            sampleSize = ((sampleSize + 7) / 8) * 8;
        }
        return sampleSize;
    }

    /**
     * With a side length given, returns the larger of two factors: one keeps the pixel count
     * within the budget, the other keeps the shorter side at or above minSideLength. For 4000x3000
     * with side 360 and budget 172800, sqrtFactor is ceil(sqrt(69.4)) = 9 and factor is min(11, 8)
     * = 8, so 9 comes back and calculateInSampleSize turns it into 16. An image smaller than the
     * side gives factor 0, so the pixel factor wins; a limit passed as -1 is ignored.
     */
    private static int computeRatio(BitmapFactory.Options options, int minSideLength, int maxNumberOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // 根据图片总像素定缩放比例，总像素超过最大值就缩
        // 缩小到1/sqrtFactor，n<x^2
        int sqrtFactor = (maxNumberOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt((w * h) / maxNumberOfPixels));
        // 根据长短边定缩放比例
        // 缩小到1/factor, 保证 x <= min(w,h)<2x
        int factor = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (factor >= sqrtFactor) {
            if (maxNumberOfPixels == -1 && minSideLength == -1) { // 两个都是-1，才可以出1
                return 1;
            } else if (minSideLength == -1) { // 长短边没有决定权
                return sqrtFactor;
            } else {
                return factor;
            }
        } else {
            if (sqrtFactor == 1) { // 设置了最大像素，恰好是1
                return 1;
            } else {
                return sqrtFactor;
            }
        }
    }

}
