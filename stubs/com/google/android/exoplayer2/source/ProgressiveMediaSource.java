package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer, not served here): a media file at a Uri.
 */
public final class ProgressiveMediaSource implements MediaSource {
    private final Uri uri;

    private ProgressiveMediaSource(Uri uri) {
        this.uri = uri;
    }

    /** The stand-in player reads the Uri from here. */
    public Uri getUri() {
        return uri;
    }

    public static final class Factory {
        /**
         * Ignored here; ExoPlayer reads media through it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri);
        }
    }
}
