package com.qihoo.gallery.video.player;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.qihoo.gallery.R;

/**
 * Shows a volume level in one toast holding a VolumnView. The toast is built on the first call and
 * only updated and shown again after that.
 */
public class VolumeToastHelper {
    private Context context;
    private VolumnView volumeView;
    private Toast toast;

    public VolumeToastHelper(Context context) {
        this.context = context;
    }

    public void showVolume(float percentage) {
        // Built only once; later calls reuse the same toast and view instead of inflating a new
        // layout each time.
        if (toast == null) {
            toast = new Toast(context);
            View view = LayoutInflater.from(context).inflate(R.layout.vv, null);
            volumeView = (VolumnView) view.findViewById(R.id.volumnView);
            toast.setView(view);
            // Anchored at the bottom with a 100 px y offset.
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // The percentage is passed straight to the view; this class does no range check.
        volumeView.setProgress(percentage);
        toast.show();
    }

}
