package com.zalrevio.media_browser.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Makes a saved file show in the system album.
 */
public class MediaHelper {

    /**
     * Hands the file to the media scanner; a null context or a missing file is skipped.
     */
    public static void syncToAlbum(Context context, File file) {
        if (context == null || file == null || !file.isFile()) {
            return;
        }
        // Passes the application context so the scan does not keep an activity alive. No mime type
        // and no callback are given.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }
}
