package com.zalrevio.media_browser.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Paths and copies for saving browser images.
 */
public class FileHelper {

    /**
     * "file:///sdcard/a.jpg" gives "/sdcard/a.jpg"; anything else is returned as is.
     */
    public static String realPath(String path) {
        return FileManager.getAbsolutePath(path);
    }

    /**
     * The folder saved images go to, created if missing: dir when given, else "mysoft" on external
     * storage, where the video page saves too.
     */
    public static String imageCacheDir(Context context, String dir) {
        // A null or empty dir falls back to the default folder.
        File folder = TextUtils.isEmpty(dir) ? new File(Environment.getExternalStorageDirectory(), "mysoft") : new File(dir);
        // The result of mkdirs is ignored. It also returns false when the folder already exists.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * Copies src to dst; on failure dst is removed, so the caller sees no file.
     */
    public static void copy(File src, File dst) {
        // Both streams are closed even when the copy fails midway.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Timber.e(e, "copy %s to %s", src, dst);
            // Removes the partial copy so no truncated file is left.
            dst.delete();
        }
    }
}
