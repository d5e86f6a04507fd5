/*
 * Re-encodes a video as H.264 at a scaled size into saveTo, then makes the source file hold the
 * result. compress reads the source's size and rotation, clamps the scale, and derives dimensions
 * and bitrate. It then calls onStart and starts an Mp4Composer whose listener forwards progress
 * and outcomes to the caller's CompressListener. On cancel or failure the partial saveTo file is
 * deleted; on success the source is overwritten.
 */
package com.zalrevio.library_photo.util;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import androidx.annotation.NonNull;

import com.daasuu.mp4compose.VideoFormatMimeType;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class VideoUtils {

    /**
     * These are the callbacks for compress. onCompleted receives the source file, which by then
     * holds the compressed video.
     */
    public interface CompressListener {

        void onStart();

        void onProgress(double percent);

        void onCompleted(File file);

        void onCanceled();

        void onFailed(Exception exception);

    }

    /**
     * The requested scale is clamped before use. Any setup error, including absent width or height
     * metadata that makes parseInt throw, is reported through onFailed and onStart is never
     * called.
     */
    public static void compress(@NonNull File video, @NonNull File saveTo, float scale, @NonNull final CompressListener listener) {
        MediaMetadataRetriever retriever = null;
        try {
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(video.getAbsolutePath());
                int originWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int originHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String orientation = "0";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                }
                // The clamp keeps the long side at most 1920 and the short side at least 200; the
                // minimum is checked last, so it wins for very elongated videos. E.g. 3840x2160 at
                // scale 1 is cut to 0.5, giving 1920x1080 and a bitrate of 1920*7.5*1080*0.5 =
                // 7,776,000.
                int maxLong = 1920;
                int minShort = 200;
                float maxScale = originWidth > originHeight ? (float) maxLong / originWidth : (float) maxLong / originHeight;
                float minScale = originWidth > originHeight ? (float) minShort / originHeight : (float) minShort / originWidth;
                if (scale > maxScale) {
                    scale = maxScale;
                }
                if (scale < minScale) {
                    scale = minScale;
                }
                int width = (int) (originWidth * scale);
                int height = (int) (originHeight * scale);
                // Encoder dimensions are rounded down to multiples of 8
                int newWidth = width - width % 8;
                int newHeight = height - height % 8;
                // A 90 or 270 degree rotation swaps the output width and height. A null rotation,
                // or API below 17 where it stays "0", leaves them unchanged.
                if ("90".equals(orientation) || "270".equals(orientation)) {
                    int temp = newHeight;
                    newHeight = newWidth;
                    newWidth = temp;
                }
                listener.onStart();
                new Mp4Composer(video.getAbsolutePath(), saveTo.getAbsolutePath())
                        .size(newWidth, newHeight)
                        .videoBitrate((int) (newWidth * 7.5 * newHeight * scale))
                        .videoFormatMimeType(VideoFormatMimeType.AVC)
                        .listener(new Mp4Composer.Listener() {
                            @Override
                            public void onProgress(double progress) {
                                Timber.d("progress:%s", progress);
                                listener.onProgress(progress);
                            }

                            @Override
                            public void onCurrentWrittenVideoTime(long timeUs) {
                                Timber.d("onCurrentWrittenVideoTime:%s", timeUs);
                            }

                            @Override
                            public void onCompleted() {
                                // The rename replaces the source. Where it fails (saveTo on
                                // another volume), the result is copied over the source instead,
                                // and a failed copy is reported as a failure.
                                boolean success = saveTo.renameTo(video);
                                Timber.d("renameTo:%s", success);
                                if (!success) {
                                    try {
                                        FileHelper.copy(saveTo, video);
                                    } catch (IOException e) {
                                        onFailed(e);
                                        return;
                                    }
                                    IOUtils.delFileOrFolder(saveTo);
                                }
                                listener.onCompleted(video);
                            }

                            @Override
                            public void onCanceled() {
                                // The partial output is deleted before the caller is told.
                                IOUtils.delFileOrFolder(saveTo);
                                Timber.d("onCanceled");
                                listener.onCanceled();
                            }

                            @Override
                            public void onFailed(Exception e) {
                                // This path also handles a failed copy from onCompleted, so saveTo
                                // is removed there too.
                                IOUtils.delFileOrFolder(saveTo);
                                Timber.e(e);
                                listener.onFailed(e);
                            }
                        })
                        .start();
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFailed(e);
            }
        } finally {
            // Only the metadata was needed, so the retriever is released once the composer is
            // started or setup has failed.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
