package com.zalrevio.library_photo.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaScannerConnection;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtils {

    /**
     * The EXIF DateTime form, so images and videos report their dates alike.
     */
    private static final String DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /**
     * A JS path ("file:///sdcard/a.jpg" or a plain path) as a file path; null stays null.
     */
    public static String parsePath(String path) {
        return FileManager.getAbsolutePath(path);
    }

    public static boolean isEmpty(String str) {
        return StrUtils.isEmpty(str);
    }

    public static Intent generateSystemIntent(Context context, String action) {
        return SystemHelper.generateSystemIntent(context, action);
    }

    /**
     * Has the media scanner index the file where it is, so the album shows it.
     */
    public static void syncToAlbum(Context context, File file) {
        // A null MIME type lets the scanner go by the extension. With no callback, this returns
        // before the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static String transformThrowable(Throwable e) {
        return StrUtils.transformThrowable(e);
    }

    /**
     * The image's stored width (x) and height (y), read without decoding its pixels.
     */
    public static Point getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decodeFile then returns null and fills only the out fields.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // An undecodable file gives -1 for both values.
        return new Point(options.outWidth, options.outHeight);
    }

    public static String transformerLongTime(long millis) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. The output is in
        // the device's time zone.
        return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * MediaMetadataRetriever's date ("20230115T083000.000Z", UTC) in local time; text in another
     * form is returned as it is.
     */
    public static String transformerVideoDate(String metadataDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
        // The 'Z' is a literal in the pattern, so UTC must be set here. Otherwise the time parses
        // as local: 08:30:00 UTC reads as 16:30:00 on a device at UTC+8.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return transformerLongTime(format.parse(metadataDate).getTime());
        } catch (ParseException e) {
            return metadataDate;
        }
    }
}
