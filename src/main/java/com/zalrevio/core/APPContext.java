/*
 * Application subclass that hands itself to MysoftMgr both when its base context is attached and
 * again in onCreate, and forwards system memory callbacks to Glide's in-memory cache.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.utils.glide.GlideApp;

public class APPContext extends Application {
    public APPContext() {

    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs as soon as the base context is set and before onCreate, the earliest point
        // MysoftMgr can receive the Application.
        MysoftMgr.attachBaseContext(this);
    }

    public static Application get() {
        // Returns whatever MysoftMgr holds rather than this instance directly.
        return MysoftMgr.getApplication();
    }

    public void onCreate() {
        super.onCreate();
        MysoftMgr.onCreate(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        GlideApp.get(this).trimMemory(level);
     }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        GlideApp.get(this).clearMemory();
     }
}
