package com.qihoo.gallery.cloud;

import com.qihoo.flexcloud.FlexCloudClient;
import com.qihoo.gallery.storage.GalleryStorage;
import com.qihoo.utils.AppContext;

/**
 * Eagerly created singleton; getFlexCloudClient returns null until init has run.
 */
public class CloudClientHolder {
    private static CloudClientHolder instance = new CloudClientHolder();
    private FlexCloudClient flexCloudClient;

    public static CloudClientHolder getInstance() {
        return instance;
    }

    public final FlexCloudClient getFlexCloudClient() {
        return flexCloudClient;
    }

    public void init() {
        flexCloudClient = FlexCloudClient.getInstance();
        // Depends on AppContext already being initialized.
        flexCloudClient.initCore(AppContext.getContext(), GalleryStorage.appDirectory);
    }
}
