package com.qihoo.face360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SZFaceDetectTest {

    private static final int SKIN = Color.rgb(224, 172, 140);
    private static final int SKY = Color.rgb(40, 80, 160);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A face: skin oval with two eyes and a mouth (eyesLow puts the eyes lower, a wider mouth). */
    private static void drawFace(Canvas c, float l, float t, float w, boolean eyesLow) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float h = w * 1.3f;
        p.setColor(SKIN);
        c.drawOval(new RectF(l, t, l + w, t + h), p);
        p.setColor(Color.rgb(30, 20, 20));
        float ey = t + h * (eyesLow ? 0.55f : 0.35f);
        c.drawCircle(l + w * 0.3f, ey, w * 0.08f, p);
        c.drawCircle(l + w * 0.7f, ey, w * 0.08f, p);
        float my = t + h * (eyesLow ? 0.8f : 0.72f);
        c.drawRect(l + w * (eyesLow ? 0.2f : 0.35f), my, l + w * (eyesLow ? 0.8f : 0.65f), my + h * 0.05f, p);
    }

    private File picture(String name, Bitmap.CompressFormat format, float[]... faces) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(SKY);
        for (float[] f : faces) {
            drawFace(c, f[0], f[1], f[2], f.length > 3);
        }
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(format, 92, out);
        }
        return file;
    }

    private SZFaceDetect initialized() throws IOException {
        SZFaceDetect sdk = new SZFaceDetect();
        assertEquals(0, sdk.FaceInit(tmp.newFolder("model").getPath()));
        return sdk;
    }

    @Test
    public void findsTheFaceInAPhotoAndMatchesItElsewhereButNotAnotherFace() throws IOException {
        SZFaceDetect sdk = initialized();
        List<FaceAttrInfo> found = sdk.FaceDetect(picture("a.jpg", Bitmap.CompressFormat.JPEG, new float[]{200, 100, 160}).getPath());
        assertEquals(1, found.size());
        FaceAttrInfo face = found.get(0);
        // the oval spans 200..360 x 100..308
        assertEquals(200, face.rect[0], 8);
        assertEquals(100, face.rect[1], 8);
        assertEquals(360, face.rect[2], 8);
        assertEquals(308, face.rect[3], 8);
        assertEquals(512, face.feat.length);

        FaceAttrInfo same = sdk.FaceDetect(picture("b.png", Bitmap.CompressFormat.PNG, new float[]{40, 200, 120}).getPath()).get(0);
        FaceAttrInfo other = sdk.FaceDetect(picture("c.jpg", Bitmap.CompressFormat.JPEG, new float[]{300, 60, 200, 1}).getPath()).get(0);
        float sameScore = sdk.FaceFeatClassify(face.feat, same.feat, 512);
        float otherScore = sdk.FaceFeatClassify(face.feat, other.feat, 512);
        assertTrue("same " + sameScore, sameScore > 0.65f);
        assertTrue("other " + otherScore, otherScore < 0.65f);
        sdk.FaceDestroy();
    }

    @Test
    public void noFaceEmptyTwoFacesLargestFirstUnreadableOrUninitializedNull() throws IOException {
        SZFaceDetect sdk = initialized();
        assertEquals(0, sdk.FaceDetect(picture("sky.jpg", Bitmap.CompressFormat.JPEG).getPath()).size());

        List<FaceAttrInfo> two = sdk.FaceDetect(picture("two.jpg", Bitmap.CompressFormat.JPEG,
                new float[]{40, 40, 100}, new float[]{300, 80, 180}).getPath());
        assertEquals(2, two.size());
        assertTrue(two.get(0).rect[0] > 250 && two.get(1).rect[0] < 100);

        File text = tmp.newFile("notes.jpg");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        assertNull(sdk.FaceDetect(text.getPath()));

        sdk.FaceDestroy();
        assertNull(sdk.FaceDetect(picture("later.jpg", Bitmap.CompressFormat.JPEG, new float[]{200, 100, 160}).getPath()));
        assertEquals(-1, sdk.FaceInit(new File(tmp.getRoot(), "missing").getPath()));
    }
}
