package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.APPContext;

/**
 * Resource ids looked up by name in the app package; the forms without a Context use the
 * application. An unknown name gives 0.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int layout(Context context, String name) {
        return find(context, name, "layout");
    }

    public static int layout(String name) {
        return layout(APPContext.get(), name);
    }

    public static int id(Context context, String name) {
        return find(context, name, "id");
    }

    public static int id(String name) {
        return id(APPContext.get(), name);
    }

    public static int drawable(Context context, String name) {
        // Names carry no file extension: "icon", not "icon.png".
        return find(context, name, "drawable");
    }

    private static int find(Context context, String name, String type) {
        // Only the app's own package is searched. getIdentifier returns 0 for a name it does not
        // know.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
