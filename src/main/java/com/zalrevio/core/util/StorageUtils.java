/*
 * Picks folders for images. getImagesDir needs mounted external storage with at least 10 MB
 * usable, else it throws. getAvailableImagesDir falls back to the app cache on either failure.
 * getWwwDir only forwards to FileManager.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.os.Environment;

import com.zalrevio.core.exception.NoSdcardException;
import com.zalrevio.core.exception.SdcardNoSpaceException;
import com.zalrevio.core.utils.FileManager;

import java.io.File;

public final class StorageUtils {

    /** Below this many free bytes the card counts as full. */
    private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

    private StorageUtils() {
    }

    public static String getWwwDir(Context context) {
        return FileManager.getWwwDir(context);
    }

    /**
     * <external storage>/mysoft/<package>/images, created if missing.
     */
    public static String getImagesDir(Context context) throws NoSdcardException, SdcardNoSpaceException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new NoSdcardException(context);
        }
        File root = Environment.getExternalStorageDirectory();
        long free = root.getUsableSpace();
        // The space check comes before mkdirs, so a full card is never given an empty images
        // folder.
        if (free < MIN_FREE_SPACE) {
            throw new SdcardNoSpaceException(free);
        }
        File dir = new File(root, "mysoft" + File.separator + context.getPackageName() + File.separator + "images");
        // The mkdirs result is ignored because it is also false when the folder already exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The images dir, or <cacheDir>/images when the card is missing or full.
     */
    public static String getAvailableImagesDir(Context context) {
        try {
            return getImagesDir(context);
        } catch (NoSdcardException | SdcardNoSpaceException e) {
            // Cache files belong to the app, and the system may clear them when space runs low.
            File dir = new File(context.getCacheDir(), "images");
            dir.mkdirs();
            return dir.getAbsolutePath();
        }
    }
}
