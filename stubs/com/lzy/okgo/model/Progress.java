// Stands in for OkGo (com.lzy.net:okgo 3.x, not on Maven Central): written from this project's calls, over OkHttp 3.12.
package com.lzy.okgo.model;

/** Progress of a transfer, in bytes. */
public class Progress {
    private static final long REFRESH_MILLIS = 300;

    public long currentSize;
    public long totalSize;
    public float fraction;
    private long lastRefreshTime;

    public interface Action {
        void call(Progress progress);
    }

    /** Adds writeSize bytes; calls action at most every 300 ms, and when the total is reached. */
    public static Progress changeProgress(Progress progress, long writeSize, long totalSize, Action action) {
        progress.totalSize = totalSize;
        progress.currentSize += writeSize;
        long now = System.currentTimeMillis();
        if (now - progress.lastRefreshTime >= REFRESH_MILLIS || progress.currentSize == totalSize) {
            // No speed is computed here, unlike OkGo's Progress.
            progress.fraction = totalSize > 0 ? progress.currentSize * 1f / totalSize : 0;
            progress.lastRefreshTime = now;
            action.call(progress);
        }
        return progress;
    }
}
