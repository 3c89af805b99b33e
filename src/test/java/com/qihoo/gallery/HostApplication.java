package com.qihoo.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.volleypro.processor.AddCommonHeaderProcessorHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo.gallery.base.GalleryApplication;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo360.accounts.sso.svc.AccountService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.media.MediaStoreProvider;

/**
 * The program's Application as the host runs it (robolectric.properties names it). Each test is a new
 * process of the program: Robolectric keeps static fields from one test to the next in the same JVM,
 * so the program's lazily made singletons are dropped before it starts again. The emulated device is
 * on Wi-Fi, has its storage card mounted, a back and a front camera, a camera app (another program's
 * activity for the still-image camera action; Robolectric's package manager knows none) and its media
 * store (the stand-in).
 * Robolectric's default network is a mobile one without a subtype name, which no device reports, its
 * card reads "removed" and it has no camera. The device's download manager and camera are the shadows
 * robolectric.properties names (HostDownloadManager, HostCamera).
 */
public class HostApplication extends GalleryApplication {
    /** The gallery data layer's lazily made singletons; tests that start its modules again drop them too. */
    public static final String[] DATA_SINGLETONS = {
            "com.qihoo.gallery.data.bucket.DataManager", "com.qihoo.gallery.data.bucket.BucketDataManager",
            "com.qihoo.gallery.data.bucket.BackupDataManager", "com.qihoo.gallery.data.bucket.ThumbnailDataManager",
            "com.qihoo.gallery.data.loader.BackupDataManager", "com.qihoo.gallery.data.loader.DataLoadingState",
            "com.qihoo.gallery.data.loader.ImagePathLoader", "com.qihoo.gallery.data.loader.VideoModeLoader",
            "com.qihoo.gallery.data.loader.VideoThumbNailQuery", "com.qihoo.gallery.data.db.ImageDBHelper",
            "com.qihoo.gallery.thumbnail.ThumbnailDao",
            "com.qihoo.gallery.facedetect.FaceDataManager", "com.qihoo.gallery.facedetect.PersonDBHelper",
            "com.qihoo.gallery.download.FaceFileManager", "com.qihoo.gallery.download.DownloadHelper",
            "com.qihoo.gallery.yunpan.BackupSyncQueue", "com.qihoo.gallery.yunpan.CloudPhotoManager",
            "com.qihoo.gallery.yunpan.RestoreManager"};

    /**
     * Singletons of the base activity and of the cloud, account and HTTP libraries, dropped along
     * with the data ones at each start.
     */
    private static final String[] OTHER_SINGLETONS = {
            "com.qihoo.gallery.base.BaseAppCompatActivity",
            "com.qihoo.flexcloud.FlexCloudManager", "com.qihoo.flexcloud.core.manager.GlobalManager",
            "com.qihoo360.accounts.login.UserLoginManager", "com.android.volleypro.toolbox.VolleyHttpClient"};

    @Override
    public void onCreate() {
        // The previous test's statics go first, before the device is set up and the program
        // starts.
        newProcess();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowCamera takes the facing as the camera id: back is 0, front is 1.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = facing;
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The back camera keeps the default mounting angle of 0.
                camera.orientation = 270; // as phones mount the front camera
            }
            ShadowCamera.addCameraInfo(facing, camera);
        }
        ComponentName cameraApp = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter still = new IntentFilter(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        // startActivity matches implicit intents only against filters that carry CATEGORY_DEFAULT.
        still.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(getPackageManager()).addIntentFilterForActivity(cameraApp, still);
        // The "media" authority now answers from the media store provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The device binds the app's own single sign-on service when the account SDK asks for it
        // (Robolectric binds none by itself); the SDK then stores each account logged in.
        Intent sso = new Intent("com.qihoo360.accounts.action.START_SERVICE");
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, AccountService.class),
                Robolectric.buildService(AccountService.class, sso).create().get().onBind(sso));
        // The program starts last, on the device prepared above.
        super.onCreate();
    }

    /**
     * A device ends the process with its threads; here the next test's process shares the JVM, so a
     * load still running would hand its results to the next process's managers (e.g. a null map to
     * DataManager's listeners). The loads end first; what they post is dropped with the looper.
     */
    @Override
    public void onTerminate() {
        awaitBackgroundLoads();
        super.onTerminate();
    }

    /**
     * For tests that start the data modules again in the same process: the start's modules end as
     * the program's end releases them (their media-store observer too), once their loads and what
     * those post have run.
     */
    public static void endDataModules() {
        awaitBackgroundLoads();
        // Running what the loads posted can start new loads; the second wait covers those.
        shadowOf(Looper.getMainLooper()).idle();
        awaitBackgroundLoads();
        BucketDataManager.getInstance().release();
        DataManager.getInstance().release();
    }

    /**
     * Waits (at most 60 s) until the image load thread, the AsyncTask pool and the image loader's
     * pools have finished; what they post to the main thread is still to run.
     */
    public static void awaitBackgroundLoads() {
        // Polls every 10 ms for at most 60 s, then fails.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            boolean busy = busy(AsyncTask.THREAD_POOL_EXECUTOR);
            // The engine's pools are read through reflection, and only once the image loader is
            // initialised.
            if (ImageLoader.getInstance().isInited()) {
                Object engine = ReflectionHelpers.getField(ImageLoader.getInstance(), "engine");
                for (String pool : new String[]{"taskDistributor", "taskExecutor", "taskExecutorForCachedImages"}) {
                    busy |= busy(ReflectionHelpers.getField(engine, pool));
                }
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Any live thread with this name counts as busy, whatever it is doing.
                busy |= thread.getName().equals("PriorityThreadFactory-getImageData");
            }
            if (!busy) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("background loads still running");
    }

    private static boolean busy(Object executor) {
        // Anything that is not a ThreadPoolExecutor, null included, counts as idle; a pool is busy
        // while a task runs or one is queued.
        ThreadPoolExecutor pool = executor instanceof ThreadPoolExecutor ? (ThreadPoolExecutor) executor : null;
        return pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
    }

    /** Drops the singletons of the named classes (static fields of their own type) and the main-thread handlers they keep. */
    public static void dropSingletons(String... names) {
        try {
            for (String name : names) {
                // Class.forName also initialises the class, running its static initialisers if
                // they have not run yet.
                Class<?> cls = Class.forName(name);
                for (Field field : cls.getDeclaredFields()) {
                    int mods = field.getModifiers();
                    // Only static, non-final fields typed exactly as the class or as Handler: a
                    // field of a supertype or interface type stays, and a final field is never
                    // touched.
                    if (Modifier.isStatic(mods) && !Modifier.isFinal(mods)
                            && (field.getType() == cls || field.getType() == Handler.class)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // A listed class that cannot be found or set fails the start.
            throw new IllegalStateException(e);
        }
    }

    private static void newProcess() {
        dropSingletons(DATA_SINGLETONS);
        dropSingletons(OTHER_SINGLETONS);
        try {
            // The holder instance stays; its processor lists are emptied so that what the last
            // start added does not carry over.
            for (String list : new String[]{"requestProcessors", "responseProcessors"}) {
                Field field = AddCommonHeaderProcessorHolder.class.getDeclaredField(list);
                field.setAccessible(true);
                ((List<?>) field.get(AddCommonHeaderProcessorHolder.getInstance())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // destroy is called only on a loader that was initialised.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }
}
