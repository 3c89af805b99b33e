/*
 * Robolectric tests of PhotoView's gestures. setUp fits a 200 × 100 bitmap into a 400 × 800 view,
 * so the image starts 400 wide, and it records each gesture callback by name. touch builds
 * multi-pointer events against a shared start time, and settle advances the looper so that
 * animated snapping finishes before scale, degrees and imgRect are read. The tests cover a double
 * tap in and out, a turn that snaps to a quarter, a small turn that is ignored, and a pinch past
 * the maximum that comes back.
 */
package com.qihoo.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {

    private PhotoView view;
    /**
     * Callback names in order of arrival; the tests check which gestures fired.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * A shared down time for every event of a test, so that one gesture's events belong together.
     */
    private long t0;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PhotoView(activity);
        view.initScale();
        view.setOnGestureListener(new PhotoView.OnGestureListener() {
            public void onDoubleClick() { events.add("double"); }
            public void onFingerZoom() { events.add("zoom"); }
            public void onFingerRotate() { events.add("rotate"); }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(400, 800));
        activity.setContentView(root);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Runs the queued layout work so the image is already fitted when a test starts.
        ShadowLooper.idleMainLooper();
        t0 = SystemClock.uptimeMillis();
    }

    private void settle() {
        // Two seconds of looper time, enough for the view's animations to end before values are
        // read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private void touch(int action, long at, float... xy) {
        // xy holds one x,y pair per pointer, and the pointer at index i gets id i.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time is t0 and event time is t0 + at; the event is recycled once it has been
        // dispatched.
        MotionEvent e = MotionEvent.obtain(t0, t0 + at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void doubleTapZoomsInAndBackOut() {
        assertEquals(400f, view.imgRect.width(), 0.5f);
        touch(MotionEvent.ACTION_DOWN, 0, 200, 400);
        touch(MotionEvent.ACTION_UP, 50, 200, 400);
        // The second tap lands 150 ms after the first down, so the two taps form a double tap.
        touch(MotionEvent.ACTION_DOWN, 150, 200, 400);
        touch(MotionEvent.ACTION_UP, 200, 200, 400);
        settle();
        assertEquals(PhotoView.DOUBLE_TAP_SCALE, view.scale, 0.01f);
        // The fitted width of 400 grows to 1000 at the double-tap scale.
        assertEquals(1000f, view.imgRect.width(), 1f);
        // zoomed in wider than the view: its edges stay outside the view's
        assertTrue(view.imgRect.left <= 0 && view.imgRect.right >= 400);

        // Starts a second double tap well after the first; from the zoomed state it returns to
        // scale 1.
        touch(MotionEvent.ACTION_DOWN, 1000, 200, 400);
        touch(MotionEvent.ACTION_UP, 1050, 200, 400);
        touch(MotionEvent.ACTION_DOWN, 1150, 200, 400);
        touch(MotionEvent.ACTION_UP, 1200, 200, 400);
        settle();
        assertEquals(1f, view.scale, 0.01f);
        assertEquals(400f, view.imgRect.width(), 1f);
        // Exactly two double taps and nothing else were reported, so tapping raised neither zoom
        // nor rotate.
        assertEquals("[double, double]", events.toString());
    }

    @Test
    public void twoFingerTurnPastThresholdSnapsToAQuarterAndRotateTurnsOnFitted() {
        // fingers start level and end 110 degrees apart; the first 35 only unlock turning and the
        // step across the vertical is dropped, so 70 degrees are applied and that snaps to 90
        touch(MotionEvent.ACTION_DOWN, 0, 100, 400);
        // The second finger goes down 200 px to the right as pointer index 1, and the action
        // carries that index in its shifted bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 400, 300, 400);
        // The second finger circles the first at radius 200 in 5-degree steps, reaching 110
        // degrees after 22 steps.
        for (int step = 1; step <= 22; step++) {
            double a = Math.toRadians(step * 5);
            touch(MotionEvent.ACTION_MOVE, 10 + step * 20, 100, 400,
                    (float) (100 + 200 * Math.cos(a)), (float) (400 + 200 * Math.sin(a)));
        }
        double a = Math.toRadians(110);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 100, 400,
                (float) (100 + 200 * Math.cos(a)), (float) (400 + 200 * Math.sin(a)));
        touch(MotionEvent.ACTION_UP, 510, 100, 400);
        assertTrue(events.contains("rotate"));
        settle();
        assertEquals(90f, view.degrees, 0.01f);
        // turned upright the 400 x 200 image still fits: it stays centred
        assertEquals(200f, view.imgRect.centerX(), 1f);
        assertEquals(400f, view.imgRect.centerY(), 1f);

        // rotate adds a quarter turn, giving 180, and the image lies flat again at 400 × 200.
        view.rotate();
        settle();
        assertEquals(180f, view.degrees, 0.01f);
        assertEquals(400f, view.imgRect.width(), 1f);
        assertEquals(200f, view.imgRect.height(), 1f);
    }

    @Test
    public void smallTurnDoesNotRotateAndPinchBeyondTheLimitComesBack() {
        touch(MotionEvent.ACTION_DOWN, 0, 150, 400);
        // The fingers start 100 px apart, centred on x = 200.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 150, 400, 250, 400);
        // spread the fingers apart a lot (zoom far past the limit) while turning only 20 degrees
        for (int step = 1; step <= 10; step++) {
            double a = Math.toRadians(step * 2);
            // The fingers sit r either side of x = 200, and the line between them turns by a/2. At
            // step 10, r = 550, so the fingers are about 1080 px apart and turned 10 degrees.
            float r = 50 + step * 50;
            touch(MotionEvent.ACTION_MOVE, 10 + step * 20, 200 - r, 400,
                    (float) (200 + r * Math.cos(a)), (float) (400 + r * Math.sin(a)));
        }
        // The fingers lift level, 700 px apart.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 0, 400, 700, 400);
        touch(MotionEvent.ACTION_UP, 310, 0, 400);
        assertTrue(events.contains("zoom"));
        settle();
        // The turn stayed below the angle that unlocks turning, so no rotation applies.
        assertEquals(0f, view.degrees, 0.01f);
        // Pinched past the limit, the scale eases back to MAX_SCALE.
        assertEquals(PhotoView.MAX_SCALE, view.scale, 0.01f);
    }
}
