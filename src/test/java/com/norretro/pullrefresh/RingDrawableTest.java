/*
 * Draws a started RingDrawable into a bitmap as tall as PullRefreshLayout's final drag offset and
 * counts the pixels close to the day icon's blue. It then lets 300 ms of main-looper time pass,
 * expects the angle to have moved, and checks that stop() ends the run.
 */
package com.norretro.pullrefresh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RingDrawableTest {

    @Test
    public void theRingDrawsItsLoadingIconAndSpinsUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout is passed in as the drawable's source of sizes; its final drag offset also
        // sets the bitmap height.
        PullRefreshLayout sizes = new PullRefreshLayout(activity);
        RingDrawable ring = new RingDrawable(activity, sizes);
        Bitmap bmp = Bitmap.createBitmap(400, sizes.getFinalDragOffset(), Bitmap.Config.ARGB_8888);
        ring.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());

        ring.start();
        assertTrue(ring.isRunning());
        ring.draw(new Canvas(bmp));
        int blue = 0;
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int c = bmp.getPixel(x, y);
                // the day loading icon is a blue ring
                if (Math.abs(((c >> 16) & 0xff) - 59) < 40 && Math.abs(((c >> 8) & 0xff) - 141) < 40 && Math.abs((c & 0xff) - 224) < 40) {
                    blue++;
                }
            }
        }
        // More than 50 matching pixels are required, so a few edge pixels alone do not pass.
        assertTrue(blue > 50);
        float angle = ring.getAngle();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The delta of 0.5 means the angle must differ by more than 0.5 after the looper has run.
        assertNotEquals(angle, ring.getAngle(), 0.5f);

        ring.stop();
        assertFalse(ring.isRunning());
    }
}
