// Stand-in for the system media store. See the class comment.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the system media store (authority "media"), which does not exist under Robolectric.
 * It keeps image and video rows in one "files" table (told apart by media_type, as the real store
 * does) plus image and video thumbnail tables, in an in-memory SQLite database, and answers the
 * content URIs and columns the gallery and the cloud SDK query: images/media, video/media,
 * images/thumbnails, video/thumbnails and files, external or internal, with "/#" for one row.
 * Queries, inserts, updates and deletes run as SQL on those tables; every change notifies the
 * URI's observers. Rows are added by tests and the start through {@link MediaFiles}.
 * Register it in Robolectric: {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int IMAGES = 1, IMAGE_ID = 2, VIDEO = 3, VIDEO_ID = 4, IMAGE_THUMBS = 5,
            IMAGE_THUMB_ID = 6, VIDEO_THUMBS = 7, VIDEO_THUMB_ID = 8, FILES = 9, FILE_ID = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String volume : new String[]{"external", "internal"}) {
            MATCHER.addURI("media", volume + "/images/media", IMAGES);
            MATCHER.addURI("media", volume + "/images/media/#", IMAGE_ID);
            MATCHER.addURI("media", volume + "/video/media", VIDEO);
            MATCHER.addURI("media", volume + "/video/media/#", VIDEO_ID);
            MATCHER.addURI("media", volume + "/images/thumbnails", IMAGE_THUMBS);
            MATCHER.addURI("media", volume + "/images/thumbnails/#", IMAGE_THUMB_ID);
            MATCHER.addURI("media", volume + "/video/thumbnails", VIDEO_THUMBS);
            MATCHER.addURI("media", volume + "/video/thumbnails/#", VIDEO_THUMB_ID);
            MATCHER.addURI("media", volume + "/file", FILES);
            MATCHER.addURI("media", volume + "/file/#", FILE_ID);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
                + " _display_name TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, mime_type TEXT,"
                + " description TEXT, latitude REAL, longitude REAL, datetaken INTEGER, orientation INTEGER,"
                + " bucket_id TEXT, bucket_display_name TEXT, width INTEGER, height INTEGER, duration INTEGER,"
                + " media_type INTEGER)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER,"
                + " kind INTEGER, width INTEGER, height INTEGER)");
        db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    /** Table of a matched URI. */
    private static String table(int match) {
        switch (match) {
            case IMAGE_THUMBS: case IMAGE_THUMB_ID: return "thumbnails";
            case VIDEO_THUMBS: case VIDEO_THUMB_ID: return "videothumbnails";
            case -1: throw new IllegalArgumentException("unknown media uri");
            default: return "files";
        }
    }

    /**
     * The where clause: media type and, for "/#" URIs, the row id, then the caller's selection in
     * parentheses, as the real provider does. The values go into args, ahead of the caller's.
     */
    private static String where(int match, Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder();
        if (match == IMAGES || match == IMAGE_ID) {
            where.append("media_type = ?");
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        } else if (match == VIDEO || match == VIDEO_ID) {
            where.append("media_type = ?");
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }
        if (match == IMAGE_ID || match == VIDEO_ID || match == IMAGE_THUMB_ID || match == VIDEO_THUMB_ID
                || match == FILE_ID) {
            where.append(where.length() > 0 ? " AND " : "").append("_id = ?");
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (selection != null && selection.length() > 0) {
            where.append(where.length() > 0 ? " AND " : "").append('(').append(selection).append(')');
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return where.length() == 0 ? null : where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        StringBuilder sql = new StringBuilder("SELECT ");
        if (projection == null || projection.length == 0) {
            sql.append('*');
        } else {
            for (int i = 0; i < projection.length; i++) sql.append(i == 0 ? "" : ", ").append(projection[i]);
        }
        sql.append(" FROM ").append(table(match));
        List<String> args = new ArrayList<String>();
        String where = where(match, uri, selection, selectionArgs, args);
        if (where != null) sql.append(" WHERE ").append(where);
        if (sortOrder != null && sortOrder.length() > 0) sql.append(" ORDER BY ").append(sortOrder);
        Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        return match == VIDEO || match == VIDEO_ID ? "video/*" : "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues row = new ContentValues(values);
        if (match == IMAGES) {
            row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        } else if (match == VIDEO) {
            row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        } else if (match != IMAGE_THUMBS && match != VIDEO_THUMBS && match != FILES) {
            throw new IllegalArgumentException("cannot insert into " + uri);
        }
        long id = db.insert(table(match), null, row);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        List<String> args = new ArrayList<String>();
        int count = db.delete(table(match), where(match, uri, selection, selectionArgs, args), args.toArray(new String[0]));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        List<String> args = new ArrayList<String>();
        int count = db.update(table(match), values, where(match, uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
