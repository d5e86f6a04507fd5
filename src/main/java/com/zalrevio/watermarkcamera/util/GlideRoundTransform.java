/*
 * Glide bitmap transformation that redraws each loaded image with rounded corners of a 4 dp
 * radius. Glide calls transform, which hands off to roundCrop; that paints the source through a
 * bitmap shader into a same-sized ARGB bitmap, reused from Glide's pool when one is free.
 * updateDiskCacheKey mixes a constant identifier into Glide's cache key so the rounded results are
 * cached apart from untransformed ones.
 */
package com.zalrevio.watermarkcamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

/**
 * 自定义圆角
 */
public class GlideRoundTransform extends BitmapTransformation {
    private final int radius;
    private static final String ID = "com.zalrevio.watermarkcamera.util.GlideRoundTransform";
    /**
     * Encoded once with Glide's CHARSET; every instance feeds these same bytes into the cache key.
     */
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    public GlideRoundTransform(Context context) {
        // Converted to pixels once, so the radius follows the density of the context passed to the
        // constructor.
        radius = QMUIDisplayHelper.dp2px(context, 4);
    }

    @Override
    protected Bitmap transform(@NonNull @NotNull BitmapPool pool, @NonNull  @NotNull Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used: the result keeps the source bitmap's own size.
        return roundCrop(pool, toTransform);
    }

    private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // ARGB_8888 has alpha, so the corners outside the rounded rect stay transparent.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);//从池中拿到一个可重用的Bitmap

        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);//池中没有可用的Bitmap时自行创建
        }

        Canvas canvas = new Canvas(result);//在result上画出圆角位图
        Paint paint = new Paint();
        // The rounded rect drawn below matches the source bounds exactly, so the shader maps each
        // source pixel to the same spot and the CLAMP edges never show.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0, 0, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull @NotNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
