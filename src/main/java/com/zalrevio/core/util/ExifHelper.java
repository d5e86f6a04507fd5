package com.zalrevio.core.util;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public final class ExifHelper {

    private ExifHelper() {
    }

    /**
     * The rotation in degrees (0, 90, 180, 270) that the file's EXIF asks for; 0 when it has none
     * or cannot be read.
     */
    public static int getOrientation(String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }
}
