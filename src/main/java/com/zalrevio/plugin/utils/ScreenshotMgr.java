/*
 * Detects screenshots by watching the external images collection. A ContentObserver on the main
 * thread calls checkLatest on each change; checkLatest reads only the newest row and reports its
 * path through the callback when it looks like a recent screenshot.
 */
package com.zalrevio.plugin.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

import timber.log.Timber;

/**
 * Watches MediaStore for new images and reports those that are screenshots (a path or name with
 * "screenshot" in it, added in the last few seconds).
 */
public class ScreenshotMgr {
    private static final long MAX_AGE_SECONDS = 10;

    private final Context context;
    private final ContentObserver observer;
    /**
     * unregister removes the observer only while this is set.
     */
    private Callback callback;
    /**
     * The last path reported, so repeated change notifications while the same image is newest give
     * one report.
     */
    private String lastPath;

    public ScreenshotMgr(Context context) {
        this.context = context.getApplicationContext();
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkLatest();
            }
        };
    }

    public void register(Callback callback) {
        // Drops an earlier registration first so the observer is not registered twice.
        unregister();
        this.callback = callback;
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void unregister() {
        if (callback != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            callback = null;
        }
    }

    private void checkLatest() {
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            // DATE_ADDED is in seconds, so the clock is divided by 1000; e.g. an image added at
            // 500 s, read when the clock shows 508,000 ms, has age 8, within the 10-second limit.
            long age = System.currentTimeMillis() / 1000 - cursor.getLong(1);
            if (path != null && !path.equals(lastPath) && age <= MAX_AGE_SECONDS
                    && path.toLowerCase(Locale.ROOT).contains("screenshot") && callback != null) {
                lastPath = path;
                callback.onScreenshot(path);
            }
        } catch (Exception e) {
            Timber.e(e, "读取截屏失败");
        }
    }

    public interface Callback {
        void onScreenshot(String filePath);
    }
}
