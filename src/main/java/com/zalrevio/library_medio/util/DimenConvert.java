package com.zalrevio.library_medio.util;

import android.content.res.Resources;

/**
 * dp to px with the system display density (the callers have no Context).
 */
public class DimenConvert {

    public static int dp2px(int dp) {
        // Adding 0.5 rounds instead of truncating: 3dp at density 2.625 gives 7.875, which becomes
        // 8.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
