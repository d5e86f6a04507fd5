/*
 * Loads each picker thumbnail through Glide as a bitmap scaled to a resize×resize square and
 * center-cropped into the ImageView. The given placeholder is shown until the load finishes.
 */
package com.zalrevio.library_photo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * The picker's thumbnails, loaded with Glide 4.
 */
public class GlideEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .placeholder(placeholder)
                .override(resize, resize)
                .centerCrop()
                .into(imageView);
    }
}
