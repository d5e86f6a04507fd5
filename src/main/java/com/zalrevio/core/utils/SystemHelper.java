package com.zalrevio.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import org.apache.cordova.CordovaPreferences;

public final class SystemHelper {

    private SystemHelper() {
    }

    /**
     * An intent for the action, bound to the first system app that handles it (e.g. the system
     * camera); when none is found the intent stays unbound and the chooser decides.
     */
    public static Intent generateSystemIntent(Context context, String action) {
        Intent intent = new Intent(action);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                intent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
        return intent;
    }

    /**
     * Cordova builds the engine class named by the preference "webview": when none is named and
     * the X5 engine is in the app, it is chosen; otherwise the system WebView stays.
     */
    public static void autoSetWebViewEngine(CordovaPreferences preferences) {
        if (preferences.contains("webview")) {
            return;
        }
        String x5Engine = "org.apache.cordova.x5engine.X5WebViewEngine";
        try {
            Class.forName(x5Engine);
            preferences.set("webview", x5Engine);
        } catch (ClassNotFoundException e) {
            // no X5 engine: the system WebView
        }
    }
}
