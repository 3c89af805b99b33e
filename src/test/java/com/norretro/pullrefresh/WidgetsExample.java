/*
 * Builds one vertical LinearLayout of captioned samples: three refresh drawables (spinning, failed
 * and monitor), a ring made while the night skin is on, a struck-through price, a
 * keyword-highlighted single line and an oval shadow. It sets the layout as the activity's
 * content, lets 200 ms of animation pass and writes the decor view to a PNG. label adds a caption
 * and refreshing adds a header ImageView holding a drawable; both append to root and read sizes,
 * so they can only run after show() has created both. The output path comes from the screenshot
 * system property.
 */
package com.norretro.pullrefresh;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norretro.oval.OvalShadowView;
import com.norretro.textview.DeleteLineTextView;
import com.norretro.textview.HighlightedTextView;
import com.norretro.theme.ThemeSkinHelper;
import com.qihoo.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Shows the widgets the program itself does not use: the pull-to-refresh drawables (spinning
 * ring, failed ring, microphone monitor; day and night skin), the strike-through and the
 * highlighted text views and the oval shadow view. Run: mvn -q test -Dtest=WidgetsExample
 * (-Dscreenshot=path, default target/widgets.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class WidgetsExample {

    /**
     * Every sample is appended here in call order; it is created in show().
     */
    private LinearLayout root;
    /**
     * Created for its final drag offset, which sets every header's height.
     */
    private PullRefreshLayout sizes;

    private void label(String text) {
        TextView label = new TextView(root.getContext());
        label.setText(text);
        label.setTextColor(Color.DKGRAY);
        // Padding is in pixels: left, top, right, bottom.
        label.setPadding(16, 16, 16, 4);
        root.addView(label);
    }

    /** Shows the drawable in a header as tall as the final drag offset and starts it. */
    private <T extends BaseRefreshDrawable> T refreshing(String caption, T drawable) {
        label(caption);
        // Writes the drawable's mColor field directly before the header shows it.
        drawable.mColor = 0xff3b8de0;
        ImageView header = new ImageView(root.getContext());
        // FIT_XY stretches the drawable to the header's full width and drag-offset height.
        header.setScaleType(ImageView.ScaleType.FIT_XY);
        header.setImageDrawable(drawable);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sizes.getFinalDragOffset()));
        // The drawable is started after it is attached and returned, so the caller can chain a
        // type or mode change.
        drawable.start();
        return drawable;
    }

    @Test
    public void show() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        sizes = new PullRefreshLayout(activity);
        refreshing("下拉刷新：加载中（日间）", new RingDrawable(activity, sizes));
        // setType is called on the ring after it has already started.
        refreshing("下拉刷新：加载失败", new RingDrawable(activity, sizes)).setType(RingDrawable.TYPE_FAILED);
        refreshing("语音监听", new MonitorDrawable(activity, sizes)).startRecognize();

        // the skin's day/night switch, read by the drawables when they are made
        PreferenceUtils.putValue(activity, "appThemeDayNightMode", false);
        refreshing("下拉刷新：加载中（夜间，dayMode=" + ThemeSkinHelper.isDayNightMode() + "）", new RingDrawable(activity, sizes));
        PreferenceUtils.putValue(activity, "appThemeDayNightMode", true);

        label("删除线文字");
        DeleteLineTextView price = new DeleteLineTextView(activity, null);
        price.setText("¥99");
        price.setTextSize(20);
        price.setDrawDeleteLine(true);
        root.addView(price);

        label("关键字高亮");
        HighlightedTextView highlighted = new HighlightedTextView(activity, null);
        highlighted.setSingleLine(true);
        highlighted.setHighlightText("2016年国庆节在海边拍的照片，相册：旅行 海边 日落", "海边", Color.RED);
        // A width of 360 px together with setSingleLine keeps the long sentence on one line.
        root.addView(highlighted, new LinearLayout.LayoutParams(360, ViewGroup.LayoutParams.WRAP_CONTENT));

        label("椭圆阴影");
        OvalShadowView oval = new OvalShadowView(activity);
        oval.setShadowHeight(12);
        // The oval takes the full width at 80 px tall, with a 12 px shadow height set above.
        root.addView(oval, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80));

        activity.setContentView(root);
        // 200 ms of main-looper time lets layout run and the started drawables advance before the
        // capture.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size, so the 400 x 900 dp qualifiers in
        // @Config fix the image size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The default path is relative to the working directory; its absolute form is printed
        // below.
        File out = new File(System.getProperty("screenshot", "target/widgets.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
