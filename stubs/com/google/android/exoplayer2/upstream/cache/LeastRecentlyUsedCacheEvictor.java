package com.google.android.exoplayer2.upstream.cache;

/**
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer, not served here): the cache's size limit (nothing is cached here).
 */
public final class LeastRecentlyUsedCacheEvictor {
    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    }
}
