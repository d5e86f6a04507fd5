/*
 * Starts the image editor through IMGEditIntent on a freshly written 400x300 green PNG and drives
 * it through touches and clicks on its views. Test coordinates are image pixels: start works out
 * the fit scale and centering offsets, and touch and onScreen turn image points into canvas points
 * with them. Native drawing is invisible under Robolectric, so shapes and paths are checked from
 * the canvas shadow's call history, by drawing a view into a fresh bitmap. result checks the
 * activity's result code and extra, then decodes the saved file.
 */
package me.alnerix.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import me.alnerix.imaging.view.IMGStickerTextView;
import me.alnerix.imaging.view.IMGView;

/**
 * The editor as IMGEditIntent starts it, on a 400x300 image, driven through its screen. Robolectric
 * draws no shapes into bitmaps, so what the tools draw is read from the screen's canvas calls.
 */
@RunWith(RobolectricTestRunner.class)
public class IMGEditActivityTest {

    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    /**
     * Both the IMGEditIntent destination and the path result expects back in the "result" extra.
     */
    private final File dest = new File(dir, "dest.jpg");
    private IMGEditActivity activity;
    private IMGView canvas;
    // How the image is fitted to the canvas.
    private float scale, left, top;

    private void start(EditConfig config) throws Exception {
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        File src = new File(dir, "src.png");
        // The source is rewritten on every start, so each test begins from the same plain image.
        try (FileOutputStream out = new FileOutputStream(src)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent;
        // build gives null within 400 ms of the last intent it gave
        while ((intent = new IMGEditIntent().srcPath(src.getPath()).destPath(dest.getPath()).editConfig(config)
                .build(RuntimeEnvironment.getApplication())) == null) {
            // A 50 ms sleep between tries waits out the window without spinning.
            Thread.sleep(50);
        }
        activity = Robolectric.buildActivity(IMGEditActivity.class, intent).setup().get();
        idle();
        canvas = activity.findViewById(R.id.image_canvas);
        // Fit-inside scale, centered. For an 800x800 canvas, scale = min(2, 2.67) = 2, left = 0,
        // top = (800 - 600) / 2 = 100.
        scale = Math.min(canvas.getWidth() / 400f, canvas.getHeight() / 300f);
        left = (canvas.getWidth() - 400 * scale) / 2;
        top = (canvas.getHeight() - 300 * scale) / 2;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A one-finger drag on the canvas, from and to points of the image. */
    private void drag(float x0, float y0, float x1, float y1) {
        // A single move event, so the tool sees one jump from start to end.
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void touch(int action, float x, float y) {
        // Maps an image point to canvas pixels. For an 800x800 canvas, image (50,50) lands at
        // (100,200).
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, left + x * scale, top + y * scale, 0));
    }

    private static ShadowLegacyCanvas draw(View view) {
        // Sized to the view, so the view must already have a non-zero size or createBitmap fails.
        Canvas c = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(c);
        return Shadow.extract(c);
    }

    private ShadowLegacyCanvas drawShapes() {
        // The shape layer is reached as the first child of the canvas's first child.
        return draw(((ViewGroup) canvas.getChildAt(0)).getChildAt(0));
    }

    /** Rects are drawn natively, out of sight: a focused one is read from its corner anchors. */
    private RectF focusedRect() {
        ShadowLegacyCanvas shapes = drawShapes();
        // Circle 0 is read as the top-left anchor and circle 6 as the bottom-right one.
        return new RectF(shapes.getDrawnCircle(0).centerX, shapes.getDrawnCircle(0).centerY,
                shapes.getDrawnCircle(6).centerX, shapes.getDrawnCircle(6).centerY);
    }

    private RectF onScreen(float l, float t, float r, float b) {
        return new RectF(left + l * scale, top + t * scale, left + r * scale, top + b * scale);
    }

    private Bitmap result() {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result extra must carry the destination path, not some other file.
        assertEquals(dest.getPath(), shadowOf(activity).getResultIntent().getStringExtra("result"));
        return BitmapFactory.decodeFile(dest.getPath());
    }

    @Test
    public void doodleTextRectAndCropAreSavedAtTheCroppedSize() throws Exception {
        EditConfig config = new EditConfig();
        config.setCropAspectRatio("1:1");
        // With high quality, the saved size is in image pixels: 200x200 here, against the shown
        // size in the free-crop test.
        config.setHighQuality(true);
        start(config);

        click(R.id.image_mode_doodle);
        click(R.id.image_color_blue);
        drag(50, 50, 150, 100);
        ShadowLegacyCanvas screen = draw(canvas);
        // Exactly one path, in the picked blue, so the drag made a single stroke.
        assertEquals(1, screen.getPathPaintHistoryCount());
        assertEquals(activity.getResources().getColor(R.color.image_blue), screen.getDrawnPathPaint(0).getColor());

        click(R.id.image_mode_text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("你好");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The text sticker is added as the canvas's second child.
        IMGStickerTextView text = (IMGStickerTextView) canvas.getChildAt(1);
        assertEquals("你好", text.getText());
        assertTrue(text.isShowing());

        click(R.id.image_mode_shape);
        drag(240, 180, 340, 270);
        // A tap with no movement on the rect's corner focuses the rect and takes focus off the
        // text.
        drag(240, 180, 240, 180);
        assertEquals(onScreen(240, 180, 340, 270), focusedRect());
        assertFalse(text.isShowing());

        // The 1:1 frame starts as the image's middle square, 300x300; its corner is pulled in to 200x200.
        click(R.id.image_mode_crop);
        // The 1:1 square runs from (50,0) to (350,300). Pulling its bottom-right corner by
        // (-100,-20) leaves 200 wide, and the ratio forces 200 high.
        drag(350, 300, 250, 280);
        click(R.id.image_done);
        Bitmap saved = result();
        assertEquals(200, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void textMovesWithOneFingerScalesWithTwoAndUndoRemovesIt() throws Exception {
        start(new EditConfig());
        click(R.id.image_mode_text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Hi");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        IMGStickerTextView text = (IMGStickerTextView) canvas.getChildAt(1);
        // The sticker's center, in canvas coordinates, so raw events are used here rather than
        // touch.
        float x = text.getX() + text.getWidth() / 2f, y = text.getY() + text.getHeight() / 2f;

        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 40, y + 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 40, y + 20, 0));
        // The one-finger move by (40,20) must shift the sticker by exactly that.
        assertEquals(40, text.getTranslationX(), 0.01);
        assertEquals(20, text.getTranslationY(), 0.01);

        int width = text.getWidth();
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A second pointer goes down, with index 1 packed into the action. The fingers are at x 10
        // and 30.
        text.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20));
        text.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 20));
        // The span grows from 20 to 40, so the sticker's scale doubles to 2.
        text.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 40));
        assertEquals(2, text.getScale(), 0.01);
        // Its laid-out width doubles too, within 2 pixels.
        assertEquals(width * 2, text.getWidth(), 2);

        click(R.id.image_undo);
        // Undo removes the sticker, leaving only the canvas's first child.
        assertEquals(1, canvas.getChildCount());
    }

    private static MotionEvent twoFingers(int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Both fingers share y = 10 and differ only in x, so the distance between them equals
            // span.
            coords[i].x = 10 + i * span;
            coords[i].y = 10;
        }
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void shapeHandleFollowsTheLastTouchAndUndoDeletesTheFocusedShape() throws Exception {
        start(new EditConfig());
        click(R.id.image_mode_shape);
        click(R.id.image_shape_oval);
        drag(100, 100, 200, 200);
        // Exactly one oval drawn means the oval tool made one shape.
        assertEquals(1, drawShapes().getOvalPaintHistoryCount());
        click(R.id.image_shape_rect);
        drag(250, 150, 330, 250);

        // One move of the bottom-right handle: the corner lands where the finger is.
        drag(330, 250, 370, 280);
        assertEquals(onScreen(250, 150, 370, 280), focusedRect());

        click(R.id.image_undo);
        // A tap on the old corner after undo finds no shape there, so no anchor circles are drawn.
        drag(370, 280, 370, 280);
        assertFalse(drawShapes().hasDrawnCircle());
        // The first undo removed only the focused rect, and the oval remains until the second
        // undo.
        assertEquals(1, drawShapes().getOvalPaintHistoryCount());
        click(R.id.image_undo);
        assertEquals(0, drawShapes().getOvalPaintHistoryCount());
    }

    @Test
    public void limitsAutoSelectedFreeCropAndScreenSize() throws Exception {
        EditConfig config = new EditConfig();
        // The limits are given in mixed case, and doodle and text, which aren't listed, are
        // hidden.
        config.setLimits(Arrays.asList("crop", "SHAPE"));
        config.setAutoSelected("2");
        // A zero in the ratio makes it invalid, so the crop is free.
        config.setCropAspectRatio("4:0");
        start(config);
        assertEquals(View.GONE, activity.findViewById(R.id.image_mode_doodle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_mode_text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_mode_shape).getVisibility());
        assertTrue(((RadioButton) activity.findViewById(R.id.image_mode_crop)).isChecked());

        // No valid ratio: the frame is the whole image and its corner moves freely. The image is
        // saved at the size it is shown.
        drag(400, 300, 300, 250);
        click(R.id.image_done);
        Bitmap saved = result();
        // Without high quality, the photo is saved at its shown size, 300*scale by 250*scale.
        assertEquals(Math.round(300 * scale), saved.getWidth());
        assertEquals(Math.round(250 * scale), saved.getHeight());
    }

    @Test
    public void cancelReturnsCanceledAndWritesNothing() throws Exception {
        // Deleted first, so the final exists check reflects this run only.
        dest.delete();
        start(new EditConfig());
        click(R.id.image_mode_doodle);
        drag(50, 50, 150, 100);
        click(R.id.image_cancel);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // After a doodle and cancel, no file is written to the destination.
        assertFalse(dest.exists());
    }
}
