/*
 * Helpers for the webview library: locating the www directory, styling views from colour strings
 * or image sources, deleting and creating directories, and saving a loaded image to the device's
 * media store.
 */
package com.zalrevio.libwebview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;

public class WebUtils {
    /**
     * Tries a static getProgramPath found by reflection, then falls back to FileManager's www
     * directory, placing it in the identifier subdirectory when one is set. Never returns null;
     * returns "" if nothing is found.
     */
    public static String getWwwDir(Context context) {
        String dir = null;
        try {
            Class<?> workbenchUtils = Class.forName("com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil");
            Method getProgramPathMethod = workbenchUtils.getMethod("getProgramPath");
            Object obj = getProgramPathMethod.invoke(null);
            if (obj != null){
                String programPath = String.valueOf(obj);
                // Example: "/data/prog" and "/data/prog/" both give "/data/prog/www".
                dir = programPath + (programPath.endsWith("/") ? "" : "/") + "www";
            }
        }catch (Exception ignored){}

        if (TextUtils.isEmpty(dir)){
            AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
            if (TextUtils.isEmpty(appPrefs.getIdentifier())) {
                dir = FileManager.getWwwDir(context);
            } else {
                dir = new File(FileManager.getWwwDir(context), appPrefs.getIdentifier()).getAbsolutePath();
            }
        }
        return TextUtils.isEmpty(dir) ? "" : dir;
    }

    /**
     * mutate keeps the tint from spreading to other views sharing the drawable's state; the
     * ImageView must have a drawable and parseColor throws on a bad string.
     */
    static void tintColor(ImageView iv, String colorString){
        Drawable drawable = DrawableCompat.wrap(iv.getDrawable().mutate());
        int color = Color.parseColor(colorString);
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
        iv.setImageDrawable(drawable);
    }

    /**
     * A value starting with "#" is parsed as a colour; anything else is handed to Glide as an
     * image source and set as background when loaded, while clearing leaves the background as it
     * is.
     */
    static void setBackground(View view, String bg){
        if (bg.startsWith("#")){
            view.setBackgroundColor(Color.parseColor(bg));
        }else {
            Glide.with(view.getContext()).asBitmap().load(bg)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            view.setBackground(new BitmapDrawable(view.getContext().getResources(), resource));
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }
    }

    static void tintProgressColor(ProgressBar pb, String colorString){
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(colorString));
        // ProgressBar sets the drawable's level, and the clip reveals that share from the left,
        // e.g. 50% progress shows the left half.
        ClipDrawable clipDrawable = new ClipDrawable(colorDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        pb.setProgressDrawable(clipDrawable);
    }

    /**
     * Depth-first: children are removed before their directory, since a non-empty directory cannot
     * be deleted; results of delete are ignored.
     */
    static void deleteFile(File file) {
        if (file == null || !file.exists()) return;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null){
                for(File f : files) deleteFile(f);
            }
        }
        file.delete();
    }

    /**
     * A plain file at the path is removed first, since mkdirs fails where a file already exists.
     */
    static void createDirectory(File dir){
        if(dir.exists()) {
            if(dir.isDirectory()) return;
            dir.delete();
        }
        dir.mkdirs();
    }

    /**
     * future.get blocks until Glide loads the bitmap, so call this off the main thread. Returns
     * false if any step yields null or writing fails, and true after a JPEG at quality 100 is
     * written to a new media store entry.
     */
    static boolean saveImage(Context context, String uri) throws ExecutionException, InterruptedException {
        RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap().load(uri);
        FutureTarget<Bitmap> future = builder.submit();
        try {
            Bitmap bitmap = future.get();
            if (bitmap == null) return false;
            ContentResolver cr = context.getContentResolver();
            if (cr == null) return false;
            Uri imageUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            if (imageUri == null) return false;
            try (OutputStream os = cr.openOutputStream(imageUri)){
                if (os == null) return false;
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Before Android Q the saved file is passed to the media scanner by its path, which
            // for a content Uri is read from the DATA column.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                switch (imageUri.getScheme()){
                    case ContentResolver.SCHEME_FILE:
                        String path = imageUri.getPath();
                        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
                        break;
                    case ContentResolver.SCHEME_CONTENT:
                        Cursor cursor = cr.query(imageUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                        if (cursor != null){
                            if (cursor.moveToFirst()){
                                int i = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                String dataPath=cursor.getString(i);
                                MediaScannerConnection.scanFile(context, new String[]{dataPath}, null, null);
                            }
                            cursor.close();
                        }
                        break;
                }
            }
            return true;
        } finally {
            // The request is cleared, so its bitmap and resources go back to Glide's pool.
            Glide.with(context).clear(future);
        }
    }
}
