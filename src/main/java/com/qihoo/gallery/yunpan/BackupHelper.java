/*
 * Prepares local image files for cloud backup and restore. backupPhoto shrinks an oversized photo
 * that has not been compressed yet through ThumbnailCacheManager and puts the result in place of
 * the original; needsCompression decides this by comparing the decoded bounds with the screen.
 * queryImageCursor and queryDataPath turn a content Uri into a file path through the content
 * resolver. prepareModeData decides where a downloaded file ends up for each model type, rewriting
 * the model's mData and copying the file into the camera folder when needed. Each step that
 * changes files first calls DataManager.notifyMediaChanged with the current time.
 */
package com.qihoo.gallery.yunpan;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.thumbnail.ThumbnailCacheManager;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ScreenUtils;
import com.qihoo.utils.ToastUtils;

import java.io.File;

public class BackupHelper {


    /**
     * 图片尺寸超过屏幕且未压缩过时压缩图片，
     * 删除原文件后用压缩文件替换
     *
     * @param filePath
     * @return 1:压缩替换成功 2:无需压缩 0:失败
     */
    public static int backupPhoto(String filePath) {
        // Stays 0 unless the compression path ends in a successful rename; an empty or missing
        // compressImage result also ends at 0.
        int result = 0;
        // Both conditions must hold: the image is larger than the screen on both axes, and
        // ThumbnailCacheManager does not already list it as compressed. Otherwise 2 is returned
        // without touching the file.
        if (needsCompression(filePath) && !ThumbnailCacheManager.getInstance()
                .isCompressed(filePath)) {
            String compressPath = ThumbnailCacheManager.getInstance()
                    .compressImage(filePath);
            // The compressed file must really exist before the original is deleted, so a failed
            // compression leaves the original in place.
            if (!TextUtils.isEmpty(compressPath) && new File(compressPath).exists()) {
                DataManager.getInstance().notifyMediaChanged(System.currentTimeMillis());
                // Deletion comes before the rename; if renameFile returns false the result still
                // stays 0.
                FileUtils.deleteFile(filePath);
                if (FileUtils.renameFile(filePath, compressPath)) {
                    result = 1;
                }
            }
        } else {
            result = 2;
        }
        return result;
    }

    /**
     * Runs an unfiltered query over the whole Uri and returns null when the resolver gives null or
     * no rows, showing a short toast only when debug logging is on. A non-null result is already
     * positioned on its first row.
     */
    public static Cursor queryImageCursor(Uri data) {
        Cursor cursor = AppContext.getAppContext().getContentResolver().query(data, null, null, null, null);
        if (cursor == null || cursor.getCount() == 0) {
            if (Logger.isDebugEnabled()) {
                ToastUtils.showShort(AppContext.getAppContext(), R.string.backup_query_path_failed);
            }
            return null;
        }
        cursor.moveToFirst();

        return cursor;
    }

    public static String queryDataPath(Uri data) {
        String dataPath = null;
        Cursor cursor = queryImageCursor(data);
        if (cursor != null) {
            // Reads the DATA column from the first row only; stays null when the query found
            // nothing.
            dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        return dataPath;
    }

    /**
     * Returns whether the copy succeeded in the two copying branches and true otherwise; the
     * model's mData is rewritten in place as a side effect.
     */
    public static boolean prepareModeData(String dataPath, BaseMode baseMode) {
        boolean succeed = false;
        if (baseMode instanceof BackupImageMode) {
            // Only system photos with a non-empty source path are copied; any other
            // BackupImageMode simply takes the source path as its mData, even when that path is
            // empty.
            if (!TextUtils.isEmpty(dataPath) && ((BackupImageMode) (baseMode)).isSystemPhoto) {
                // A photo whose stored path is outside the camera folder, judged by its bucket
                // name and mData, is redirected to cameraDir/displayName before copying.
                if (!GalleryUtils.isCameraPath(((BackupImageMode) baseMode).mBucketDisplayName, baseMode.mData)) {
                    baseMode.mData = GalleryUtils.getCameraDirPath() + "/" + ((BackupImageMode) baseMode).mDisplayName;
                }
                DataManager.getInstance().notifyMediaChanged(System.currentTimeMillis());
                succeed = FileUtils.copyFile(dataPath, baseMode.mData);
            } else {
                baseMode.mData = dataPath;
                succeed = true;
            }
        } else if (baseMode instanceof ServerImageMode) {
            String path = GalleryUtils.getCameraDirPath();
            //图片存图最终处理地方
            baseMode.mData = path + "/" + ((ServerImageMode) baseMode).mDisplayName;
            // Only one collision check: if cameraDir/IMG.jpg exists the target becomes
            // cameraDir/Infinite_IMG.jpg, and that second name is not checked again.
            if (FileUtils.fileExists(baseMode.mData)) {
                baseMode.mData = path + "/Infinite_" + ((ServerImageMode) baseMode).mDisplayName;
            }

            DataManager.getInstance().notifyMediaChanged(System.currentTimeMillis());

            succeed = FileUtils.copyFile(dataPath, baseMode.mData);
        } else {
            // Other model types need no file work and count as success.
            succeed = true;
        }
        return succeed;
    }

    /**
     * 判断指定长宽的图片是否需要压缩
     *
     * @param img 文件路径
     * @return true:需要压缩
     * false:不需要压缩
     */
    private static boolean needsCompression(String img) {
        // Starts true and is cleared when either dimension fits within the screen.
        boolean shouldBeCompressed = true;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the bounds, so no pixel memory is allocated; for a file that cannot be
        // decoded, outWidth and outHeight are -1, which fits any screen and yields false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(img, options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        int outScreenWidth = ScreenUtils.getScreenWidth(AppContext.getAppContext());
        int outScreenHeight = ScreenUtils.getScreenHeight(AppContext.getAppContext());
        // Compression is needed only when the image exceeds the screen on both axes. With a
        // 1080x1920 screen, a 4000x3000 image returns true, while 4000x1000 returns false because
        // 1920 >= 1000.
        if (outScreenWidth >= outWidth || outScreenHeight >= outHeight) {
            shouldBeCompressed = false;
        }

        if (!shouldBeCompressed) {
            Logger.log("BackupDataManager"
                    , img + ": the photo's width or height is smaller than screenWidth or screenHeight, no need to be compress");
        }
        return shouldBeCompressed;
    }


}
