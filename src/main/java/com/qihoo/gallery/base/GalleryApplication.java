/*
 * Runs process-wide setup once when the app starts. The application context is stored first,
 * because later steps and the cookie and channel helpers read it back through AppContext. It then
 * configures the account SDK, requests a media scan on older platforms, points the image loader at
 * the gallery cache folder, creates the data managers, starts the cloud SDK and gives Volley its
 * initializer. Debug builds also get crash logging. onTerminate unregisters the network receiver
 * and releases the data managers.
 */
package com.qihoo.gallery.base;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.android.volleypro.processor.impl.ChannelHeaderProcessor;
import com.android.volleypro.toolbox.PersistentCookieStore;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo.gallery.cloud.CloudClientHolder;
import com.qihoo.gallery.storage.GalleryStorage;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.data.bucket.ThumbnailDataManager;
import com.qihoo.gallery.image.PresetImageLoader;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.crash.CrashHandler;
import com.qihoo.utils.crash.CrashLogWriter;
import com.qihoo.utils.net.NetworkChangeBroadcastReceiver;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.sso.svc.AccountServiceHolder;

import org.apache.http.client.CookieStore;

public class GalleryApplication extends Application {

    @Override
    public void onCreate() {

        Logger.info("time","GalleryApplication oncreate");
        super.onCreate();

        // CloudClientHolder.init and the cookie and channel helpers fetch the context from
        // AppContext, so it is set before any of them runs.
        AppContext.setAppContext(this);
        initAccountSdk();

        scanExternalStorage();
        ImageLoader.getInstance().init(new PresetImageLoader(Logger.isDebug(), this, GalleryStorage.getImageCacheDirectory()).getConfiguration());

        initDataModules();

        CloudClientHolder.getInstance().init();

        initVolley();

        if (Logger.isDebug()) {
            Log.d("LogUtilsTest", "LogUtils isDebug()");
            CrashHandler.getInstance().init(this, new CrashLogWriter());
        }

        UserLoginManager.getInstance().autoLoginFromPreference(false);

        NetworkChangeBroadcastReceiver.register(this);
    }

    private void initDataModules() {
        // Only DataManager gets an explicit init; the other two calls discard their results and
        // matter only for what getInstance does on first use.
        DataManager.getInstance().init();
        BucketDataManager.getInstance();
        ThumbnailDataManager.getInstance();
    }

    @Override
    public void onTerminate() {

        NetworkChangeBroadcastReceiver.unregister(this);

        super.onTerminate();

        // The Bucket manager is released before DataManager.
        releaseDataModules();
    }

    private void releaseDataModules() {
        BucketDataManager.getInstance().release();
        DataManager.getInstance().release();
    }

    /**
     * Creates a cookie store backed by the application context.
     */
    public static CookieStore getCookieStore() {
        // Each call returns a new store object; InitVolleyTask calls it once for its cookie
        // processor.
        return new PersistentCookieStore(AppContext.getAppContext());
    }

    public void scanExternalStorage() {
        // Below KitKat, ask for a scan of external storage unless the media scanner
        // reports a volume other than the external one.
        if (Build.VERSION.SDK_INT >= 19 || isNonExternalVolume()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath()));
        sendBroadcast(intent);
    }

    public boolean isNonExternalVolume() {
        boolean ret = false;
        // Reads the volume column from the first row of the media scanner URI. The result is true
        // only when that value is not "external". A null cursor gives false, so
        // scanExternalStorage still sends its request.
        final Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.getMediaScannerUri(), new String[]{"volume"}, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                String volume = cursor.getString(0);
                ret = !"external".equals(volume);
            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    public static String getAppChannel() {
        String channel = ChannelHeaderProcessor.getChannel(AppContext.getAppContext());
        // A null or empty channel is returned unchanged; otherwise a semicolon and a fixed app id
        // are appended, so "abc" becomes "abc;" followed by that id.
        return TextUtils.isEmpty(channel) ? channel : channel + ";YOUR_APP_ID";
    }

    private static void initVolley() {
        VolleyLog.DEBUG = Logger.isDebug();
        // Volley debug logging follows the app's debug flag; the header, cookie and 403 processors
        // come from InitVolleyTask, which is handed to VolleyHttpClient as its initializer.
        VolleyHttpClient.setInitializer(new InitVolleyTask());
    }

    private void initAccountSdk() {
        if (Logger.isDebug()) {
            AccountServiceHolder.enableDebug();
        }
        AccountServiceHolder.init("YOUR_FROM", "YOUR_SIGN_KEY", "YOUR_CRYPT_KEY");
    }

}
