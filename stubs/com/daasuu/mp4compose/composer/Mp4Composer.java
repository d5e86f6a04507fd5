// Stands in for Mp4Composer-android (com.github.MasayukiSuda:Mp4Composer-android, JitPack only): written from this project's calls.
package com.daasuu.mp4compose.composer;

import com.daasuu.mp4compose.VideoFormatMimeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A plain stand-in: there is no codec here, so the "composed" video is the input written anew to
 * the output, on a worker thread, with progress reported as the bytes go. Size, bitrate and
 * format are taken and not applied.
 */
public class Mp4Composer {
    private final String srcPath;
    private final String destPath;
    private Listener listener;

    public interface Listener {
        /**
         * From 0 to 1.
         */
        void onProgress(double progress);

        void onCurrentWrittenVideoTime(long timeUs);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer size(int width, int height) {
        return this;
    }

    public Mp4Composer videoBitrate(int bitrate) {
        return this;
    }

    public Mp4Composer videoFormatMimeType(VideoFormatMimeType type) {
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(this::compose, "Mp4Composer").start();
        return this;
    }

    private void compose() {
        File src = new File(srcPath);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    // Progress here is the share of bytes copied. The real composer reports
                    // progress from encoded media time, and this stub never calls
                    // onCurrentWrittenVideoTime.
                    listener.onProgress(src.length() == 0 ? 1 : (double) done / src.length());
                }
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailed(e);
            }
            return;
        }
        if (listener != null) {
            listener.onCompleted();
        }
    }
}
