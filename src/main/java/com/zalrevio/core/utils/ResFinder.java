package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Looks resources up by name in the app package; an unknown name gives id 0.
 */
public final class ResFinder {

    private ResFinder() {
    }

    /**
     * "" when the string resource does not exist.
     */
    public static String string(Context context, String name) {
        // Checking for 0 here avoids the exception getString throws for an unknown id.
        int id = id(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    public static int mipmapId(Context context, String name) {
        return id(context, name, "mipmap");
    }

    public static int layoutId(Context context, String name) {
        return id(context, name, "layout");
    }

    /**
     * View.generateViewId gives ids that do not clash with the ones aapt generates.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }

    public static View findViewById(Activity activity, String name) {
        return activity.findViewById(id(activity, name, "id"));
    }

    private static int id(Context context, String name, String type) {
        // The lookup uses the context's own package name, so it finds only the app's own
        // resources.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
