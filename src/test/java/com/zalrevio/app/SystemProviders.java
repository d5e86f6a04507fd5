package com.zalrevio.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The phone's own providers that Robolectric lacks: calendar, call log and media store. Each is a
 * plain SQLite store whose table is the URI's last word (events, calls, media...), whose columns
 * come with the first rows; a missing table or column matches no row. A media store item's file is
 * its _data, in the shared storage's pictures when the inserter gives none.
 */
public class SystemProviders extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        for (String authority : new String[]{"com.android.calendar", "call_log", "media"}) {
            Robolectric.setupContentProvider(SystemProviders.class, authority);
        }
    }

    @Override
    public boolean onCreate() {
        // An in-memory database: rows live only as long as this provider, and each authority
        // registered by install() gets its own instance.
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** Whether the URI names one row: its _id ends it. */
    private static boolean namesRow(Uri uri) {
        // A last segment of digits alone is read as the row's _id, as in .../media/12; any other
        // last segment names a table.
        return uri.getLastPathSegment().matches("\\d+");
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // .../calls gives "calls"; .../media/12 gives "media".
        return segments.get(segments.size() - (namesRow(uri) ? 2 : 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (namesRow(uri)) {
            // The id's condition goes last, so its "?" matches the id appended last to the
            // arguments.
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()});
        }
        try {
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        } catch (SQLiteException e) {
            // A table not yet made by an insert, or a column never inserted, raises
            // SQLiteException; an empty cursor with the asked columns stands for "no rows".
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if ("media".equals(uri.getAuthority()) && !values.containsKey(MediaStore.MediaColumns.DATA)) {
            // a new item of the media store gets its file in the shared storage's pictures
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            // Copied so the _data added here stays out of the caller's values.
            values = new ContentValues(values);
            values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    name == null ? System.currentTimeMillis() + ".jpg" : name).getPath());
        }
        // Tables come into being on their first insert, each with its own _id.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        for (String column : values.keySet()) {
            try {
                // Each value's key becomes a column on first sight; adding one that exists fails
                // and is ignored.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
            } catch (SQLiteException alreadyThere) {
                // the column exists
            }
        }
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // insert() gives -1 on failure, answered by a null URI.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try {
            return db.delete(table(uri), selection, args);
        } catch (SQLiteException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /** A media store row's file (_data), made on its first write; a URI without a row's id has none. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Without a row's id the query spans the whole table, so a table URI must be refused
            // here rather than opening its first row's file.
            if (!namesRow(uri) || !row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(row.getString(0));
            // The pictures folder may not exist yet; the file itself is made by opening it in a
            // writing mode.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
