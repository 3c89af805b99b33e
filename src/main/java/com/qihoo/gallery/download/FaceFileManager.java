/*
 * Keeps the face detection model files current. updateFaceFiles queues the zip directly when a
 * download URL is already known, or runs FaceUpdateTask on a new thread, which calls fetchConfig
 * to read the URL and checksum from the config server and posts FaceDownloadTask to the main
 * thread when the checksum differs. DownloadPoller later unzips the file at getZipPath.
 */
package com.qihoo.gallery.download;

import com.qihoo.gallery.config.Servers;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.Logger;
import com.qihoo.utils.thread.ThreadUtils;

import java.io.File;

import org.json.JSONObject;

public class FaceFileManager {

    public static String zipFileName = "facedetect.zip";
    public static String zipDirName = "facedetect";

    String downloadUrl;
    public long downloadId = 0;

    public String configUrl = Servers.config() + "/alblum/getConf?cpu_type=arm";

    public static FaceFileManager instance;

    public static FaceFileManager getInstance() {
        if (instance == null) {
            instance = new FaceFileManager();
        }
        return instance;
    }

    public boolean isFaceFileReady(Context context) {
        // Ready means only that the unzip directory exists; its contents are not checked.
        return FileUtils.isFileExists(getUnzipDirectory(context));
    }

    public void updateFaceFiles(final Context context, final boolean needWifi) {
        if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(zipFileName)) {
            // On this path the wifi-only flag is the negation of needWifi, while the
            // FaceUpdateTask path always requires wifi.
            DownloadHelper.getInstance().enqueueDownload(context, downloadUrl, zipFileName, !needWifi);
        } else {
            new Thread(new FaceUpdateTask(this, context, needWifi)).start();
        }
    }

    public static String getZipPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + zipFileName;
    }

    public static String getUnzipDirectory(Context context) {
        // Creates the gallery directory as a side effect, not the facedetect subdirectory.
        File directory = new File(GalleryUtils.galleryDirPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return GalleryUtils.galleryDirPath + File.separator + zipDirName;
    }

    final void fetchConfig(final Context context, final String localMd5, final boolean needWifi) {
        Request request = new JsonObjectRequest(Request.Method.GET, configUrl, (JSONObject) null, null, null);
        request.setShouldCache(false);
        request.setTag("FaceFileManager");

        // Blocking call, which is why fetchConfig runs on the FaceUpdateTask thread.
        JSONObject result = (JSONObject) VolleyHttpClient.getInstance().executeForJson(request);
        try {
            // A null response or a missing key throws and is swallowed below, so the update is
            // skipped.
            int errno = result.getInt("errno");
            Logger.debug("FaceFileManager", "errno = " + errno);
            if (errno == 0) {
                JSONObject data = result.getJSONObject("data");
                if (null != data) {
                    String newMd5 = data.getString("facedetect_zip_md5");
                    // Stored even when no download follows, so the next updateFaceFiles call
                    // queues it directly.
                    downloadUrl = data.getString("facedetect_zip_url");
                    if (!TextUtils.isEmpty(newMd5)
                            && !TextUtils.isEmpty(downloadUrl)
                            && !newMd5.equalsIgnoreCase(localMd5)) {
                        // FaceUpdateTask passes an empty localMd5, so any non-empty checksum
                        // starts a download.
                        ThreadUtils.runOnMainThread(new FaceDownloadTask(this, context));
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
