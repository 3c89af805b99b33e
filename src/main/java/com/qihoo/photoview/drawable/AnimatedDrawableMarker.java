package com.qihoo.photoview.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The frames of an animated image file (GIF), played in a loop once the drawable is shown. Where
 * the platform can't play the file as a movie, its first frame is shown still.
 */
public class AnimatedDrawableMarker extends AnimationDrawable {

    private static final int FRAME_MS = 100;

    private final List<Bitmap> frames = new ArrayList<Bitmap>();

    public AnimatedDrawableMarker(File file) throws IOException {
        Movie movie = Movie.decodeFile(file.getPath());
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            Bitmap still = BitmapFactory.decodeFile(file.getPath());
            if (still == null) {
                throw new IOException("not an image: " + file);
            }
            frames.add(still);
            addFrame(new BitmapDrawable(Resources.getSystem(), still), FRAME_MS);
            return;
        }
        // A zero duration still gives one frame, drawn at time 0.
        int duration = Math.max(movie.duration(), 1);
        // One frame is taken every FRAME_MS. A 1,050 ms movie gives 11 frames (0, 100, …, 1,000
        // ms), and each is shown for FRAME_MS, so playback length is rounded up to whole frames.
        for (int t = 0; t < duration; t += FRAME_MS) {
            Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            movie.setTime(t);
            movie.draw(new Canvas(frame), 0, 0);
            frames.add(frame);
            addFrame(new BitmapDrawable(Resources.getSystem(), frame), FRAME_MS);
        }
        setOneShot(false);
        start();
    }

    /** Stops the animation and frees the frames. */
    public void release() {
        stop();
        // The bitmaps are recycled, so the drawable must not be drawn or started again after this.
        for (Bitmap frame : frames) {
            frame.recycle();
        }
        frames.clear();
    }
}
