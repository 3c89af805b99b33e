package com.qihoo.gallery.config;

import android.graphics.Bitmap;

/**
 * Settings for the image copies the gallery writes itself.
 */
public class ImageConfig {
    /** Format of the screen-size copies that replace backed-up originals. */
    public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
}
