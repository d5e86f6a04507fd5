/*
 * Reads EXIF metadata from image files through the platform ExifInterface and turns it into usable
 * values: the capture timestamp as a string, a Date or epoch milliseconds, and the rotation in
 * degrees. Each file-based helper opens a fresh ExifInterface through newInstance. Read and parse
 * failures are printed and turned into a neutral result (null, -1 or 0) instead of being thrown.
 * copyExif moves every tag present in one instance onto another and writes the result to the
 * destination file.
 */
package me.alnerix.imaging.core.util;

import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Compat class for {@link ExifInterface}.
 */
public class ExifInterfaceCompat {

    private ExifInterfaceCompat() {
    }

    /**
     * A null filename becomes an IOException, so callers need only one catch for both a missing
     * name and an unreadable file.
     */
    public static ExifInterface newInstance(String filename) throws IOException {
        if (filename == null) {
            throw new IOException("filename should not be null");
        }

        return new ExifInterface(filename);
    }

    public static String getExifDateTime(String filename) {
        try {
            ExifInterface exif = newInstance(filename);
            return exif.getAttribute(ExifInterface.TAG_DATETIME);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Date getExifDate(String filename) {
        String exifDateTime = getExifDateTime(filename);
        if (TextUtils.isEmpty(exifDateTime)) {
            return null;
        }

        try {
            // The EXIF timestamp uses colons in the date part as well as in the time, and it is
            // read as UTC.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.parse(exifDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long getExifDateInMillis(String filename) {
        Date date = getExifDate(filename);
        // -1 stands for a missing tag, an unreadable file and an unparseable value alike, so
        // callers cannot tell these apart from the result.
        return date == null ? -1 : date.getTime();
    }

    private static final int EXIF_DEGREE_FALLBACK_VALUE = -1;

    public static int getExifOrientation(String filename) {
        try {
            ExifInterface exif = newInstance(filename);
            return getExifOrientation(exif);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getExifOrientation(ExifInterface exif) {
        if (exif == null) return 0;

        // A missing tag yields the -1 fallback, which maps to 0. Mirrored and transposed
        // orientations also reach the default branch and report 0.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                EXIF_DEGREE_FALLBACK_VALUE);
        if (orientation == EXIF_DEGREE_FALLBACK_VALUE) {
            return 0;
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }


    public static void copyExif(ExifInterface exif, ExifInterface destExif) {
        if (exif == null || destExif == null) {
            return;
        }

        try {
            // Each public field whose name starts with TAG is read as a static constant, and its
            // string value serves as the attribute key.
            Field[] fields = ExifInterface.class.getFields();
            for (Field field : fields) {
                String name = field.getName();
                if (TextUtils.isEmpty(name) || !name.startsWith("TAG")) {
                    continue;
                }
                String tagName = field.get(ExifInterface.class).toString();
                String value = exif.getAttribute(tagName);
                if (!TextUtils.isEmpty(value)) {
                    // Only non-empty source values are written, so destination tags that the
                    // source lacks keep their old values.
                    destExif.setAttribute(tagName, value);
                }
            }
            // The changes stay in memory until saveAttributes rewrites the destination file. An
            // IOException at this point is printed and swallowed.
            destExif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
