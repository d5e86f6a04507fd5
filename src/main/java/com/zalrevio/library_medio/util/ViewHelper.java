package com.zalrevio.library_medio.util;

import com.zalrevio.watermarkcamera.view.TakeButton;

public class ViewHelper {

    /**
     * The watermark camera's TakeButton holds the same measure rule: EXACTLY gives the spec size,
     * AT_MOST the smaller of both, otherwise the default.
     */
    public static int measureSize(int measureSpec, int defaultSize) {
        // Delegating keeps one rule for both; change it in TakeButton.
        return TakeButton.measureSize(measureSpec, defaultSize);
    }
}
