package com.qihoo.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.qihoo.gallery.home.HomePageActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StandIns;

/**
 * The program's start under Robolectric (not named *Test, so a plain `mvn test` skips it):
 * `mvn -q test -Dtest=LaunchApp [-Dscreenshot=path.png]`. It starts the stand-in servers, points the
 * address settings at them, fills the media store stand-in with a few photos in two albums and on two
 * dates, launches the manifest's launcher activity as the host would, and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startServers();
    }

    @AfterClass
    public static void stopServers() {
        StandIns.stopServers();
    }

    @Test
    public void launch() throws Exception {
        StandIns.fillMediaStore(RuntimeEnvironment.getApplication());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is whatever the manifest names, loaded by its class name.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        if (activity instanceof HomePageActivity) {
            // The home screen is drawn only once the two albums fillMediaStore creates are listed.
            StartTest.awaitAlbums((HomePageActivity) activity, 2);
        }
        View root = activity.getWindow().getDecorView();
        // 720x1280 pixels is the 360x640 dp screen at xhdpi's factor of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Without -Dscreenshot the image goes to target/launch.png.
        File out = new File(System.getProperty("screenshot", "target/launch.png"));
        // getAbsoluteFile gives a bare file name a parent directory to create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Launched " + cls.getName() + "; screenshot: " + out.getAbsolutePath());
    }
}
