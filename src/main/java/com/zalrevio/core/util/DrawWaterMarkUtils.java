/*
 * The text size comes from the bitmap's shorter side. The widest line sets the width of a padded
 * block, and the two orientation codes place that block. The background rectangle and then each
 * line are drawn onto the bitmap itself.
 */
package com.zalrevio.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

/**
 * Burns a text watermark into a mutable bitmap. Orientations: 1 left/top, 2 centre, 3 right/bottom.
 * The text sits on a block of the background colour.
 */
public final class DrawWaterMarkUtils {

    private DrawWaterMarkUtils() {
    }

    public static void draw(String text, int verticalOrient, String textColor, int horizontalOrient,
                            String textBackground, Bitmap bitmap) {
        if (TextUtils.isEmpty(text) || bitmap == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Color.parseColor throws IllegalArgumentException for a colour string it does not know.
        textPaint.setColor(Color.parseColor(textColor));
        // The size is a twentieth of the shorter side, but at least 12 px; a 1080x1920 bitmap
        // gives 54.
        textPaint.setTextSize(Math.max(12, Math.min(width, height) / 20f));
        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.parseColor(textBackground));

        String[] lines = text.split("\n");
        float padding = textPaint.getTextSize() / 2;
        float lineHeight = textPaint.getFontSpacing();
        float blockWidth = 0;
        for (String line : lines) {
            blockWidth = Math.max(blockWidth, textPaint.measureText(line));
        }
        blockWidth += padding * 2;
        float blockHeight = lineHeight * lines.length + padding * 2;
        // Any code other than 1 or 2 acts as 3. Example: width 1000, block 300 and code 2 give
        // left 350.
        float left = horizontalOrient == 1 ? 0 : horizontalOrient == 2 ? (width - blockWidth) / 2 : width - blockWidth;
        float top = verticalOrient == 1 ? 0 : verticalOrient == 2 ? (height - blockHeight) / 2 : height - blockHeight;

        // A Canvas on an immutable bitmap throws IllegalStateException, so the bitmap must be
        // mutable.
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(left, top, left + blockWidth, top + blockHeight, bgPaint);
        for (int i = 0; i < lines.length; i++) {
            // ascent is negative, so subtracting it lowers the baseline until each line's top sits
            // at top + padding + i * lineHeight.
            canvas.drawText(lines[i], left + padding, top + padding + i * lineHeight - textPaint.ascent(), textPaint);
        }
    }
}
