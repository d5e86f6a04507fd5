package com.zalrevio.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;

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
        // Flags 0 lists every matching activity, in the order the package manager returns them.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // Only preinstalled apps qualify; a user-installed handler of the action is skipped.
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                intent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
        return intent;
    }

    /**
     * The application meta-data "CHANNEL" of the manifest; "" when it is not set.
     */
    public static String getChannel(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none. A numeric CHANNEL is stored as a
            // number, so getString gives null and the channel reads as "".
            String channel = metaData == null ? null : metaData.getString("CHANNEL");
            return channel == null ? "" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * null when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Hands the APK to the system installer, through the FileProvider from Android 7 on.
     */
    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileManager.getUriForFile(context, apk) : Uri.fromFile(apk);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer. GRANT_READ lets the installer
        // read the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Cordova builds the engine class named by the preference "webview": when none is named and
     * the X5 engine is in the app, it is chosen; otherwise the system WebView stays.
     */
    public static void autoSetWebViewEngine(CordovaPreferences preferences) {
        // A "webview" value already set, for example in config.xml, is left as it is.
        if (preferences.contains("webview")) {
            return;
        }
        String x5Engine = "org.apache.cordova.x5engine.X5WebViewEngine";
        try {
            // Only checks that the class is present; no engine is built here.
            Class.forName(x5Engine);
            preferences.set("webview", x5Engine);
        } catch (ClassNotFoundException e) {
            // no X5 engine: the system WebView
        }
    }
}
