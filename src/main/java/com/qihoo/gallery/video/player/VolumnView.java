package com.qihoo.gallery.video.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Volume bar shown in the volume toast: a grey track filled from the left to the given share
 * (0 to 1) of the maximum volume.
 */
public class VolumnView extends View {

    private final Paint trackPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private float progress;

    public VolumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.GRAY);
        fillPaint.setColor(Color.WHITE);
    }

    public void setProgress(float progress) {
        // Clamped to 0..1 so the fill never runs past the track.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, trackPaint);
        // The fill ends at width times the share: 200 px wide at 0.4 fills to x = 80.
        canvas.drawRect(0, 0, width * progress, height, fillPaint);
    }
}
