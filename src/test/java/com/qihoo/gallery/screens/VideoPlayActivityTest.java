/*
 * A Robolectric test of the video player screen, started with the path and title extras.
 * Robolectric's video view shadow replaces real playback, so the test calls the prepared and
 * completion listeners itself. It checks that the play button toggles playback, that the top bar
 * hides after a timeout and returns on a tap, and that completion resets the time label.
 */
package com.qihoo.gallery.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.video.player.VideoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import android.media.MediaPlayer;

import java.io.File;

import stubs.media.MediaFiles;

/** A video plays, pauses and plays on; its bars hide by themselves and come back on a tap. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    @Test
    public void playsPausesAndHidesItsBars() throws Exception {
        // Only the file's path matters here: the shadow does not play the file, and the test
        // checks that this path reached the view.
        File video = MediaFiles.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/v.mp4"), 8, 8, Color.GRAY);
        // As GalleryUtils.openVideoPlayer starts it.
        Intent intent = new Intent().putExtra("key_video_path", video.getPath()).putExtra("key_video_title", "v.mp4");
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
        // Robolectric's video view stands in for the player: the test reports it prepared.
        ShadowVideoView player = Shadow.extract(videoView);
        assertEquals(video.getPath(), player.getVideoPath());
        // Playback counts as started once the prepared listener has run.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(videoView.isPlaying());

        // Each click of the play button switches between paused and playing.
        activity.findViewById(R.id.video_play_button).performClick();
        assertFalse(videoView.isPlaying());
        activity.findViewById(R.id.video_play_button).performClick();
        assertTrue(videoView.isPlaying());

        // The bars hide by themselves five seconds after the start; a tap shows them again.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.video_top_layout).getVisibility());
        // Both events share one down time, and the up comes 50 ms later at the same spot, which
        // makes a tap.
        long now = android.os.SystemClock.uptimeMillis();
        videoView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        videoView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_top_layout).getVisibility());

        // After completion the elapsed time label goes back to zero.
        player.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.video_play_time)).getText().toString());
    }
}
