/*
 * Builds ExoPlayer progressive media sources for a Uri. It uses a default data source factory,
 * wrapped in a caching factory unless noCache is set, so a replayed video can be read from disk.
 * All cached sources share one SimpleCache, created lazily on first use.
 */
package com.zalrevio.media_browser.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * Media sources for the video page: an http or file Uri, read through a disk cache unless noCache.
 */
public class DataSource {
    /**
     * Static so that every source in the process reads and writes the same cache.
     */
    private static SimpleCache cache;

    public static MediaSource buildMediaSource(Context context, Uri uri, boolean noCache) {
        // The string is the user agent sent on http requests. This factory also opens file Uris.
        com.google.android.exoplayer2.upstream.DataSource.Factory factory = new DefaultDataSourceFactory(context, "media_browser");
        if (!noCache) {
            // The cache wraps the upstream factory: cached bytes are served from disk, and missing
            // bytes are fetched and stored.
            factory = new CacheDataSourceFactory(cache(context), factory);
        }
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
    }

    /**
     * One cache per folder and process, as SimpleCache requires.
     */
    private static synchronized SimpleCache cache(Context context) {
        if (cache == null) {
            // The least recently used data is evicted once the folder passes 256 × 1024 × 1024 =
            // 268,435,456 bytes.
            cache = new SimpleCache(new File(context.getCacheDir(), "media_browser"), new LeastRecentlyUsedCacheEvictor(256L * 1024 * 1024));
        }
        return cache;
    }
}
