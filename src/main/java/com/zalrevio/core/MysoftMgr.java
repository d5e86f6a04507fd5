package com.zalrevio.core;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mmkv.MMKV;
import com.zalrevio.core.base.AppInit;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Keeps the Application and runs every AppInit the manifest names. Each one is an application
 * meta-data entry whose name is the class and whose value is "AppInit", e.g.
 * {@code <meta-data android:name="com.zalrevio.plugin.fastlog.AppInitImpl" android:value="AppInit"/>}.
 */
public final class MysoftMgr {
    private static final String APP_INIT = "AppInit";

    private static Application application;
    private static final List<AppInit> appInits = new ArrayList<>();

    private MysoftMgr() {
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * This must run before onCreate, because it fills appInits, which onCreate walks. Without it,
     * no AppInit runs.
     */
    public static void attachBaseContext(Application app) {
        application = app;
        // The list is cleared first, so a second call does not register each AppInit twice.
        appInits.clear();
        appInits.addAll(loadAppInits(app));
        for (AppInit appInit : appInits) {
            appInit.attachBaseContext(app.getBaseContext());
        }
    }

    public static void onCreate(Application app) {
        // application is set again here, so getApplication works even if attachBaseContext was
        // skipped.
        application = app;
        // Robolectric creates a new Application per test in the same JVM; plant only once.
        if (!MBuildConfig.isRelease() && Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        // MMKV is initialised before the AppInits run, so their onCreate can use it.
        MMKV.initialize(app);
        for (AppInit appInit : appInits) {
            appInit.onCreate(app);
        }
    }

    /**
     * A class named in the manifest that cannot be loaded is a build error, so it is rethrown.
     */
    private static List<AppInit> loadAppInits(Application app) {
        List<AppInit> list = new ArrayList<>();
        try {
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                return list;
            }
            for (String key : metaData.keySet()) {
                // Entries whose value is anything but the string "AppInit" are skipped. For
                // non-string values, getString gives null.
                if (APP_INIT.equals(metaData.getString(key))) {
                    // Each class needs an accessible no-argument constructor and must implement
                    // AppInit, or loading fails with an exception.
                    list.add((AppInit) Class.forName(key).getDeclaredConstructor().newInstance());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("AppInit初始化失败", e);
        }
        return list;
    }
}
