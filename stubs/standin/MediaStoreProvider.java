package standin;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's MediaStore (authority "media"): the image and video rows come from the
 * files found on external storage, rescanned on each call; delete removes the files, insert makes
 * them, and a delete request hands the Uris on in an activity intent for the system to confirm.
 */
public class MediaStoreProvider extends ContentProvider {
    public static final String DELETE_REQUEST = "create_delete_request";
    private static final String TABLE = "files";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " media_type INTEGER, mime_type TEXT, _display_name TEXT, title TEXT, _size INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, orientation INTEGER DEFAULT 0,"
                + " is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /**
     * Media type 1 for content://media/VOLUME/images/..., 3 for .../video/..., 0 (any) for .../file.
     */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.size() > 1 ? segments.get(1) : "";
        return "images".equals(kind) ? 1 : "video".equals(kind) ? 3 : 0;
    }

    private static boolean hasId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last);
    }

    private String where(Uri uri, String selection) {
        String where = mediaType(uri) == 0 ? "media_type IN (1,3)" : "media_type=" + mediaType(uri);
        if (hasId(uri)) {
            where += " AND _id=?";
        }
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    /**
     * The arguments of where(): the Uri's id first, then the caller's.
     */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) {
            return selectionArgs;
        }
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    private synchronized void scan() {
        Cursor rows = db.query(TABLE, new String[]{"_id", "_data"}, null, null, null, null, null);
        while (rows.moveToNext()) {
            if (!new File(rows.getString(1)).exists()) {
                db.delete(TABLE, "_id=?", new String[]{rows.getString(0)});
            }
        }
        rows.close();
        walk(Environment.getExternalStorageDirectory(), true);
    }

    /**
     * Hidden folders and the apps' own folders (Android/, this app's external cache and files) are
     * left out, as on a device.
     */
    private void walk(File dir, boolean root) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (file.getName().startsWith(".") || root && file.getName().equals("Android")
                    || file.equals(getContext().getExternalCacheDir()) || file.equals(getContext().getExternalFilesDir(null))) {
                continue;
            }
            if (file.isDirectory()) {
                walk(file, false);
            } else if (mimeType(file) != null) {
                db.insertWithOnConflict(TABLE, null, describe(file), SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String mime = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".3gp") ? "video/3gpp"
                : name.endsWith(".webp") ? "image/webp" : URLConnection.guessContentTypeFromName(name);
        return mime != null && (mime.startsWith("image/") || mime.startsWith("video/")) ? mime : null;
    }

    private static ContentValues describe(File file) {
        String mime = mimeType(file);
        File dir = file.getParentFile();
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("media_type", mime.startsWith("image/") ? 1 : 3);
        row.put("mime_type", mime);
        row.put("_display_name", file.getName());
        row.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        row.put("_size", file.length());
        row.put("bucket_id", dir.getPath().toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", dir.getName());
        row.put("relative_path", (dir.getPath() + "/").replace(root, ""));
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("datetaken", file.lastModified());
        if (mime.startsWith("image/")) {
            try {
                row.put("orientation", new ExifInterface(file.getPath()).getRotationDegrees());
            } catch (IOException e) {
                row.put("orientation", 0);
            }
        }
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        Cursor cursor = db.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null,
                TextUtils.isEmpty(sortOrder) ? null : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (!hasId(uri)) {
            return mediaType(uri) == 3 ? "vnd.android.cursor.dir/video" : "vnd.android.cursor.dir/image";
        }
        scan();
        return DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM " + TABLE + " WHERE " + where(uri, null), args(uri, null));
    }

    /**
     * A new row names its file by _data, or by relative_path and _display_name under external
     * storage (Pictures/ or Movies/ by default); the file is made empty when missing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = row.getAsString("_data");
        if (path == null) {
            String relative = row.containsKey("relative_path") ? row.getAsString("relative_path")
                    : mediaType(uri) == 3 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
            path = new File(new File(Environment.getExternalStorageDirectory(), relative),
                    row.getAsString("_display_name")).getPath();
        }
        File file = new File(path);
        try {
            if (mimeType(file) == null || !file.getParentFile().mkdirs() && !file.getParentFile().isDirectory()) {
                return null;
            }
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        scan();
        row.remove("relative_path");
        row.put("_data", file.getPath());
        db.update(TABLE, row, "_data=?", new String[]{file.getPath()});
        long id = DatabaseUtils.longForQuery(db, "SELECT _id FROM " + TABLE + " WHERE _data=?", new String[]{file.getPath()});
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        scan();
        int count = db.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Deletes the files of the matching rows, then the rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        scan();
        Cursor rows = db.query(TABLE, new String[]{"_data"}, where(uri, selection), args(uri, selectionArgs), null, null, null);
        while (rows.moveToNext()) {
            new File(rows.getString(0)).delete();
        }
        rows.close();
        int count = db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        scan();
        Cursor rows = db.query(TABLE, new String[]{"_data"}, where(uri, null), args(uri, null), null, null, null);
        String path = rows.moveToFirst() ? rows.getString(0) : null;
        rows.close();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * MediaStore.createDeleteRequest: the pending intent of the system's confirmation screen, whose
     * intent carries the request (the Uris as ClipData "clip_data"); the system deletes them when
     * the user agrees.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DELETE_REQUEST.equals(method)) {
            return null;
        }
        Intent request = new Intent(method).putExtras(extras);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, request,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }
}
