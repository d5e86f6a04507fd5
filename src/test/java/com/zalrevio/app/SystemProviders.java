package com.zalrevio.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The phone's own providers that Robolectric lacks: calendar, call log and media store. Each is a
 * plain SQLite store whose table is the URI's last word (events, calls, media...), whose columns
 * come with the first rows; a missing table or column matches no row.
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
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String last = segments.get(segments.size() - 1);
        return last.matches("\\d+") ? segments.get(segments.size() - 2) : last;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        try {
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        } catch (SQLiteException e) {
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        for (String column : values.keySet()) {
            try {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
            } catch (SQLiteException alreadyThere) {
                // the column exists
            }
        }
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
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

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
