/*
 * Groups gallery helpers: grid column widths cached per column count, a rough photo-count estimate
 * from storage figures, and camera and video bucket checks that differ on devices whose product
 * name contains "meizu". It also provides the camera folder id and launches the video player.
 * getColumnWidth computes a width through calculateWidth once per column count and serves later
 * calls from widthCache.
 */
package com.qihoo.gallery.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.video.player.VideoPlayActivity;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.StorageUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GalleryUtils {

    public static final String galleryDirPath = Environment.getExternalStorageDirectory() + File.separator + "Gallery";

    /**
     * Entries live for the whole process and are never recomputed, so each width reflects the
     * screen width at its first computation.
     */
    private static Map<Float, Float> widthCache = new HashMap<Float, Float>();

    public static int getColumnWidth(float columnCount) {
        if (widthCache.containsKey(columnCount)) {
            return (int) getCachedWidth(columnCount);
        }

        float w = calculateWidth(columnCount);
        widthCache.put(columnCount, w);

        return (int) w;
    }

    private static float getCachedWidth(float columnCount) {
        return widthCache.get(columnCount);
    }

    private static float calculateWidth(float columnCount) {
        WindowManager wm = (WindowManager) AppContext.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Leaves a gap of 2*dp1 between each pair of columns: at 1080 px wide, with 4 columns and
        // dp1 = 3, (1080 - 2*3*3)/4 = 265.5, which getColumnWidth truncates to 265.
        float columnWidth = (dm.widthPixels -  2 * Dimens.dp1 * (columnCount - 1)) / columnCount;
        return columnWidth;
    }

    public static int getThirdScreenHeight() {
        WindowManager wm = (WindowManager) AppContext.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels / 3;
    }

    public static long estimatePhotoCount(long averagePictureSize){
        long sampleSize = 349525L;
        // A non-positive average falls back to the default sample size.
        if(averagePictureSize > 0){
            sampleSize = averagePictureSize;
        }

        int imageCount =   DataManager.getInstance().getImageCount();
        long clientPhotoCacheSize = StorageUtils2.getCacheSize();
        // With 600 images, a 349525-byte sample and no cache, 600*349525*5/6 = 174762500 bytes,
        // and 174762500/349525 = 500 photos; the arithmetic is done in long because sampleSize is
        // long.
        long cloudPhotoSizeInDevice = imageCount * sampleSize * 5 / 6;
        return (clientPhotoCacheSize + cloudPhotoSizeInDevice) / sampleSize;
    }


    /**
     * Read once at class load and used by isCameraPath as the required path prefix.
     */
    static String dcimDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

    /**
     * Bucket names are compared case-sensitively: "DCIM" on meizu devices, "Camera" elsewhere.
     */
    public static boolean isCameraPath(String bucketName, String filePath) {
        if (isMeizu()) {
            return "DCIM".equals(bucketName) && filePath.startsWith(dcimDirPath);
        } else {
            return "Camera".equals(bucketName) && filePath.startsWith(dcimDirPath);
        }
    }

    public static boolean isVideoPath(String bucketName, String filePath) {
        String videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        if (isMeizu()) {
            return "Video".equals(bucketName) && filePath.startsWith(videoPath);
        } else {
            // On other devices a video counts as being in the camera folder under the same rule as
            // photos.
            return isCameraPath(bucketName, filePath);
        }
    }


    public static boolean isMeizu() {
        return Build.PRODUCT.toLowerCase().contains("meizu");
    }

    public static String getCameraDirPath(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/Camera";
    }

    /**
     * The list always holds exactly one id: the hashCode of the lowercased camera path, as a
     * string, when that folder exists, or else an empty string.
     */
    public static ArrayList<String> getCameraDirIds(){
        String cameraPath = getCameraDirPath();
        File file = new File(cameraPath);
        String dirId = "";
        if(file != null && file.exists()){
            String path = cameraPath.toLowerCase(Locale.getDefault());
            dirId = String.valueOf(path.hashCode());
        }

        ArrayList<String> dirIds = new ArrayList<String>();
        dirIds.add(dirId);
        return dirIds;
    }

    /**
     * 播放本地视频
     * */
    public static void openVideoPlayer(VideoMode video, Context context) {
        // Passes the file path and title as extras; any exception from building or starting the
        // intent is printed and ignored.
        try {
            Intent intent = new Intent(context, VideoPlayActivity.class);
            intent.putExtra("key_video_path", video.mData);
            intent.putExtra("key_video_title", video.mTitle);
            context.startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isX86(){
        return Build.CPU_ABI.contains("x86")
                || Build.CPU_ABI.contains("x86");
    }
}
