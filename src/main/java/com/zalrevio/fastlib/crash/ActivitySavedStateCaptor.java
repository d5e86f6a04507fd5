/*
 * Lifecycle callback that runs each time any Activity saves its instance state. It overwrites the
 * static bundleData with that Activity's class name, then a space, then a breakdown of the saved
 * Bundle. Only the latest save survives, and the other callbacks do nothing.
 */
package com.zalrevio.fastlib.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zalrevio.fastlib.utils.BundleUtils;

/**
 * Keeps a breakdown of the last state an Activity saved, for the crash report.
 */
public class ActivitySavedStateCaptor implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so every instance shares it; null until some Activity first saves its state.
     */
    public static String bundleData;

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        bundleData = activity.getClass().getName() + " " + BundleUtils.bundleBreakdown(outState);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
