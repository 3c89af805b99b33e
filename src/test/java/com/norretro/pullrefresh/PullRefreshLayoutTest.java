package com.norretro.pullrefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PullRefreshLayoutTest {

    private int refreshes;

    private PullRefreshLayout layout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullRefreshLayout layout = new PullRefreshLayout(activity);
        ScrollView list = new ScrollView(activity);
        TextView content = new TextView(activity);
        content.setText("photos");
        list.addView(content);
        layout.addView(list);
        layout.setOnRefreshListener(() -> refreshes++);
        activity.setContentView(layout);
        ShadowLooper.idleMainLooper();
        return layout;
    }

    private static void drag(PullRefreshLayout layout, float dy) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 100, 10 + dy * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
    }

    private static int loadingIconPixels(PullRefreshLayout layout) {
        Bitmap bmp = Bitmap.createBitmap(layout.getWidth(), layout.getFinalDragOffset(), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bmp));
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int c = bmp.getPixel(x, y);
                // the day loading icon is a blue ring
                if (Math.abs(((c >> 16) & 0xff) - 59) < 40 && Math.abs(((c >> 8) & 0xff) - 141) < 40 && Math.abs((c & 0xff) - 224) < 40) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void pullPastTheOffsetRefreshesAndTheRingSpinsWhileItDraws() {
        PullRefreshLayout layout = layout();
        RingDrawable ring = (RingDrawable) layout.getRefreshDrawable();
        assertEquals(0, loadingIconPixels(layout));

        drag(layout, layout.getFinalOffset() * 3);
        assertEquals(1, refreshes);
        assertTrue(layout.isRefreshing());
        assertTrue(ring.isRunning());
        ShadowLooper.idleMainLooper();
        assertTrue(loadingIconPixels(layout) > 50);
        float angle = ring.getAngle();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotEquals(angle, ring.getAngle(), 0.5f);

        layout.setRefreshing(false);
        assertFalse(ring.isRunning());
    }

    @Test
    public void shortPullSpringsBackWithoutRefreshing() {
        PullRefreshLayout layout = layout();
        drag(layout, layout.getFinalOffset());
        assertEquals(0, refreshes);
        assertFalse(layout.isRefreshing());
    }
}
