/*
 * Caches the display's real size, system bars included, in a static Point that reads (0, 0) until
 * init is called with an activity.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.graphics.Point;

/**
 * The whole screen in px, system bars included.
 */
public final class RealScreenSize {
    public static Point region = new Point();

    private RealScreenSize() {
    }

    public static void init(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        region = point;
    }
}
