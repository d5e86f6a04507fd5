/*
 * Saves a web image to the device gallery. Glide fetches the bitmap on the io scheduler, it is
 * inserted into MediaStore, and its file path is looked up. On the main thread the file is then
 * announced to the media scanner and a toast reports the result. The optional loading view is
 * shown on subscribe and hidden on completion or error.
 */
package com.zalrevio.plugin.cordova_webview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class WebUtils {
    /**
     * loadView may be null; the url is both the image source and the MediaStore description.
     */
    public static void saveImage(final Activity activity, final View loadView, final String url) {
        Observable.just(url)
                .map(new Function<String, Bitmap>() {
                    @Override
                    public Bitmap apply(String imageUrl) throws Exception {
                        // SIZE_ORIGINAL requests the original size. get() blocks, which is
                        // acceptable only because this runs on the io scheduler.
                        FutureTarget<Bitmap> futureTarget = Glide.with(activity)
                                .asBitmap()
                                .load(imageUrl)
                                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        // get() blocks until Glide has the bitmap at original size
                        // (SIZE_ORIGINAL), and any exception it throws goes to onError.
                        return futureTarget.get();
                    }
                })
                .map(new Function<Bitmap, String>() {
                    @Override
                    public String apply(Bitmap bitmap) throws Exception {
                        if (activity.getContentResolver() == null) {
                            // Without a content resolver, an empty path is passed on to onNext.
                            return "";
                        }
                        String filename = url.substring(url.lastIndexOf("/") + 1);
                        // insertImage returns a content URI string, which the query below resolves
                        // to a file path.
                        String insertedUrl = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                                bitmap, filename, url);
                        Cursor cursor = activity.getContentResolver().query(Uri.parse(insertedUrl), null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // The DATA column holds the saved file's path on disk.
                            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            String imagePath = cursor.getString(dataColumn);
                            cursor.close();
                            return imagePath;
                        }
                        // An empty path is returned when the query finds no row.
                        return "";
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs on the subscribing thread, which is the main thread
                        // when called from the activity's dialog.
                        if (loadView != null) {
                            loadView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNext(String filePath) {
                        // The scan broadcast asks the media scanner to index the saved file before
                        // success is reported.
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
                        Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadView != null) {
                            // On error, onComplete is not called, so the loading view is hidden
                            // here too.
                            loadView.setVisibility(View.GONE);
                        }
                        Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        // Runs after onNext on success and hides the loading view.
                        if (loadView != null) {
                            loadView.setVisibility(View.GONE);
                        }
                    }
                });
    }
}
