// Stand-in for the system media scanner. See the class comment.
package stubs.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for the system media scanner: on ACTION_MEDIA_SCANNER_SCAN_FILE for a file:// picture
 * that exists and has no row yet, it adds the picture to the media store stand-in, taken now.
 * Tests and the start register it with {@link #register(Context)}.
 */
public class MediaScanner extends BroadcastReceiver {

    public static MediaScanner register(Context context) {
        MediaScanner scanner = new MediaScanner();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.registerReceiver(scanner, filter);
        return scanner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null || intent.getData().getPath() == null) return;
        File file = new File(intent.getData().getPath());
        if (!file.isFile()) return;
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?",
                new String[]{file.getAbsolutePath()}, null);
        try {
            if (cursor != null && cursor.getCount() > 0) return;
        } finally {
            if (cursor != null) cursor.close();
        }
        MediaFiles.addImage(context, file, System.currentTimeMillis());
    }
}
