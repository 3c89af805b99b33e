package com.qihoo.gallery.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.qihoo.gallery.data.bucket.BackupDataManager;

/**
 * All screens share one static handler, which defers the background cloud sync until the app has
 * been out of the foreground for a second.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
    public static Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first activity created builds the handler; its callback holds that activity
        // weakly, so the activity can be freed once it is destroyed.
        if (handler == null) {
            handler = new Handler(new ActivityHandlerCallback(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (handler != null) {
            // Coming back within the one-second window cancels the pending background sync.
            handler.removeMessages(1);
        }

        BackupDataManager.getInstance().syncCloud(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (handler != null) {
            // Message 1 fires after 1000 ms unless another activity resumes first, which is how
            // switching between screens avoids triggering it.
            handler.sendEmptyMessageDelayed(1, 1000L);
        }
    }
}
