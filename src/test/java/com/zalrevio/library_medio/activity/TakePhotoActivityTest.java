/*
 * Drives TakePhotoActivity in Robolectric. Each test builds it from an intent that carries the
 * destination path plus its own extras, clicks its buttons by id, feeds a fake JPEG through
 * CameraDevice, and checks the views, the window and the result the activity finishes with. The
 * main looper is idled after each step so posted work runs before the asserts, and until is given
 * a condition for work that ends later. The tests cover taking, retaking and submitting, handing
 * the photo to the image editor, flash, facing and the screen flash, the picture size choice,
 * cancel, and high quality.
 */
package com.zalrevio.library_medio.activity;

import static com.zalrevio.app.PageBridge.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.otaliastudios.cameraview.CameraDevice;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.size.Size;
import com.zalrevio.library_medio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import me.alnerix.imaging.EditConfig;
import me.alnerix.imaging.IMGEditActivity;

/**
 * The photo camera as the image picker starts it. Robolectric has no camera: where the device
 * would deliver a picture, the test hands CameraView a 600x800 JPEG (CameraDevice).
 */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {

    /**
     * The path passed as EXTRA_PATH, which the tests later expect back as the "result" extra and
     * as the editor's destination.
     */
    private final File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
    private TakePhotoActivity activity;
    private CameraView camera;

    /**
     * getNextStartedActivityForResult takes the permission request off the queue, so a later peek
     * in a test sees only activities the activity itself started.
     */
    private void start(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakePhotoActivity.class)
                .putExtra(TakePhotoActivity.EXTRA_PATH, dest.getPath()).putExtras(extras);
        // setup() runs create, start and resume, and the resume is what opens the camera.
        activity = Robolectric.buildActivity(TakePhotoActivity.class, intent).setup().get();
        idle();
        camera = activity.findViewById(R.id.camera_view);
        // On resume CameraView opens the camera, which asks for the permission first.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    private static void idle() {
        // Runs the tasks that are queued on the main looper and due now. No clock time passes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The take button, then the device's picture, until the photo is processed. */
    private void take() {
        click(R.id.take_btn);
        // Portrait 600x800, compressed to JPEG at quality 90, which is the shape the crop check in
        // the first test is based on.
        Bitmap picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        CameraDevice.pictureTaken(camera, jpeg.toByteArray());
        idle();
    }

    /**
     * A visible result_layout is the sign that the taken photo has been processed and shown.
     */
    private boolean resultShown() {
        return activity.findViewById(R.id.result_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void takeRetakeAndSubmitWritesThePhotoToThePath() throws Exception {
        // Removes a file left by an earlier run so that an old photo cannot pass the decode check.
        dest.delete();
        start(new Intent());
        take();
        until(this::resultShown);
        click(R.id.re_take);
        // Retake hides the result at once, within the click's idle.
        assertFalse(resultShown());
        take();
        until(this::resultShown);
        // Back from the result goes back to the camera, not out.
        activity.onBackPressed();
        assertFalse(resultShown());
        assertFalse(activity.isFinishing());
        take();
        until(this::resultShown);
        click(R.id.submit);
        until(activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(dest.getPath(), shadow.getResultIntent().getStringExtra("result"));
        // Cut to the preview's 320x470 shape: 800 high, 545 wide.
        Bitmap photo = BitmapFactory.decodeFile(dest.getPath());
        assertEquals(800, photo.getHeight());
        // 800 * 320 / 470 is 256000 / 470, which integer division takes to 544. The delta of 1
        // accepts the 545 that rounding gives.
        assertEquals(800 * 320 / 470, photo.getWidth(), 1);
    }

    @Test
    public void withAnEditConfigThePhotoGoesToTheEditorWhoseResultIsReturned() throws Exception {
        start(new Intent().putExtra(TakePhotoActivity.EXTRA_EDIT_CONFIG, new EditConfig()));
        // IMGEditIntent gives no intent within 400 ms of the last one (another test's).
        Thread.sleep(400);
        take();
        ShadowActivity shadow = shadowOf(activity);
        // The editor is started only after the photo is processed, so the test waits for it to
        // appear.
        until(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(IMGEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertEquals(dest.getPath(), started.intent.getStringExtra("extra_dest_path"));
        // The photo just taken was written to the editor's source path and is not empty.
        assertTrue(new File(started.intent.getStringExtra("image_src_path")).length() > 0);

        // A cancelled edit stays here; a saved one is handed back.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        Intent edited = new Intent().putExtra("result", dest.getPath());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, edited);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The editor's result intent is returned unchanged, as the same object.
        assertEquals(edited, shadow.getResultIntent());
    }

    @Test
    public void flashFacingScreenFlashPictureSizeAndCancel() throws Exception {
        start(new Intent());
        click(R.id.flash_toggle);
        // flash_toggle is a FrameLayout wrapping a CheckBox. A click on the frame checks the box
        // and sets the flash ON.
        assertTrue(((CheckBox) ((FrameLayout) activity.findViewById(R.id.flash_toggle)).getChildAt(0)).isChecked());
        assertEquals(Flash.ON, camera.getFlash());
        click(R.id.face_toggle);
        assertEquals(Facing.FRONT, camera.getFacing());

        // The front camera's flash is the screen: white and at full brightness while taking.
        View mask = activity.findViewById(R.id.face_mask);
        take();
        // At 150 ms into the take, the white mask is up and the window is at full brightness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        // At 400 ms in total, the mask is gone and the brightness is back to -1, the value that
        // leaves the system brightness in control.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001);

        // The picture size: the preview's own size if offered, else the nearest.
        Size view = new Size(320, 470);
        assertEquals(Collections.singletonList(view), CameraDevice.selectPictureSize(camera, Arrays.asList(new Size(1080, 1440), view)));
        assertEquals(Collections.singletonList(new Size(300, 400)),
                CameraDevice.selectPictureSize(camera, Arrays.asList(new Size(1080, 1440), new Size(300, 400), new Size(3000, 4000))));

        click(R.id.cancel_btn);
        assertTrue(activity.isFinishing());
        // Cancel finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void highQualityTakesTheLargestPictureSize() throws Exception {
        start(new Intent().putExtra(TakePhotoActivity.EXTRA_HIGH_QUALITY, true));
        // 320x470 matches the preview and is offered here, yet high quality picks 3000x4000, the
        // largest.
        assertEquals(Collections.singletonList(new Size(3000, 4000)),
                CameraDevice.selectPictureSize(camera, Arrays.asList(new Size(1080, 1440), new Size(3000, 4000), new Size(320, 470))));
    }
}
