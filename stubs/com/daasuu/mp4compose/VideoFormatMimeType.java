// Stands in for Mp4Composer-android (com.github.MasayukiSuda:Mp4Composer-android, JitPack only): written from this project's calls.
package com.daasuu.mp4compose;

/**
 * This stub declares only AVC; the library's enum also lists other formats, such as HEVC.
 */
public enum VideoFormatMimeType {
    AVC("video/avc");

    private final String format;

    VideoFormatMimeType(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
