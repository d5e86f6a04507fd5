/*
 * Takes one frame of the real screen through MediaProjection and saves a JPEG crop of the web
 * view. startCapture keeps the params and callback and asks the user for consent. onActivityResult
 * receives the consent result and either cancels or starts the capture; on Android 10 and later it
 * first starts CaptureService and captures only once the service is in the foreground. capture
 * mirrors the display into an ImageReader, saves the first frame, then releases the display,
 * reader, projection and service. The callback is answered once and then cleared, so later results
 * are ignored.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.zalrevio.core.base.CallbackWrapper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * A screenshot that also holds video surfaces: the screen is captured through MediaProjection
 * (the user allows it first) and the web view's region, or a part of it, is saved as JPEG.
 */
public class ScreenshotVideoHelper {
    private static final int REQUEST_CODE = 1001;

    private final View webView;
    private final CordovaInterface cordova;
    private Params params;
    private CallbackWrapper callback;
    private MediaProjection projection;

    public ScreenshotVideoHelper(View webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
    }

    public void startCapture(CordovaPlugin plugin, Params params, CallbackWrapper callback) {
        this.params = params;
        this.callback = callback;
        MediaProjectionManager manager = (MediaProjectionManager) cordova.getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Passing the plugin routes the consent result back to that plugin's onActivityResult.
        cordova.startActivityForResult(plugin, manager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other requests, and any result that arrives after the callback has already been
        // answered.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.cancel("用户取消了截屏");
            callback = null;
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // a media projection needs a foreground service from Android 10 on
            CaptureService.onForeground = () -> capture(resultCode, data);
            // The service's onStartCommand runs the stored Runnable right after startForeground,
            // so the projection is created only once the service is in the foreground.
            cordova.getActivity().startForegroundService(new Intent(cordova.getActivity(), CaptureService.class));
        } else {
            capture(resultCode, data);
        }
    }

    private void capture(int resultCode, Intent data) {
        try {
            MediaProjectionManager manager = (MediaProjectionManager) cordova.getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(resultCode, data);
            DisplayMetrics metrics = new DisplayMetrics();
            cordova.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            // The reader uses the full real resolution in RGBA so a frame matches the screen pixel
            // for pixel; its two buffers let acquireLatestImage drop a stale frame.
            ImageReader reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
            VirtualDisplay display = projection.createVirtualDisplay("screenshotForVideo", metrics.widthPixels, metrics.heightPixels,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
            reader.setOnImageAvailableListener(r -> {
                Image image = r.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // Removing the listener at once stops later frames from being saved; only the
                // first non-null frame is used.
                r.setOnImageAvailableListener(null, null);
                try {
                    save(image);
                } catch (Exception e) {
                    finish(e.toString());
                } finally {
                    // Runs after both success and failure, so the display, reader, projection and
                    // service are released after this frame.
                    image.close();
                    display.release();
                    r.close();
                    destroy();
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            // A failure before any frame arrives, such as getMediaProjection throwing, answers
            // with the error and releases what was set up.
            finish(e.toString());
            destroy();
        }
    }

    private void save(Image image) throws Exception {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // Rows can carry padding beyond width × pixelStride; e.g. width 1080, pixelStride 4 and
        // rowStride 4352 give 32 bytes, so the bitmap is 1088 px wide and matches the buffer
        // layout for copyPixelsFromBuffer.
        int rowPadding = plane.getRowStride() - plane.getPixelStride() * image.getWidth();
        Bitmap screen = Bitmap.createBitmap(image.getWidth() + rowPadding / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        screen.copyPixelsFromBuffer(buffer);
        int[] location = new int[2];
        webView.getLocationOnScreen(location);
        int width = params.width > 0 ? params.width : webView.getWidth();
        int height = params.height > 0 ? params.height : webView.getHeight();
        // The crop starts at the web view's on-screen position offset by x/y and must lie inside
        // the screen bitmap; otherwise createBitmap throws and the error is answered.
        Bitmap region = Bitmap.createBitmap(screen, location[0] + params.x, location[1] + params.y, width, height);
        File file = new File(params.path);
        // Creates any missing parent folders; an existing file at the path is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            region.compress(Bitmap.CompressFormat.JPEG, params.ratio, out);
        }
        screen.recycle();
        region.recycle();
        // Answers only after the stream is closed, so the file at the path sent is complete.
        finish(null);
    }

    /**
     * Sends the path, or the error when there is one.
     */
    private void finish(String error) {
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.success(params.path);
        } else {
            callback.defError(error);
        }
        // Cleared so the call is answered once; any later finish does nothing.
        callback = null;
    }

    public void destroy() {
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        // Stopping the service when it is not running, as before Android 10, has no effect.
        cordova.getActivity().stopService(new Intent(cordova.getActivity(), CaptureService.class));
    }

    /**
     * The region in px of the web view (the whole web view when width/height are not set) and
     * the JPEG quality.
     */
    public static class Params {
        public int x;
        public int y;
        public int width;
        public int height;
        public int ratio = 80;
        public String path;
    }

    /**
     * The foreground service of type mediaProjection that holds the capture.
     */
    public static class CaptureService extends Service {
        /**
         * Set by onActivityResult before the service starts; it runs once and is then cleared, so
         * a repeated start command does not capture again.
         */
        static Runnable onForeground;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("screen_capture", "截屏", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, "screen_capture")
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setContentTitle("正在截屏")
                    .build();
            // The projection needs the service to be in the foreground with the mediaProjection
            // type; this three-argument form needs Android 10, the only case in which the service
            // is started.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            if (onForeground != null) {
                onForeground.run();
                onForeground = null;
            }
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
