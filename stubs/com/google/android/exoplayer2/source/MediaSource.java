package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer, not served here): what the player plays.
 */
public interface MediaSource {
}
