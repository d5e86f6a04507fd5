/*
 * Shows one image of a media browser in a zoomable view and saves it to the device on request.
 * Glide loads it under a cache key built from the source, the file's modification time, the
 * watermark settings and, with caching off, the current time. Saving runs on an io thread: a
 * remote image is downloaded to the cache directory unless a same-sized copy is already there, a
 * local one is copied there, and the result is synced to the album. Outcomes reach the listener
 * and media events on the main thread, and onDestroyView cancels a pending save.
 */
package com.zalrevio.media_browser;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.zalrevio.media_browser.base.BaseFragment;
import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.event.MediaEvent;
import com.zalrevio.media_browser.util.FileHelper;
import com.zalrevio.media_browser.util.MediaHelper;
import com.zalrevio.media_browser.util.WatermarkTransformation;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;

import okhttp3.Response;

public class ImageFragment extends BaseFragment {

    /**
     * Both views are found in bindView, and setImageSource uses the spinner, so it must not run
     * before bindView.
     */
    private ImageViewTouch imageView;
    private ProgressBar progressBar;
    /**
     * Holds the save started by onSave so onDestroyView can cancel it; each new save replaces it.
     */
    private Disposable disposable;
    
    public Long tag;

    /**
     * Arguments go into the fragment's bundle through toBundle rather than a constructor, so they
     * survive the fragment being recreated.
     */
    public static ImageFragment newInstance(MediaBrowserSource browserSource, MediaBrowserConfig browserConfig, int index) {
        ImageFragment fragment = new ImageFragment();
        Bundle bundle = toBundle(browserSource, browserConfig, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_image;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void bindView(View rootView) {
        progressBar = rootView.findViewById(R.id.progress_bar);
        imageView = rootView.findViewById(R.id.image_view);

        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                if (mListener != null) {
                    mListener.onImageSingleTapConfirmed();
                }
            }
        });

        // The long-press handler is added only when the config allows saving; returning true
        // consumes the press.
        if (browserConfig.isCanLongPressWithSave()){
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showBottomDialog();
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After disposal neither consumer below runs, so no toast or onSaveEnd arrives once the
        // view is gone.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    protected void init() {
        setImageSource(browserSource.getImageSource());
    }

    /**
     * For a local image "/sdcard/a.png" last modified at 5000, with no shadow and caching on, the
     * key is "/sdcard/a.png5000", so editing the file changes the key. With noCache set, the
     * current time is appended, so each call gets a new key and nothing cached is reused.
     */
    private String buildSignature(String imageSource) {
        StringBuilder signature = new StringBuilder(imageSource);

        File file = new File(FileHelper.realPath(imageSource));
        if (file.exists() && file.isFile()) {
            signature.append(file.lastModified());
        }

        if (browserConfig.getShadow() != null) {
            signature.append(browserConfig.getShadow().toString());
        }

        if (browserConfig.isNoCache()){
            signature.append(System.currentTimeMillis());
        }

        return signature.toString();
    }

    public void setImageSource(String imageSource) {
        // The spinner shows until the load succeeds or fails.
        progressBar.setVisibility(View.VISIBLE);

        // With no activity nothing is loaded and the spinner stays visible.
        if (getLifecycleActivity() != null) {
            RequestOptions options = new RequestOptions().fitCenter();

            // The watermark is applied only when a shadow has non-empty text, yet any shadow still
            // changes the cache key.
            if (browserConfig.getShadow() != null && !TextUtils.isEmpty(browserConfig.getShadow().getText())) {
                options = options.transform(new WatermarkTransformation(getContext(), browserConfig.getShadow()));
            }

            Glide.with(getLifecycleActivity())
                    .load(imageSource)
                    .signature(new ObjectKey(buildSignature(imageSource)))
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide go on to show the error drawable; the
                            // listener only hides the spinner.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .error(R.drawable.icon_browser_image_error)
                    .into(imageView);
        }
    }

    /**
     * Saves on the io thread, then reports on the main thread. onSaveBegin runs right after the
     * subscription is made, and onSaveEnd always follows once a result or an error is delivered.
     */
    @Override
    public void onSave() {
        if (mListener != null) {
            final String savePath = FileHelper.imageCacheDir(getContext(), browserConfig.getImageCacheDir());
            disposable = Observable.just(browserSource).map(new Function<MediaBrowserSource, File>() {
                @Override
                public File apply(MediaBrowserSource source) {
                    File file = null;
                    String path = browserSource.getImageSource();
                    // The prefix test also matches https addresses; any other path is treated as a
                    // local file.
                    if (path.startsWith("http")) {
                        try {
                            // The name is the part after the last slash, with ".jpg" added when it
                            // has no dot: a path ending in "/photos/123" saves as "123.jpg", while
                            // "/a.png" keeps "a.png".
                            String name = path.substring(path.lastIndexOf("/") + 1);
                            if (!name.contains(".")) {
                                name += ".jpg";
                            }
                            file = new File(savePath, name);
                            Response response = OkGo.get(path).execute();
                            // A missing Content-Length header gives null, so the size check below
                            // fails and the image is downloaded again.
                            long length = file.length();
                            String contentLength = response.header("Content-Length");
                            // Reuse the cached file when its size matches the server's
                            if (file.exists() && file.isFile() && TextUtils.equals(contentLength, "" + length)) {
                                // The body is never read on this path, so the response is closed
                                // here to release the connection.
                                response.close();
                                return file;
                            }
                            FileConvert fileConvert = new FileConvert(savePath, name);
                            file = fileConvert.convertResponse(response);
                        } catch (Throwable e) {
                            MediaEvent.post(2, 999);
                            Log.e("ImageFragment", "" + e);
                            // No file of an earlier save at this path stands for this one
                            file = null;
                        }
                    } else {
                        File src = new File(path);
                        // A missing local file is passed on unchanged, so the success check below
                        // fails and a failure event is posted.
                        if (src.exists()) {
                            file = new File(savePath, src.getName());
                            FileHelper.copy(src, file);
                        } else {
                            file = src;
                        }
                    }
                    // Runs for every outcome, including a null or missing file. A null file ends
                    // the stream in the error consumer below.
                    MediaHelper.syncToAlbum(getLifecycleActivity(), file);
                    return file;
                }

            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File file) {
                            // Success needs an existing regular file; its path is posted as an
                            // event after the toast.
                            if (file != null && file.exists() && file.isFile()) {
                                Toast.makeText(getLifecycleActivity(), "保存成功", Toast.LENGTH_SHORT).show();

                                MediaEvent.post(5, file.getAbsolutePath());
                            } else {
                                MediaEvent.post(2, 999);
                            }
                            // onSaveEnd runs on both branches, so every delivered result ends the
                            // save for the listener.
                            mListener.onSaveEnd(index);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            MediaEvent.post(2, 999);
                            mListener.onSaveEnd(index);
                        }
                    });

            // Called after subscribing, but when onSave runs on the main thread the consumers
            // queued to that thread cannot run before this returns, so onSaveBegin still comes
            // before onSaveEnd.
            mListener.onSaveBegin(index);

        }
    }
}
