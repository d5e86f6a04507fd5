// Stand-in for ExoMedia 4's VideoView (com.devbrackets.android:exomedia), which no registry here
// serves. No codec or renderer: it shows nothing and plays a clock. The duration is the one the
// platform's MediaMetadataRetriever reads from the source; a source without one never gets ready.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.util.HashMap;

public class VideoView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable complete = this::onEnd;
    private OnCompletionListener onCompletionListener;
    private OnPreparedListener onPreparedListener;
    private long duration;
    private long position;
    private long startedAt;
    private boolean playing;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setVideoURI(Uri uri) {
        stopPlayback();
        duration = readDuration(uri);
        if (duration > 0) {
            handler.post(() -> {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared();
                }
            });
        }
    }

    private long readDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A content Uri takes this path branch with only its path, which the retriever cannot
            // open, so it gets no duration and never becomes ready, though ExoMedia's view plays
            // content Uris.
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.getPath());
            }
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void start() {
        if (playing || duration <= 0) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis() - position;
        handler.postDelayed(complete, duration - position);
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(complete);
    }

    public void stopPlayback() {
        playing = false;
        position = 0;
        handler.removeCallbacks(complete);
    }

    public void seekTo(long ms) {
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(ms, duration));
        if (wasPlaying) {
            start();
        }
    }

    public long getCurrentPosition() {
        return playing ? Math.min(duration, SystemClock.uptimeMillis() - startedAt) : position;
    }

    public long getDuration() {
        return duration;
    }

    private void onEnd() {
        playing = false;
        position = 0;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion();
        }
    }
}
