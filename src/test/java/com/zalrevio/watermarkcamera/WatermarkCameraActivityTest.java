/*
 * Drives the watermark camera under Robolectric the way a caller would: the static params and
 * callback are set, the activity is opened from a host, and the intent it starts is launched. One
 * test checks that a taken picture is stored cropped to the container's shape with the watermark
 * drawn on it, upright for the phone's orientation. The other checks each button's callback, the
 * static update and close entry points, and the hidden-button params. TextCanvas fills a static
 * list that every helper clears before reading it. calls logs callbacks in order, and take reads
 * the path at the size the list had before the picture.
 */
package com.zalrevio.watermarkcamera;

import static com.zalrevio.app.PageBridge.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraDevice;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Flash;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.watermarkcamera.bean.CameraParams;
import com.zalrevio.watermarkcamera.bean.SyncStateParams;
import com.zalrevio.watermarkcamera.bean.WatermarkConfig;
import com.zalrevio.watermarkcamera.view.CameraContainer;
import com.zalrevio.watermarkcamera.view.WatermarkView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The watermark camera as the image picker drives it: params from the page's JSON, a callback,
 * open. Robolectric has no camera: where the device would deliver a picture, the test hands
 * CameraView a JPEG (CameraDevice). Robolectric draws no text into bitmaps, so the text drawn on
 * each canvas is recorded with the canvas's size (TextCanvas).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WatermarkCameraActivityTest.TextCanvas.class)
public class WatermarkCameraActivityTest {

    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Static and shared by every canvas and both tests, so open, watermarkTexts and take clear
         * it before reading to keep earlier draws out.
         */
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            // Each entry is "WxH text", for example "600x800 " plus the text. The size part holds
            // no space, so watermarkTexts can strip it at the first space.
            drawn.add(getWidth() + "x" + getHeight() + " " + text);
            // Still delegates, so the legacy shadow's own record of the draw is kept.
            super.drawText(text, x, y, paint);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Passed as storeDirectory, and the first test asserts the photo's parent is exactly this
     * directory.
     */
    private final File store = new File(app.getCacheDir(), "watermark");
    /**
     * Each button callback appends a fixed tag and onTakePicture appends the stored path, so the
     * test can compare the order of events.
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<WatermarkCameraActivity> controller;
    private WatermarkCameraActivity activity;
    private Sensor accelerometer;

    /**
     * Order matters: the sensor is registered and the statics are set before the activity is built
     * from the started intent.
     */
    private void open(String params) throws Exception {
        TextCanvas.drawn.clear();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Kept in a field so the first test can later send a reading from this same sensor.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        WatermarkCameraActivity.setCameraParams(GsonInit.fromJson(new JSONObject(params), CameraParams.class));
        WatermarkCameraActivity.setWatermarkCameraCallback(new WatermarkCameraCallback() {
            public void onThumbnailClick() { calls.add("thumbnail"); }
            public void onWatermarkSettingClick() { calls.add("setting"); }
            public void onSyncClick() { calls.add("sync"); }
            public void onSyncFailClick() { calls.add("syncFail"); }
            public void onTakePicture(String path) { calls.add(path); }
            public void onClose() { calls.add("close"); }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // This only starts an intent on the host. Robolectric doesn't launch it, so it is taken
        // from the shadow and built here.
        WatermarkCameraActivity.open(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(WatermarkCameraActivity.class, intent).setup();
        activity = controller.get();
        // The orientation sensor starts after 500 ms; without a reading portrait is taken 300 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void closeIt() {
        // Skips the close when a test has already closed the controller itself and cleared it.
        if (controller != null) {
            controller.close();
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs the work the click posted to the main looper, so the asserts see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the watermark view draws now. */
    private List<String> watermarkTexts() {
        WatermarkView watermark = view(R.id.watermark_view);
        TextCanvas.drawn.clear();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero size, as for
        // a view that has no size yet.
        watermark.draw(new Canvas(Bitmap.createBitmap(Math.max(watermark.getWidth(), 1), Math.max(watermark.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        List<String> texts = new ArrayList<>();
        for (String drawn : TextCanvas.drawn) {
            // Drops the "WxH " prefix. Any spaces inside the text itself are kept.
            texts.add(drawn.substring(drawn.indexOf(' ') + 1));
        }
        return texts;
    }

    /** The take button, the device's picture, until the photo is stored; gives the photo. */
    private File take(int width, int height) throws Exception {
        View button = view(R.id.watermarkcamera_take);
        // A down and up touch at (10,10) press the button as a finger would.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // From the press until the photo is stored, the button must stay disabled.
        assertFalse(button.isEnabled());
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid blue picture saved at quality 100 keeps its middle pixel near pure blue, which
        // the first test checks.
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // Cleared here so that afterwards the list holds only the texts drawn onto the photo.
        TextCanvas.drawn.clear();
        int before = calls.size();
        // Hands CameraView the JPEG as if the device had delivered it.
        CameraDevice.pictureTaken(view(R.id.watermarkcamera_camera), jpeg.toByteArray());
        // Waits until a callback has added an entry. For a take, that entry is the stored photo's
        // path.
        until(() -> calls.size() > before);
        assertTrue(button.isEnabled());
        return new File(calls.get(before));
    }

    @Test
    public void aTakeStoresThePhotoWithTheWatermarkAsThePhoneIsHeld() throws Exception {
        open("{storeDirectory:'" + store + "', ratio:0.8, watermarkConfig:{textColumns:["
                + "{text:'张三', textColor:'#FFFFFF'}, {text:'上海 2024-05-01', textColor:'#FFCC00'}], textBackground:'#66000000'}}");
        assertTrue(WatermarkCameraActivity.isOpened());
        assertEquals(Arrays.asList("张三", "上海 2024-05-01"), watermarkTexts());
        WatermarkView watermark = view(R.id.watermark_view);
        assertEquals(1f, watermark.getAlpha(), 0.001);

        // Portrait: a 600x800 picture is cut to the container's shape, the watermark drawn on it.
        CameraContainer container = view(R.id.watermarkcamera_container);
        File photo = take(600, 800);
        assertEquals(store, photo.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // The photo is the container's shape scaled to fit inside the picture. For a 400x500
        // container, scale = min(600/400, 800/500) = 1.5, giving a 600x750 photo.
        float scale = Math.min(600f / container.getWidth(), 800f / container.getHeight());
        assertEquals(Math.round(container.getWidth() * scale), saved.getWidth());
        assertEquals(Math.round(container.getHeight() * scale), saved.getHeight());
        int middle = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The middle pixel is the camera's blue picture, not the watermark or a fill.
        assertTrue(Color.blue(middle) > 240 && Color.red(middle) < 16);
        String size = saved.getWidth() + "x" + saved.getHeight() + " ";
        // Both columns are drawn in order onto a canvas exactly the photo's size.
        assertEquals(Arrays.asList(size + "张三", size + "上海 2024-05-01"), TextCanvas.drawn);
        ImageView thumbnail = view(R.id.watermarkcamera_thumbnail);
        // The thumbnail arrives after the take's callback, so the test waits for it.
        until(() -> thumbnail.getDrawable() != null);
        // the rounded thumbnail has alpha, so outside its corners is transparent, not black
        assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().hasAlpha());

        // Turned to 90 degrees: the watermark turns back, the picture comes upright as 800x600.
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{-SensorManager.GRAVITY_EARTH, 0, 0}).build();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(event);
        assertEquals(90, container.getOrientation());
        assertEquals(-90f, watermark.getRotation(), 0.001);
        saved = BitmapFactory.decodeFile(take(800, 600).getPath());
        // Width and height swap. For a 400x500 container, scale = min(800/500, 600/400) = 1.5,
        // giving a 750x600 photo.
        scale = Math.min(800f / container.getHeight(), 600f / container.getWidth());
        assertEquals(Math.round(container.getHeight() * scale), saved.getWidth());
        assertEquals(Math.round(container.getWidth() * scale), saved.getHeight());
        // The watermark is drawn again on the rotated photo, once per column, on a canvas of the
        // rotated photo's size.
        assertEquals(2, TextCanvas.drawn.size());
        assertTrue(TextCanvas.drawn.get(0).startsWith(saved.getWidth() + "x" + saved.getHeight()));
    }

    @Test
    public void eachButtonCallsItsCallbackUpdatesShowAndCloseEndsIt() throws Exception {
        // With no watermarkConfig the watermark view draws no text.
        open("{storeDirectory:'" + store + "'}");
        assertEquals(Arrays.asList(), watermarkTexts());
        click(R.id.watermarkcamera_thumbnail);
        click(R.id.watermarkcamera_setting);
        click(R.id.watermarkcamera_sync);
        // One click on the flash button turns the flash from its opening state to ON.
        click(R.id.watermarkcamera_flash);
        assertEquals(Flash.ON, ((CameraView) view(R.id.watermarkcamera_camera)).getFlash());

        // The page's updates, on the UI thread as the plugin runs them.
        TextView fail = view(R.id.watermarkcamera_sync_fail);
        assertEquals(View.GONE, fail.getVisibility());
        // Called directly on the test thread, which is the main looper's thread under Robolectric.
        WatermarkCameraActivity.updateSyncState(GsonInit.fromJson(new JSONObject("{syncStateText:'同步中', syncFailText:'2张失败'}"), SyncStateParams.class));
        assertEquals("同步中", ((TextView) view(R.id.watermarkcamera_sync_state)).getText().toString());
        assertEquals("2张失败", fail.getText().toString());
        // The fail text is clicked after the update sets it, and its callback comes after sync's
        // in the log.
        click(R.id.watermarkcamera_sync_fail);
        WatermarkCameraActivity.updateWatermarkConfig(GsonInit.fromJson(new JSONObject(
                "{textColumns:[{text:'李四', textColor:'#FF0000'}], textAlignment:'right'}"), WatermarkConfig.class));
        assertEquals(Arrays.asList("李四"), watermarkTexts());

        // Called without the idle helper: the close tag and isFinishing are checked right after.
        view(R.id.watermarkcamera_close).performClick();
        // The flash click adds nothing, because no callback is tied to it.
        assertEquals(Arrays.asList("thumbnail", "setting", "sync", "syncFail", "close"), calls);
        assertTrue(activity.isFinishing());
        // isOpened turns false only after the controller takes the activity through destruction,
        // so the controller is closed and cleared first.
        controller.close();
        controller = null;
        assertFalse(WatermarkCameraActivity.isOpened());

        // Opened again with both buttons hidden; close() from the page finishes it.
        open("{hideSyncButton:true, hideWatermarkSettingButton:true}");
        assertEquals(View.GONE, view(R.id.watermarkcamera_setting).getVisibility());
        assertEquals(View.GONE, view(R.id.watermarkcamera_sync_layout).getVisibility());
        // The static close finishes the open activity without any click.
        WatermarkCameraActivity.close();
        assertTrue(activity.isFinishing());
    }
}
