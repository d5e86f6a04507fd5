package com.zalrevio.library_photo.util;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Checker {

    private static final List<String> IMAGE_SUFFIXES = Arrays.asList("jpg", "jpeg", "png", "bmp", "webp", "gif");
    private static final List<String> VIDEO_SUFFIXES = Arrays.asList("mp4", "3gp", "mov", "mkv", "avi", "mpeg", "mpg", "webm");

    private static String suffix(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * The name ends in an image suffix; the file need not exist yet.
     */
    public static boolean isImagePath(String path) {
        return IMAGE_SUFFIXES.contains(suffix(path));
    }

    public static boolean isVideoPath(String path) {
        return VIDEO_SUFFIXES.contains(suffix(path));
    }

    /**
     * Makes the folders a file is about to be written into; true when they are there.
     */
    public static boolean checkValid(String path) {
        return path != null && checkValid(new File(path));
    }

    public static boolean checkValid(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }

    /**
     * The file exists.
     */
    public static boolean isValidPath(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * The existing file decodes as an image.
     */
    public static boolean isImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * The existing file is named as a video.
     */
    public static boolean isVideo(String path) {
        return isVideoPath(path);
    }
}
