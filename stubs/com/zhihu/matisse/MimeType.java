// Stands in for the picker library Matisse (com.zhihu.android:matisse, a fork of it; not on Maven Central): written from this project's calls.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * The media kinds the picker can show, each with the MIME type the media store files it under.
 */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/x-ms-bmp"),
    WEBP("image/webp"),
    MPEG("video/mpeg"),
    MP4("video/mp4"),
    QUICKTIME("video/quicktime"),
    MKV("video/x-matroska"),
    AVI("video/avi");

    private final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isImage() {
        return mimeType.startsWith("image/");
    }

    /**
     * The image kinds; stillOnly leaves out GIF.
     */
    public static Set<MimeType> ofImage(boolean stillOnly) {
        return stillOnly ? EnumSet.of(JPEG, PNG, BMP, WEBP) : EnumSet.of(JPEG, PNG, GIF, BMP, WEBP);
    }
}
