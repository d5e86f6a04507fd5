package com.zalrevio.core.utils;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens existing SQLite files by path, one shared connection per path: each open counts, each
 * close uncounts, and the last close closes the database.
 */
public final class DBOpenHelper {

    private static final DBOpenHelper INSTANCE = new DBOpenHelper();

    private final Map<String, SQLiteDatabase> databases = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();

    public static DBOpenHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The database file must exist; it is opened writable.
     */
    public synchronized SQLiteDatabase open(String path) {
        SQLiteDatabase db = databases.get(path);
        // A closed handle is reopened and its count starts again from zero.
        if (db == null || !db.isOpen()) {
            // No CREATE flag is passed, so a missing file throws instead of creating an empty
            // database.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            databases.put(path, db);
            counts.put(path, 0);
        }
        counts.put(path, counts.get(path) + 1);
        return db;
    }

    public synchronized void close(String path) {
        Integer count = counts.get(path);
        // Closing a path that was never opened, or one already fully closed, is ignored.
        if (count == null) {
            return;
        }
        if (count > 1) {
            counts.put(path, count - 1);
        } else {
            counts.remove(path);
            // The database closes only when its count drops to zero, so other holders keep a
            // working handle until then.
            databases.remove(path).close();
        }
    }
}
