package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer, not served here): where media bytes come from (nothing is read here).
 */
public interface DataSource {
    interface Factory {
    }
}
