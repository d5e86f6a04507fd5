package com.zalrevio.app;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The phone's media scanner: each scanned file becomes a row of the media store's files (with
 * SystemProviders installed) and the caller hears back, as on a phone. Robolectric's own shadow
 * keeps the paths and never calls back.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    /**
     * There is one callback per path, in order, on the caller's thread before scanFile returns, so
     * a caller can read what the callback set right after the call.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            File file = new File(paths[i]);
            // With no MIME type given, it comes from the lower-cased extension; an unknown
            // extension leaves MIME_TYPE null.
            String mimeType = mimeTypes != null && mimeTypes[i] != null ? mimeTypes[i]
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // The store keeps seconds, e.g. 5250 ms becomes 5.
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            Uri uri = null; // as on a phone when the file cannot be indexed
            try {
                uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            } catch (RuntimeException noMediaStore) {
                // without SystemProviders, Robolectric's resolver refuses _data
            }
            if (callback != null) {
                // uri is null when the insert failed, and the listener hears that null.
                callback.onScanCompleted(file.getAbsolutePath(), uri);
            }
        }
    }
}
