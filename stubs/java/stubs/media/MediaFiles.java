// Part of the media store stand-in: adds rows for real files, as the system scanner would. See the class comment.
package stubs.media;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Fills the media store stand-in ({@link MediaStoreProvider}) the way the system scanner would: a
 * row per real file, with its size, its picture size read from the file, its folder as the bucket
 * (bucket_id = hash of the lower-case folder path, as the real store computes it) and the given
 * date taken. Also writes small solid pictures for tests and the start to fill folders with.
 */
public final class MediaFiles {
    private MediaFiles() {
    }

    /** Writes a w x h JPEG of one colour to file (folders made as needed). */
    public static File writeJpeg(File file, int w, int h, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }

    /** Adds an image row for file, taken at dateTaken (ms); returns its content URI. */
    public static Uri addImage(Context context, File file, long dateTaken) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        ContentValues values = rowFor(file, dateTaken, "image/jpeg");
        values.put(MediaStore.Images.Media.WIDTH, options.outWidth);
        values.put(MediaStore.Images.Media.HEIGHT, options.outHeight);
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static ContentValues rowFor(File file, long dateTaken, String mimeType) {
        File folder = file.getParentFile();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                String.valueOf(folder.getAbsolutePath().toLowerCase(Locale.getDefault()).hashCode()));
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
        return values;
    }
}
