package com.zalrevio.library_photo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Checker {

    private static final List<String> IMAGE_SUFFIXES = Arrays.asList("jpg", "jpeg", "png", "bmp", "webp", "gif");
    private static final List<String> VIDEO_SUFFIXES = Arrays.asList("mp4", "3gp", "mov", "mkv", "avi", "mpeg", "mpg", "webm");

    private static String suffix(String path) {
        // A null path gives "", which matches neither list.
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // For example, "a.tar.JPG" gives "jpg". A dot only in a folder name gives text like "b/c",
        // which matches nothing.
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
        // isDirectory runs first because mkdirs returns false for folders that already exist.
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }

    /**
     * The file exists.
     */
    public static boolean isValidPath(String path) {
        // A directory does not count.
        return path != null && new File(path).isFile();
    }

    /**
     * The existing file starts as a JPEG, PNG, GIF, BMP or WebP image does.
     */
    public static boolean isImage(String path) {
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(path)) {
            // 12 bytes cover the longest signature, WebP's. Files shorter than that are rejected.
            if (in.read(head) < head.length) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        // ISO-8859-1 maps each byte to one char of the same value, so char offsets equal byte
        // offsets.
        String ascii = new String(head, StandardCharsets.ISO_8859_1);
        // JPEG starts with FF D8. WebP is "RIFF", then four size bytes, then "WEBP" at offset 8.
        return (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8
                || ascii.startsWith("\u0089PNG") || ascii.startsWith("GIF8") || ascii.startsWith("BM")
                || ascii.startsWith("RIFF") && ascii.startsWith("WEBP", 8);
    }

    /**
     * The existing file is named as a video.
     */
    public static boolean isVideo(String path) {
        // Only the suffix is checked; the file is not opened.
        return isVideoPath(path);
    }
}
