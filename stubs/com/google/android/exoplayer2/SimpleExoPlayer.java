package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer, not served here). No media is read, decoded or rendered: prepare
 * fails with a source error for a missing local file and is ready otherwise; play and pause only
 * set playWhenReady. Listeners hear on the main looper, as with the real player.
 */
public class SimpleExoPlayer implements Player {
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;

    SimpleExoPlayer() {
    }

    /** No audio output here. */
    public void setAudioAttributes(AudioAttributes audioAttributes) {
    }

    /** No audio output here. */
    public void setAudioStreamType(int streamType) {
    }

    public void prepare(MediaSource mediaSource) {
        // Any source other than ProgressiveMediaSource throws ClassCastException here; ExoPlayer
        // takes any MediaSource.
        Uri uri = ((ProgressiveMediaSource) mediaSource).getUri();
        if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).isFile()) {
            ExoPlaybackException error = ExoPlaybackException.createForSource(new FileNotFoundException(uri.getPath()));
            handler.post(() -> {
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            });
            return;
        }
        // This goes straight to READY, with no BUFFERING, and never reaches ENDED, unlike
        // ExoPlayer.
        handler.post(() -> setState(STATE_READY, playWhenReady));
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playbackState, playWhenReady);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void setState(int playbackState, boolean playWhenReady) {
        if (this.playbackState == playbackState && this.playWhenReady == playWhenReady) {
            return;
        }
        this.playbackState = playbackState;
        this.playWhenReady = playWhenReady;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
