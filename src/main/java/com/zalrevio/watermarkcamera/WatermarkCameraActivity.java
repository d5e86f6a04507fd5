/*
 * Runs a camera screen whose settings and events live in static fields, so callers configure it
 * through static calls before and while it is open. setCameraParams and setWatermarkCameraCallback
 * belong before open: onCreate reads the params once, and every button calls the callback
 * directly. updateSyncState and updateWatermarkConfig reach the open screen through current. A
 * take disables input, the camera delivers picture bytes, and storePicture crops them to the
 * preview, draws the watermark in, writes the file and reports the path.
 */
package com.zalrevio.watermarkcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.size.SizeSelectors;
import com.zalrevio.watermarkcamera.bean.CameraParams;
import com.zalrevio.watermarkcamera.bean.SyncStateParams;
import com.zalrevio.watermarkcamera.bean.WatermarkConfig;
import com.zalrevio.watermarkcamera.util.GlideRoundTransform;
import com.zalrevio.watermarkcamera.view.CameraContainer;
import com.zalrevio.watermarkcamera.view.IconCheckBox;
import com.zalrevio.watermarkcamera.view.TakeButton;
import com.zalrevio.watermarkcamera.view.WatermarkView;

import java.io.File;
import java.io.FileOutputStream;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * 水印相机：预览上叠一个可拖动、随手机方向转动的水印，拍下的照片画入水印后存到 storeDirectory。
 * Driven statically: the caller sets the params and the callback, then opens it.
 */
public class WatermarkCameraActivity extends AppCompatActivity {
    /**
     * Starts as an empty CameraParams, so updateWatermarkConfig has something to store into before
     * any params are set; setCameraParams replaces it whole.
     */
    private static CameraParams cameraParams = new CameraParams();
    private static WatermarkCameraCallback callback;
    /**
     * The open screen, for the static calls.
     */
    private static WatermarkCameraActivity current;

    private CameraContainer cameraContainer;
    private CameraView cameraView;
    private WatermarkView watermarkView;
    private TakeButton takeButton;
    private ImageView thumbnail;
    private ImageView syncButton;
    private TextView syncStateText;
    private TextView syncFailText;
    private final CompositeDisposable disposable = new CompositeDisposable();

    public static boolean isOpened() {
        return current != null;
    }

    public static void setCameraParams(CameraParams params) {
        cameraParams = params;
    }

    public static void setWatermarkCameraCallback(WatermarkCameraCallback watermarkCameraCallback) {
        callback = watermarkCameraCallback;
    }

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, WatermarkCameraActivity.class));
    }

    public static void close() {
        if (current != null) {
            current.finish();
        }
    }

    public static void updateSyncState(SyncStateParams params) {
        if (current != null) {
            current.showSyncState(params);
        }
    }

    public static void updateWatermarkConfig(WatermarkConfig config) {
        // Stored in the params first, so a screen opened later also starts with this config.
        cameraParams.setWatermarkConfig(config);
        if (current != null) {
            current.watermarkView.setConfig(config);
            current.cameraContainer.adjustPosition();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watermarkcamera_activity);
        // Lets the static update calls reach this screen until onDestroy clears it.
        current = this;
        cameraContainer = findViewById(R.id.watermarkcamera_container);
        cameraView = findViewById(R.id.watermarkcamera_camera);
        watermarkView = findViewById(R.id.watermark_view);
        takeButton = findViewById(R.id.watermarkcamera_take);
        thumbnail = findViewById(R.id.watermarkcamera_thumbnail);
        syncButton = findViewById(R.id.watermarkcamera_sync);
        syncStateText = findViewById(R.id.watermarkcamera_sync_state);
        syncFailText = findViewById(R.id.watermarkcamera_sync_fail);
        IconCheckBox flashToggle = findViewById(R.id.watermarkcamera_flash);
        View settingButton = findViewById(R.id.watermarkcamera_setting);
        // Read once here for the views; storePicture reads the static params again for each
        // picture.
        CameraParams params = cameraParams;

        watermarkView.setConfig(params.getWatermarkConfig());
        showThumbnail(params.getThumbnail());
        loadSyncIcon(params.getSyncButtonIconPath());
        settingButton.setVisibility(params.isHideWatermarkSettingButton() ? View.GONE : View.VISIBLE);
        findViewById(R.id.watermarkcamera_sync_layout).setVisibility(params.isHideSyncButton() ? View.GONE : View.VISIBLE);

        cameraView.setLifecycleOwner(this);
        // High quality takes the largest picture; otherwise the largest that fits the screen.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The or falls back to the smallest size when no picture size fits within the screen's
        // width and height.
        cameraView.setPictureSize(params.isHighQuality() ? SizeSelectors.biggest()
                : SizeSelectors.or(SizeSelectors.and(SizeSelectors.maxWidth(metrics.widthPixels),
                SizeSelectors.maxHeight(metrics.heightPixels), SizeSelectors.biggest()), SizeSelectors.smallest()));
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(@NonNull CameraException exception) {
                Timber.e(exception);
                // Re-enables input so a failed capture does not leave the take button off.
                setTaking(false);
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                storePicture(result.getData());
            }
        });

        flashToggle.setOnClickListener(v -> {
            flashToggle.toggle();
            cameraView.setFlash(flashToggle.isChecked() ? Flash.ON : Flash.OFF);
        });
        takeButton.setOnTakeButtonClickListener(mode -> {
            // Input stays off until storePicture finishes or fails, so a second tap cannot start
            // an overlapping capture.
            setTaking(true);
            cameraView.takePicture();
        });
        findViewById(R.id.watermarkcamera_close).setOnClickListener(v -> onBackPressed());
        thumbnail.setOnClickListener(v -> callback.onThumbnailClick());
        settingButton.setOnClickListener(v -> callback.onWatermarkSettingClick());
        syncButton.setOnClickListener(v -> callback.onSyncClick());
        syncFailText.setOnClickListener(v -> callback.onSyncFailClick());
    }

    @Override
    public void onBackPressed() {
        // Reported before the screen closes; the close button routes here too.
        callback.onClose();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops the storing chain from delivering to this finished screen.
        disposable.dispose();
        // Clears the static reference only if it still points here, so a newer screen created
        // before this one is destroyed stays reachable.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    /**
     * While a picture is taken and stored, the watermark keeps its place and orientation and the
     * take button is off.
     */
    private void setTaking(boolean taking) {
        cameraContainer.setEnabled(!taking);
        takeButton.setEnabled(!taking);
    }

    /**
     * The picture is cut to what the container showed, the watermark is drawn in where it stands
     * on the screen, and the photo is stored as a JPEG (quality ratio × 100, full when unset).
     */
    private void storePicture(byte[] data) {
        CameraParams params = cameraParams;
        // A negative orientation counts as 0; 90 and 270 mean the phone was held sideways.
        int orientation = Math.max(cameraContainer.getOrientation(), 0);
        boolean landscape = orientation == 90 || orientation == 270;
        // Read here on the main thread before the work below moves partly off it.
        int containerWidth = cameraContainer.getWidth();
        int containerHeight = cameraContainer.getHeight();
        disposable.add(Observable.fromCallable(() -> {
            // Upright as the phone was held: the container's sides swap when it was turned.
            Bitmap picture = Glide.with(getApplicationContext()).asBitmap().load(data).submit().get();
            int width = landscape ? containerHeight : containerWidth;
            int height = landscape ? containerWidth : containerHeight;
            // The smaller ratio fits the container's shape inside the picture; e.g. a 3000×4000
            // picture and a 1080×1920 container give min(2.78, 2.08) = 2.08, so the photo is
            // 2250×4000 and the picture is drawn at x = -375, cutting 375 px from each side.
            float scale = Math.min(picture.getWidth() * 1f / width, picture.getHeight() * 1f / height);
            Bitmap photo = Bitmap.createBitmap(Math.round(width * scale), Math.round(height * scale), Bitmap.Config.ARGB_8888);
            new Canvas(photo).drawBitmap(picture, (photo.getWidth() - picture.getWidth()) / 2, (photo.getHeight() - picture.getHeight()) / 2, null);
            return photo;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(photo -> {
                    // Into the container's frame: turned back by the phone's orientation, scaled.
                    float scale = photo.getWidth() * 1f / (landscape ? containerHeight : containerWidth);
                    // Back on the main thread because the watermark view is read and drawn here;
                    // the scale maps container px to photo px, 2.08 in the example above.
                    Canvas canvas = new Canvas(photo);
                    // Read bottom-up, these steps take a point in container coordinates, center it
                    // on the container, scale it to photo px, turn it by the phone's orientation
                    // and move it to the photo center; e.g. at orientation 0 a container point (x,
                    // y) lands at (x × scale, y × scale).
                    canvas.translate(photo.getWidth() / 2f, photo.getHeight() / 2f);
                    canvas.rotate(orientation);
                    canvas.scale(scale, scale);
                    canvas.translate(-containerWidth / 2f, -containerHeight / 2f);
                    // Then into the watermark's own frame: its layout position plus its drag
                    // offset, turned by its rotation about its center, as the view is shown on
                    // screen.
                    canvas.translate(watermarkView.getLeft() + watermarkView.getTranslationX(), watermarkView.getTop() + watermarkView.getTranslationY());
                    canvas.rotate(watermarkView.getRotation(), watermarkView.getWidth() / 2f, watermarkView.getHeight() / 2f);
                    watermarkView.draw(canvas);
                    return photo;
                })
                .observeOn(Schedulers.io())
                .map(photo -> {
                    // Without a store directory the photo goes to the app cache; file names are
                    // the current time in ms.
                    File directory = params.getStoreDirectory() == null ? getCacheDir() : new File(params.getStoreDirectory());
                    directory.mkdirs();
                    File file = new File(directory, System.currentTimeMillis() + ".jpg");
                    // ratio is a fraction: e.g. 0.85 gives quality 85, and zero or less gives full
                    // quality 100.
                    int quality = params.getRatio() > 0 ? (int) (params.getRatio() * 100) : 100;
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        photo.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    }
                    // Recycled once written; only the path goes on to the next step.
                    photo.recycle();
                    return file.getAbsolutePath();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(path -> {
                    setTaking(false);
                    showThumbnail(path);
                    callback.onTakePicture(path);
                }, e -> {
                    // Any failure in the chain is logged and input comes back, but no path is
                    // reported.
                    Timber.e(e);
                    setTaking(false);
                }));
    }

    private void showThumbnail(String path) {
        // A null or empty path keeps the current thumbnail.
        if (!TextUtils.isEmpty(path)) {
            Glide.with(this).load(path).transform(new GlideRoundTransform(this)).into(thumbnail);
        }
    }

    private void loadSyncIcon(String path) {
        if (!TextUtils.isEmpty(path)) {
            Glide.with(this).load(path).into(syncButton);
        }
    }

    private void showSyncState(SyncStateParams params) {
        loadSyncIcon(params.getSyncButtonIconPath());
        syncStateText.setText(params.getSyncStateText());
        // Each text view is hidden when its text is null or empty.
        syncStateText.setVisibility(TextUtils.isEmpty(params.getSyncStateText()) ? View.GONE : View.VISIBLE);
        syncFailText.setText(params.getSyncFailText());
        syncFailText.setVisibility(TextUtils.isEmpty(params.getSyncFailText()) ? View.GONE : View.VISIBLE);
    }
}
