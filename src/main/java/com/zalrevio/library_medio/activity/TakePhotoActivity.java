/*
 * Takes a photo with a CameraView preview, crops it to the preview's aspect ratio, mirrors
 * front-camera shots and writes the result as a JPEG in the cache directory. The captured file
 * then goes one of two ways: to the image editor from IMGEditIntent when an EditConfig extra is
 * supplied, or to an in-activity preview whose submit button copies the file to the EXTRA_PATH
 * location and returns that path as "result". Both file jobs run on an RxJava io thread, deliver
 * to the main thread and are tracked in a shared CompositeDisposable. The flash toggle's tag
 * carries the flash state, which the camera listener and the front "face flash" read. The mask
 * view's tag keeps the window brightness to restore after that flash.
 */
package com.zalrevio.library_medio.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalrevio.library_medio.R;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.size.Size;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.alnerix.imaging.EditConfig;
import me.alnerix.imaging.IMGEditIntent;

import timber.log.Timber;

public class TakePhotoActivity extends AppCompatActivity {
    /**
     * Destination path for the final image: the editor's destPath, or the copy target in
     * saveImage.
     */
    public static final String EXTRA_PATH = "extra_path";
    /**
     * When true the largest picture size is requested; when absent or false, the size closest to
     * the preview view's size.
     */
    public static final String EXTRA_HIGH_QUALITY = "extra_high_quality";
    /**
     * A Parcelable EditConfig; if present, the captured picture is opened in the editor instead of
     * the built-in preview.
     */
    public static final String EXTRA_EDIT_CONFIG = "extra_edit_config";

    private FrameLayout topLayout;

    /**
     * Its tag holds "true" or "false" as a String after the first click; a null tag before any
     * click counts as flash off.
     */
    private FrameLayout flashToggle;

    private ImageView faceToggle;

    CameraView cameraView;

    private ImageView cancelBtn;

    private ImageView takeBtn;

    FrameLayout resultLayout;
    ImageView resultIv;
    TextView reTake;
    TextView submit;

    ProgressBar progressBar;

    /**
     * Holds the subscriptions of both background jobs and is disposed in onDestroy, so their
     * callbacks are cut off once the activity is gone.
     */
    final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Full-screen view faded in as a front-camera fill light; its tag stores the original window
     * brightness as a Float.
     */
    private View faceMask;

    /**
     * Written by the orientation callback and read on the io thread in onPictureTaken to swap the
     * crop box's width and height.
     */
    private boolean isLandscape;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the status bar translucent and turns on hardware acceleration for the window
        // before the layout is set.
        QMUIStatusBarHelper.translucent(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_take_photo);
        initView();
        // Must follow initView, because the camera setup and its listener use the view fields.
        initCamera();
        initListener();
    }

    @Override
    protected void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    private void initView() {
        topLayout = findViewById(R.id.top_layout);
        flashToggle = findViewById(R.id.flash_toggle);
        faceToggle = findViewById(R.id.face_toggle);
        cameraView = findViewById(R.id.camera_view);
        cancelBtn = findViewById(R.id.cancel_btn);
        takeBtn = findViewById(R.id.take_btn);

        resultLayout = findViewById(R.id.result_layout);
        resultIv = findViewById(R.id.result_iv);
        reTake = findViewById(R.id.re_take);
        submit = findViewById(R.id.submit);
        progressBar = findViewById(R.id.progress_bar);

        faceMask = findViewById(R.id.face_mask);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Shift the top bar away from a display cutout touching the top edge
            getWindow().getDecorView().post(() -> {
                WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        int screenWidth = QMUIDisplayHelper.getScreenWidth(this);
                        List<Rect> list = displayCutout.getBoundingRects();
                        for (Rect rect : list) {
                            // Only cutouts touching the top edge can overlap the top bar.
                            if (rect.top != 0) {
                                continue;
                            }
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topLayout.getLayoutParams();
                            // With a screen 1080 wide, a cutout ending at right=200 gives a left
                            // margin of 200, and one starting at left=900 gives a right margin of
                            // 180. A centred cutout matches neither side, and the loop still stops
                            // at it.
                            if (rect.right < screenWidth / 2) {
                                layoutParams.leftMargin = rect.right;
                            } else if (rect.left > screenWidth / 2) {
                                layoutParams.rightMargin = screenWidth - rect.left;
                            }
                            topLayout.setLayoutParams(layoutParams);
                            // Only the first top-edge cutout is applied.
                            break;
                        }
                    }
                }
            });
        }
    }

    private void initCamera() {
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);
        // Ties opening and closing the camera to this activity's lifecycle.
        cameraView.setLifecycleOwner(this);
        // The selector always hands one size back to the camera, so the capture size is fixed by
        // this choice.
        cameraView.setPictureSize(sizes -> {
            boolean highQuality = getIntent().getBooleanExtra(EXTRA_HIGH_QUALITY, false);
            if (!highQuality) {
                // Pick the exact view size, or else the closest one
                int width = cameraView.getWidth();
                int height = cameraView.getHeight();
                int diff = Integer.MAX_VALUE;
                int result = -1;
                Size bestSize = null;
                for (int i = 0; i < sizes.size(); i++) {
                    Size s = sizes.get(i);
                    if (s.getWidth() == width && s.getHeight() == height) {
                        bestSize = s;
                        break;
                    }

                    // Distance is the sum of width and height differences. For a 1080x1920 view,
                    // 1080x1440 scores 480 and 1200x1920 scores 120, so 1200x1920 wins. An exact
                    // match stops the search at once.
                    int d = Math.abs(s.getWidth() - width) + Math.abs(s.getHeight() - height);
                    if (diff > d) {
                        diff = d;
                        result = i;
                    }
                }
                if (bestSize == null) {
                    bestSize = sizes.get(result);
                }
                sizes = Collections.singletonList(bestSize);
            } else {
                // Largest available size
                Collections.sort(sizes);
                sizes = Collections.singletonList(sizes.get(sizes.size() - 1));
            }
            Timber.d(sizes.get(0).toString());
            return sizes;
        });
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(@NonNull CameraException exception) {
                Timber.e(exception);
            }

            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                Timber.d("onCameraOpened");
                if (cameraView.getFacing() == Facing.BACK) {
                    // Reapplies the saved flash state each time the back camera opens, including
                    // after cameraView.open() on retake or back press.
                    cameraView.setFlash("true".equals(flashToggle.getTag()) ? Flash.ON : Flash.OFF);
                }
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                // Stops the preview while the picture is processed; retake or back press reopens
                // it.
                cameraView.close();
                TakePhotoActivity.this.onPictureTaken(result.getData());
                // Ends the front fill light started by the capture button.
                lightFaceFlash(false);
            }

            @Override
            public void onOrientationChanged(int orientation) {
                Timber.d("orientation: %d", orientation);
                // Only 90 and 270 degrees count as landscape; 0 and 180 reset it to portrait.
                isLandscape = orientation == 90 || orientation == 270;
            }
        });
    }

    private void initListener() {
        flashToggle.setOnClickListener((v) -> {
            // The flash control is a frame wrapping a CheckBox as its first child; clicking the
            // frame toggles the box.
            CheckBox checkBox = (CheckBox) flashToggle.getChildAt(0);
            checkBox.toggle();

            // Stores the new state as a String so other code can test it with "true".equals(tag).
            v.setTag(String.valueOf(checkBox.isChecked()));

            cameraView.setFlash(checkBox.isChecked() ? Flash.ON : Flash.OFF);
        });
        faceToggle.setOnClickListener(v -> cameraView.toggleFacing());
        cancelBtn.setOnClickListener((v) -> onBackPressed());
        takeBtn.setOnClickListener((v) -> {
            // The mask and brightness rise before capture so a front-camera shot is lit; this
            // returns at once unless flash is on and the front camera is used.
            lightFaceFlash(true);
            cameraView.takePicture();
        });
    }

    @Override
    public void onBackPressed() {
        // With the result preview showing, back returns to the live camera instead of leaving the
        // activity.
        if (resultLayout.getVisibility() == View.VISIBLE) {
            cameraView.open();
            resultLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the editor started from onNext; its result intent is passed to this
        // activity's caller unchanged. Any other outcome keeps this activity open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void onPictureTaken(byte[] pictureBytes) {


        // Glide's submit().get() blocks until decoding ends, so this work runs on the io scheduler
        // and never on the main thread.
        Observable.<File>create((emitter) -> {
            // In landscape the preview's sides are swapped so the crop box follows the picture's
            // orientation.
            int width = isLandscape ? cameraView.getHeight() : cameraView.getWidth();
            int height = isLandscape ? cameraView.getWidth() : cameraView.getHeight();
            Timber.d("pictureSize: %s", cameraView.getPictureSize());

            long start = System.currentTimeMillis();

            Bitmap sourceBitmap = Glide.with(TakePhotoActivity.this)
                    .asBitmap()
                    .load(pictureBytes)
                    .submit()
                    .get();

            // Crop the picture to the preview's aspect ratio
            float scale = Math.min(sourceBitmap.getWidth() * 1.0f / width, sourceBitmap.getHeight() * 1.0f / height);
            // The compound assignments narrow back to int. For a 1080x1920 box and a 3000x4000
            // bitmap, scale = min(2.78, 2.083) = 2.083, which gives a 2250x4000 crop.
            width *= scale;
            height *= scale;

            // RGB_565 takes 2 bytes per pixel and has no alpha, which is enough for an opaque
            // JPEG.
            Bitmap dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(dstBitmap);
            Timber.d("picture bitmap width: %s, height: %s", sourceBitmap.getWidth(), sourceBitmap.getHeight());
            Timber.d("dst bitmap width: %s, height: %s", dstBitmap.getWidth(), dstBitmap.getHeight());

            // The offsets centre the crop. Continuing the example, xOffset = (3000 - 2250) / 2 =
            // 375 and yOffset = 0, so the source rect spans x 375 to 2625. The max with 0 keeps
            // the offsets from going negative.
            int xOffset = Math.max(sourceBitmap.getWidth() - dstBitmap.getWidth(), 0) / 2;
            int yOffset = Math.max(sourceBitmap.getHeight() - dstBitmap.getHeight(), 0) / 2;
            Rect srcRect = new Rect(xOffset, yOffset, sourceBitmap.getWidth() - xOffset, sourceBitmap.getHeight() - yOffset);
            Rect dstRect = new Rect(0, 0, dstBitmap.getWidth(), dstBitmap.getHeight());

            if (cameraView.getFacing() == Facing.FRONT) {
                // Mirror front camera pictures horizontally
                canvas.save();
                Matrix matrix = new Matrix();
                // Scaling by -1 about the canvas centre flips the drawn picture left to right
                // inside the same bounds.
                matrix.postScale(-1f, 1f, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
                canvas.setMatrix(matrix);
                canvas.drawBitmap(sourceBitmap, srcRect, dstRect, null);
                canvas.restore();
            } else {
                canvas.drawBitmap(sourceBitmap, srcRect, dstRect, null);
            }
            // The full-size source is freed once drawn; only the cropped bitmap is kept until it
            // is written.
            sourceBitmap.recycle();
            Timber.d("mem size: %s", Formatter.formatFileSize(this, dstBitmap.getByteCount()));

            // A random UUID name gives each capture its own cache file, so a retake does not
            // overwrite a file still in use.
            File dst = new File(getCacheDir(), UUID.randomUUID().toString());
            try (FileOutputStream out = new FileOutputStream(dst)) {
                // JPEG quality 100; the try-with-resources closes the stream before the bitmap is
                // freed and the file is emitted.
                dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            dstBitmap.recycle();
            Timber.d("storePicture time: %s", System.currentTimeMillis() - start);
            emitter.onNext(dst);
            emitter.onComplete();


        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered for disposal in onDestroy; the progress bar stays up until
                        // onComplete or onError.
                        TakePhotoActivity.this.disposable.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(File file) {
                        String path = getIntent().getStringExtra(EXTRA_PATH);
                        EditConfig editConfig = getIntent().getParcelableExtra(EXTRA_EDIT_CONFIG);
                        // Whether an EditConfig was passed decides between the editor and the
                        // built-in preview.
                        if (editConfig != null) {
                            try {
                                Intent intent = new IMGEditIntent()
                                        .srcPath(file.getAbsolutePath())
                                        .destPath(path)
                                        .editConfig(editConfig)
                                        .build(TakePhotoActivity.this);
                                // Request code 1 is what onActivityResult checks;
                                // overridePendingTransition(0, 0) opens the editor without an
                                // animation.
                                startActivityForResult(intent, 1);
                                overridePendingTransition(0, 0);
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                        } else {
                            resultLayout.setVisibility(View.VISIBLE);
                            Glide.with(TakePhotoActivity.this).load(file).into(resultIv);
                            // The listeners are set again on every capture so they capture the
                            // newest file.
                            reTake.setOnClickListener((view) -> {
                                resultLayout.setVisibility(View.GONE);
                                resultIv.setImageBitmap(null);
                                cameraView.open();
                            });
                            // Submitting copies the cache file to the EXTRA_PATH destination.
                            submit.setOnClickListener((view) -> saveImage(file.getAbsolutePath(), path));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Copies src to dst with FileChannel.transferTo on the io thread. On success it returns dst to
     * the caller under "result" and finishes.
     */
    final void saveImage(String src, String dst) {
        Observable.<String>create((emitter) -> {
            try (FileChannel inChannel = new FileInputStream(src).getChannel();
                 FileChannel outChannel = new FileOutputStream(dst).getChannel()
            ) {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
            emitter.onNext(dst);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Both buttons are disabled while copying so a second tap cannot start
                        // another copy; only onError enables them again.
                        TakePhotoActivity.this.disposable.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                        reTake.setEnabled(false);
                        submit.setEnabled(false);
                    }

                    @Override
                    public void onNext(String path) {
                        // The caller reads the final path from the "result" extra.
                        Intent intent = new Intent().putExtra("result", path);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        progressBar.setVisibility(View.GONE);
                        reTake.setEnabled(true);
                        submit.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Simulates a flash for the front camera by raising a mask over the screen and the window
     * brightness; it does nothing unless the flash tag is "true" and the front camera is active.
     */
    private void lightFaceFlash(boolean on) {
        if (!"true".equals(flashToggle.getTag()) || cameraView.getFacing() != Facing.FRONT) {
            return;
        }
        final WindowManager.LayoutParams attributes = getWindow().getAttributes();

        // Remember the original brightness so it can be restored
        if (faceMask.getTag() == null) {
            // Stored only while the tag is null, so a later call keeps the first saved brightness
            // instead of saving the raised value.
            faceMask.setTag(attributes.screenBrightness);
        }

        if (on) {
            // A 100 ms fade from transparent to opaque drives both the mask alpha and the
            // brightness.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
            valueAnimator.setDuration(100);
            valueAnimator.addUpdateListener((value) -> {
                float s = (float) value.getAnimatedValue();
                faceMask.setAlpha(s);

                if (faceMask.getTag() != null) {
                    // Brightness is interpolated from the remembered value up to full brightness
                    // as the mask fades in. For example, a stored 0.4 at s = 0.5 gives 0.4 + 0.6 ×
                    // 0.5 = 0.7. The default (-1, no override) has no level to start from, so it
                    // goes to full brightness at once.
                    float from = (float) faceMask.getTag();
                    attributes.screenBrightness = from < 0 ? 1f : from + (1 - from) * s;
                    getWindow().setAttributes(attributes);
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The mask becomes visible when the fade starts, at alpha 0, so it does not
                    // flash in fully opaque.
                    faceMask.setVisibility(View.VISIBLE);
                }
            });
            valueAnimator.start();
        } else {
            // After a 200 ms delay the saved brightness is put back and the mask hidden; the tag
            // keeps the saved value for the next capture.
            faceMask.postDelayed(() -> {
                if (faceMask.getTag() != null) {
                    attributes.screenBrightness = (float) faceMask.getTag();
                    getWindow().setAttributes(attributes);
                }
                faceMask.setVisibility(View.GONE);
            }, 200);
        }

    }
}
