package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer, not served here): the constant the media browser uses.
 */
public final class C {
    public static final int CONTENT_TYPE_MOVIE = 3;
}
