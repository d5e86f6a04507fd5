/*
 * Glide bitmap transformation. transform copies the decoded bitmap into a pooled ARGB_8888 bitmap
 * of the same size, then tiles the text over it on a canvas rotated −30° about the center. equals,
 * hashCode and the disk cache key all derive from the shadow config's toString. Configs with equal
 * values therefore share cached results, and any changed value yields a new key.
 */
package com.zalrevio.media_browser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.zalrevio.media_browser.bean.TextPropertyConfig;

import java.security.MessageDigest;

/**
 * Draws the shadow text over the shown image, repeated across it at an angle, in the configured
 * color (white when none parses) and size (sp).
 */
public class WatermarkTransformation extends BitmapTransformation {
    private static final String ID = "com.zalrevio.media_browser.util.WatermarkTransformation";
    private final TextPropertyConfig shadow;
    /**
     * scaledDensity turns the size in sp into pixels, following the user's font scale.
     */
    private final float density;

    public WatermarkTransformation(Context context, TextPropertyConfig shadow) {
        this.shadow = shadow;
        this.density = context.getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // outWidth and outHeight are not used; the result keeps the source bitmap's size.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, 0, 0, null);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        try {
            // "0x" is swapped for "#" so that "0xFF0000" parses as "#FF0000". A null or unparsable
            // color throws here and falls back to white.
            paint.setColor(Color.parseColor(shadow.getColor().replace("0x", "#")));
        } catch (Exception e) {
            paint.setColor(Color.WHITE);
        }
        paint.setTextSize(shadow.getSize() * density);
        String text = shadow.getText();
        // line is at least 1 px, so the y loop always advances. step is twice the wider of the
        // text width and the line height, which leaves a text-wide gap between copies.
        float line = Math.max(paint.getTextSize(), 1);
        float step = Math.max(paint.measureText(text), line) * 2;
        // Rows and columns span the diagonal rather than the bitmap, so the rotated grid still
        // covers every corner. For example, 300×400 gives a diagonal of 500, so y runs from −50 to
        // 450.
        float diagonal = (float) Math.hypot(width, height);
        canvas.rotate(-30, width / 2f, height / 2f);
        // Rows are four line heights apart.
        for (float y = (height - diagonal) / 2; y < (height + diagonal) / 2; y += line * 4) {
            for (float x = (width - diagonal) / 2; x < (width + diagonal) / 2; x += step) {
                canvas.drawText(text, x, y, paint);
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the configs' values through toString, matching hashCode and the disk cache key.
        return o instanceof WatermarkTransformation && ((WatermarkTransformation) o).shadow.toString().equals(shadow.toString());
    }

    @Override
    public int hashCode() {
        return (ID + shadow).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key changes whenever the drawn output would, so Glide's disk cache does not return a
        // watermark drawn with different settings.
        messageDigest.update((ID + shadow).getBytes(CHARSET));
    }
}
