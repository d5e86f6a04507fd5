package com.zalrevio.library_photo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    /**
     * A new name beside src (same folder, so it can later be renamed over src); nothing is
     * created.
     */
    public static File createTempFile(File src) {
        // The leading dot hides the file from listings. The millisecond prefix separates calls
        // made more than a millisecond apart.
        return new File(src.getParentFile(), "." + System.currentTimeMillis() + "_" + src.getName());
    }

    public static void copy(String src, String dst) throws IOException {
        copy(new File(src), new File(dst));
    }

    /**
     * Overwrites dst; copying a file onto itself leaves it as it is.
     */
    public static void copy(File src, File dst) throws IOException {
        // Canonical paths resolve ".." and symlinks. Without this check, opening dst would
        // truncate src before it is read.
        if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
            return;
        }
        // dst is created or truncated here, and its folder must already exist.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
