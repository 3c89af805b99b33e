/*
 * Robolectric tests of AnimatedDrawable.display, run with native graphics. A tall PNG written to a
 * temporary folder is shown in a PhotoView at reduced size, and its pixels are checked near the
 * top and the bottom. Showing the same path again is checked against the cache, which clearCache
 * empties.
 */
package com.qihoo.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedDrawableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void longImageIsDecodedInStripsAtTheViewsWidth() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An 800 × 6000 blue image whose bottom 500 rows, 5500 to 6000, are painted red.
        Bitmap tall = Bitmap.createBitmap(800, 6000, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tall);
        c.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        c.drawRect(0, 5500, 800, 6000, red);
        File file = tmp.newFile("scroll.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            tall.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The source bitmap is freed; display reads the image back from the file.
        tall.recycle();

        ImageView view = new PhotoView(activity);
        // Laid out 200 px wide so that display has a width to scale to.
        view.layout(0, 0, 200, 800);
        AnimatedDrawable.display(view, file.getPath(), null, null, null);
        AnimatedDrawable drawable = (AnimatedDrawable) view.getDrawable();
        // 800 px across a 200 px view: every fourth pixel
        assertEquals(200, drawable.getIntrinsicWidth());
        // 6000 / 4 = 1500, the same factor as the width.
        assertEquals(1500, drawable.getIntrinsicHeight());

        Bitmap shown = Bitmap.createBitmap(200, 1500, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 200, 1500);
        drawable.draw(new Canvas(shown));
        // Row 100 of the result maps to source row 400, inside the blue part.
        assertEquals(Color.BLUE, shown.getPixel(100, 100));
        // Row 1450 maps to source row 5800, inside the red band.
        assertEquals(Color.RED, shown.getPixel(100, 1450));

        // the same file again comes from the cache until it is cleared
        ImageView other = new ImageView(activity);
        AnimatedDrawable.display(other, file.getPath(), null, null, null);
        // A plain ImageView that was never laid out still receives the same instance, so the
        // cached drawable is reused for the same path.
        assertSame(drawable, other.getDrawable());
        AnimatedDrawable.clearCache();
        AnimatedDrawable.display(other, file.getPath(), null, null, null);
        assertTrue(drawable != other.getDrawable());
    }

    @Test
    public void clearingACacheOfTwoImagesDropsBoth() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        File[] files = {tmp.newFile("a.png"), tmp.newFile("b.png")};
        for (File file : files) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each image is 100 × 400, and the view ends up showing the drawable of b.png, the
                // last one displayed.
                Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            AnimatedDrawable.display(view, file.getPath(), null, null, null);
        }
        Drawable cached = view.getDrawable();
        AnimatedDrawable.clearCache();
        AnimatedDrawable.display(view, files[1].getPath(), null, null, null);
        // After clearing, showing b.png again yields a new drawable.
        assertTrue(cached != view.getDrawable());
    }
}
