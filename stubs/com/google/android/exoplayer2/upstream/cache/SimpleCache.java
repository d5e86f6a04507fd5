package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

/**
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer, not served here): a media cache in a folder, which is created (nothing is cached here).
 */
public final class SimpleCache {
    /**
     * There is no folder lock here; ExoPlayer throws when a second cache uses the same folder.
     */
    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor) {
        cacheDir.mkdirs();
    }
}
