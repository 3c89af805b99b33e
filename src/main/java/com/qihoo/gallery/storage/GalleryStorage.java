/*
 * Fixed storage locations: a hidden folder at the external storage root, and an image subfolder of
 * the image loader's cache directory, not created here.
 */
package com.qihoo.gallery.storage;

import android.os.Environment;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.qihoo.utils.AppContext;

import java.io.File;

public class GalleryStorage {
    public final static String appDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.InfinitGallery";

    public static File getImageCacheDirectory() {
        return new File(StorageUtils.getCacheDirectory(AppContext.getAppContext()), "image");
    }
}
