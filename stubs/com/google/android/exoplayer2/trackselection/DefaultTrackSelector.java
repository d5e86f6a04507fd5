package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer, not served here): the track selector handed to the player (there are no tracks here).
 */
public class DefaultTrackSelector {
}
