/*
 * Plays one video in a PlayerVideoView and keeps its control bars, seek bar and time text in step.
 * The touch, prepare and completion callbacks are helper objects built with this activity.
 * Auto-hiding the controls is a single Runnable posted on uiHandler with a 5000 ms delay, which is
 * removed before it is posted again or while the seek bar is dragged. Brightness and volume move
 * in proportion to the drag distance over the screen height, and seeking moves in proportion to it
 * over the screen width.
 */
package com.qihoo.gallery.video.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.base.BaseAppCompatActivity;
import com.qihoo.utils.DensityUtils;

import java.util.Locale;
import java.util.Timer;

/**
 * Full-screen player of one local video (extras key_video_path, key_video_title). A tap shows or
 * hides the top and bottom bars, which hide themselves 5 s after the video starts; vertical drags
 * change the brightness (left half) or the volume (right half), horizontal drags seek.
 */
public class VideoPlayActivity extends BaseAppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    View topLayout;
    View bottomLayout;
    ImageView playButton;
    TextView playTimeText;
    TextView totalTimeText;
    SeekBar seekBar;
    PlayerVideoView videoView;
    Timer hideTimer;
    /**
     * Playback position in milliseconds, as getCurrentPosition reports it when the activity
     * pauses.
     */
    int savedPosition;
    /**
     * onDestroy clears every message and callback queued on this handler.
     */
    final Handler uiHandler = new ProgressHandler(this);
    final Runnable hideControlsTask = new ControlsHideTask(this);

    float touchDownX;
    float touchDownY;
    int lastTouchX;
    int lastTouchY;
    int thresholdPx;
    /**
     * Screen size in pixels, read once in onCreate; it is the span of a full-range drag for
     * brightness and volume (height) and for seeking (width).
     */
    int screenWidthPx;
    int screenHeightPx;
    boolean autoHideEnabled = true;

    private AudioManager audioManager;
    /**
     * Stream volume kept as a float, so small drag steps add up even though the stream only takes
     * whole steps and gets the rounded value.
     */
    private float volume;
    private VolumeToastHelper volumeToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_play);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidthPx = dm.widthPixels;
        screenHeightPx = dm.heightPixels;
        thresholdPx = DensityUtils.dipToPixels(this, 10);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // volume is read only here, so changes made to the stream outside changeVolume are not
        // reflected in it.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeToast = new VolumeToastHelper(this);

        topLayout = findViewById(R.id.video_top_layout);
        bottomLayout = findViewById(R.id.video_bottom_layout);
        playButton = (ImageView) findViewById(R.id.video_play_button);
        playTimeText = (TextView) findViewById(R.id.video_play_time);
        totalTimeText = (TextView) findViewById(R.id.video_total_time);
        seekBar = (SeekBar) findViewById(R.id.video_seek_bar);
        videoView = (PlayerVideoView) findViewById(R.id.video_view);
        ((TextView) findViewById(R.id.video_title)).setText(getIntent().getStringExtra("key_video_title"));

        findViewById(R.id.video_back).setOnClickListener(this);
        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        videoView.setOnTouchListener(new TouchController(this));
        videoView.setOnPreparedListener(new PreparedListener(this));
        videoView.setOnCompletionListener(new CompletionListener(this));
        videoView.setVideoPath(getIntent().getStringExtra("key_video_path"));
        playButton.setImageResource(android.R.drawable.ic_media_pause);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is read before pausing, so it is the point the user actually reached.
        savedPosition = videoView.getCurrentPosition();
        videoView.pause();
        playButton.setImageResource(R.mipmap.video_btn_play);
    }

    @Override
    protected void onDestroy() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        // A null token removes every pending message and Runnable, so hideControlsTask cannot run
        // on a destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
        videoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.video_back) {
            finish();
        } else if (v.getId() == R.id.video_play_button) {
            // The icon shows the action a tap will take: play while paused, pause while playing.
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(R.mipmap.video_btn_play);
            } else {
                videoView.start();
                playButton.setImageResource(android.R.drawable.ic_media_pause);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags seek; setProgress calls from code, such as the one in seekBy, arrive
        // with fromUser false and do not seek a second time.
        if (fromUser) {
            videoView.seekTo(progress);
            playTimeText.setText(formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // While the thumb is held, the pending auto-hide is cancelled, so the bars cannot slide
        // away mid-drag.
        uiHandler.removeCallbacks(hideControlsTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Releasing the thumb restarts a full 5 s countdown.
        uiHandler.postDelayed(hideControlsTask, 5000);
    }

    /** Milliseconds as "mm:ss". */
    String formatTime(int millis) {
        // Example: 125500 ms gives 125 s, which prints as "02:05". Minutes are not capped at 59,
        // so 3723000 ms prints as "62:03".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    void hideControls() {
        // A queued hide is dropped so it cannot start the animations again once they are running.
        uiHandler.removeCallbacks(hideControlsTask);
        if (topLayout.getVisibility() == View.VISIBLE) {
            // Each bar slides out by its own height, the top one upward (-1) and the bottom one
            // downward (+1), over 250 ms. This method only starts the slide; it does not change
            // the bars' visibility itself.
            Animation topOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
            topOut.setDuration(250);
            topOut.setAnimationListener(new TopBarHideListener(this));
            topLayout.startAnimation(topOut);
        }
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            Animation bottomOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            bottomOut.setDuration(250);
            bottomOut.setAnimationListener(new BottomBarHideListener(this));
            bottomLayout.startAnimation(bottomOut);
        }
    }

    void toggleControls() {
        // Only the top bar's visibility decides the direction of the toggle.
        if (topLayout.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            // The old callback is removed first, so only one hide is ever queued.
            uiHandler.removeCallbacks(hideControlsTask);
            uiHandler.postDelayed(hideControlsTask, 5000);
        }
    }

    void increaseBrightness(float distance) {
        // A drag over the full screen height changes brightness by 1.0, the whole range.
        changeBrightness(distance / screenHeightPx);
    }

    void decreaseBrightness(float distance) {
        changeBrightness(-distance / screenHeightPx);
    }

    private void changeBrightness(float change) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A negative screenBrightness means the window follows the system setting, so a drag then
        // starts from 0.5. Example: 0.5 plus a quarter-height drag gives 0.75. The result is
        // clamped to between 0.01 and 1.
        float brightness = lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness;
        lp.screenBrightness = Math.max(0.01f, Math.min(1f, brightness + change));
        getWindow().setAttributes(lp);
    }

    void increaseVolume(float distance) {
        changeVolume(distance / screenHeightPx);
    }

    void decreaseVolume(float distance) {
        changeVolume(-distance / screenHeightPx);
    }

    private void changeVolume(float change) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: with a maximum of 15 and a volume of 7, a half-height drag adds 7.5, giving
        // 14.5. The stream gets Math.round(14.5) = 15, and the toast gets 14.5 / 15, about 0.97. A
        // flags value of 0 shows no system volume UI.
        volume = Math.max(0f, Math.min(max, volume + change * max));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume), 0);
        // With a maximum of 0 the toast shows 0 rather than dividing by zero.
        volumeToast.showVolume(max == 0 ? 0f : volume / max);
    }

    void seekForward(float distance) {
        seekBy(distance);
    }

    void seekBackward(float distance) {
        seekBy(-distance);
    }

    /** A drag across the whole screen width moves through the whole video. */
    private void seekBy(float distance) {
        int duration = videoView.getDuration();
        // VideoView reports a duration of zero or less until the video is prepared; seeking is
        // skipped then.
        if (duration <= 0) {
            return;
        }
        // Example: with a screen width of 1080 and a duration of 60000 ms, a 540 px drag moves
        // 30000 ms. The result is clamped to between 0 and the duration.
        int position = videoView.getCurrentPosition() + (int) (distance / screenWidthPx * duration);
        position = Math.max(0, Math.min(duration, position));
        videoView.seekTo(position);
        // Here setProgress reaches onProgressChanged with fromUser false, so it does not seek
        // again.
        seekBar.setProgress(position);
        playTimeText.setText(formatTime(position));
    }

    /** Animation listener that does nothing; the bar listeners override what they need. */
    class EmptyAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
