/*
 * Eagerly created singleton that holds the cloud SDK manager. The field stays null until init
 * runs, which GalleryApplication.onCreate does at startup, so getFlexCloudClient returns null
 * before then. init starts the SDK core with the app context and the gallery's app directory.
 */
package com.qihoo.gallery.cloud;

import com.qihoo.flexcloud.FlexCloudManager;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.gallery.storage.GalleryStorage;
import com.qihoo.gallery.yunpan.PhotoBackUpService;
import com.qihoo.utils.AppContext;

public class CloudClientHolder {
    private static CloudClientHolder instance = new CloudClientHolder();
    private FlexCloudManager flexCloudClient;

    public static CloudClientHolder getInstance() {
        return instance;
    }

    public final FlexCloudManager getFlexCloudClient() {
        return flexCloudClient;
    }

    public void init() {
        flexCloudClient = FlexCloudManager.getInstance();
        flexCloudClient.initCore(AppContext.getAppContext(), GalleryStorage.appDirectory);
        // The SDK starts the gallery's sync service, which also counts the local photos.
        CoreEnv.serviceClass = PhotoBackUpService.class;
    }
}
