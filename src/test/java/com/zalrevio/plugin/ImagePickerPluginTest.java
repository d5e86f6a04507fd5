/*
 * Robolectric tests run ImagePickerPlugin actions through PageBridge: image and video info, image
 * and video processing, album saving and picking, system and custom cameras, image editing and the
 * watermark camera. Answers that come at once are read with call; answers that come after another
 * screen are collected per callback id with await. Screens the plugin starts for a result are
 * taken from the page's shadow activity and built by start, driven with PageBridge.tap, and their
 * results handed back by finish through the shared request field. Between opening actions, resume
 * pauses and resumes the page so the plugin's double-open guard starts anew. Two shadows record
 * drawn text and layout paints so the watermark can be checked without pixels.
 */
package com.zalrevio.plugin;

import static com.zalrevio.app.PageBridge.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zalrevio.app.PageBridge;
import com.zalrevio.app.SystemProviders;

import com.otaliastudios.cameraview.CameraDevice;
import com.zalrevio.library_medio.activity.TakePhotoActivity;
import com.zalrevio.library_photo.util.Checker;
import com.zalrevio.library_photo.util.CommonUtils;
import com.zhihu.matisse.internal.ui.EditPreviewActivity;
import com.zalrevio.watermarkcamera.WatermarkCameraActivity;
import com.zhihu.matisse.ui.MatisseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import me.alnerix.imaging.IMGEditActivity;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerPluginTest {
    private PageBridge page;
    private File dir;
    /**
     * The pending start-for-result request that finish answers; set by start or directly, and
     * swapped by hand in editImage when a nested editor replaces it.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        // Storage is reported mounted so getExternalFilesDir and the public DCIM folder used by
        // saveToAlbum are available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page = new PageBridge();
        SystemProviders.install();
        // Granted up front so actions run without a permission prompt; getImageInfo later denies
        // storage to test the prompt.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        dir = page.activity.getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        page.controller.pause().stop().destroy();
    }

    /**
     * Writes a black JPEG of the given size under dir, creating parent folders. It serves as a
     * pick source and as a camera's output file.
     */
    private String image(String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getAbsolutePath();
    }

    /**
     * Answers for every callback id polled so far. poll returns answers for all calls at once, so
     * ones meant for another id are queued instead of lost.
     */
    private final Map<String, Deque<String>> answers = new HashMap<>();

    /** Waits for the next answer to the call with this callback id. */
    private String await(String id) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Loops until this id has a queued answer. Each await takes the oldest one, so a call that
        // answers several times (the watermark camera) is read in order.
        while (!answers.containsKey(id) || answers.get(id).isEmpty()) {
            for (PageBridge.Result r : page.poll()) {
                answers.computeIfAbsent(r.callbackId, k -> new ArrayDeque<>()).add(r.message);
            }
            if (System.currentTimeMillis() > end) {
                // Returns null after 10 s without an answer, so the caller's assert fails instead
                // of hanging.
                return null;
            }
            Thread.sleep(20);
        }
        return answers.get(id).poll();
    }

    /** The activity the plugin started, running, with the request that started it. */
    private ActivityController<? extends Activity> start(Class<? extends Activity> type) {
        // Takes the next start-for-result request, checks that it targets the expected screen, and
        // builds that screen with the same intent.
        request = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, request.intent).setup();
        PageBridge.idle();
        return controller;
    }

    /** The started activity ended: its result goes back to the app, as on a phone. */
    private void finish(Activity started) {
        assertTrue(started.isFinishing());
        // Passes the started screen's result code and intent back to the page for the stored
        // request, which is what the plugin receives as its activity result.
        shadowOf(page.activity).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** JSON as written here, without the escaped slashes of org.json. */
    private static String plain(String json) {
        // org.json writes "/" as "\/"; undoing that lets paths be compared as written in the test.
        return json.replace("\\/", "/");
    }

    private String call(String action, String args) throws Exception {
        PageBridge.Result result = page.first("ImagePickerPlugin", action, args);
        // first may return no result; that case is passed on as null.
        return result == null ? null : result.message;
    }

    @Test
    public void getImageInfo() throws Exception {
        String path = image("a.jpg", 400, 300);
        JSONObject info = new JSONObject(call("getImageInfo", "[\"file://" + path + "\"]"));
        assertEquals(400, info.getInt("width"));
        assertEquals(300, info.getInt("height"));
        assertEquals(new File(path).length(), info.getLong("size"));

        File text = new File(dir, "t.jpg");
        // A .jpg name holding text: the image check goes by content, not by extension.
        Files.write(text.toPath(), "text".getBytes());
        assertEquals("{\"errCode\":1001,\"errMsg\":\"path不能为空\"}", call("getImageInfo", "[]"));
        assertEquals("{\"errCode\":1001,\"errMsg\":\"图片不存在\"}", call("getImageInfo", "[\"/no/a.jpg\"]"));
        assertEquals("{\"errCode\":1001,\"errMsg\":\"非图片文件\"}", call("getImageInfo", "[\"" + text + "\"]"));
        // An unknown action answers errCode -1 with the action's name.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"not support x\"}", call("x", "[]"));
        // without storage permission (a new install) the user is asked; the action runs once allowed
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = page.exec("ImagePickerPlugin", "getImageInfo", "[\"" + path + "\"]");
        // The page denies the prompt. The answer is 1100 with the denied permissions as a JSON
        // array inside errMsg, hence the escaped quotes.
        assertTrue(page.answerPermissions(false));
        assertEquals(error(1100, "[\\\"android.permission.WRITE_EXTERNAL_STORAGE\\\"]"), await(id));
        id = page.exec("ImagePickerPlugin", "getImageInfo", "[\"" + path + "\"]");
        // The same call with the prompt allowed runs the action after the grant.
        assertTrue(page.answerPermissions(true));
        assertEquals(400, new JSONObject(await(id)).getInt("width"));
    }

    /** The text drawn on canvases, since Robolectric puts no drawn pixels into bitmaps. */
    @Implements(Canvas.class)
    public static class DrawnCanvas extends ShadowLegacyCanvas {
        /**
         * Static and never cleared here, so it holds the text of every drawText call the shadow
         * saw.
         */
        static final StringBuilder text = new StringBuilder();

        @Implementation
        @Override
        protected void drawText(CharSequence s, int start, int end, float x, float y, Paint paint) {
            // Records only the start..end slice that is actually drawn.
            text.append(s.subSequence(start, end));
        }
    }

    /** The paint each text layout is built with, and later draws with. */
    @Implements(StaticLayout.Builder.class)
    public static class LayoutPaints {
        /**
         * Kept in the order obtain is called, so index 0 is the paint of the first row laid out.
         */
        static final List<TextPaint> paints = new ArrayList<>();

        @Implementation
        protected static StaticLayout.Builder obtain(CharSequence source, int start, int end, TextPaint paint, int width) {
            paints.add(paint);
            // @Direct makes the reflector call the real obtain, so layouts are built as usual and
            // the shadow only records the paint.
            return reflector(Obtain.class).obtain(source, start, end, paint, width);
        }

        @ForType(StaticLayout.Builder.class)
        interface Obtain {
            @Static
            @Direct
            StaticLayout.Builder obtain(CharSequence source, int start, int end, TextPaint paint, int width);
        }
    }

    @Test
    @Config(shadows = {DrawnCanvas.class, LayoutPaints.class})
    public void imageProcess() throws Exception {
        String path = image("b.jpg", 2000, 1500);
        String config = "{\"width\":800,\"height\":600,\"ratio\":0.5,\"watermarkConfig\":{\"textColumns\":[{\"text\":\"水印\",\"textColor\":\"#FF0000\"},"
                + "{\"text\":\"文字\",\"textColor\":\"#00FF00\"}],\"textBackground\":\"#80000000\"}}";
        // The processed image replaces the file in place: the answer is the same path, and the
        // 2000x1500 source becomes the configured 800x600.
        assertEquals(path, call("imageProcess", "[\"" + path + "\"," + config + "]"));
        JSONObject info = new JSONObject(call("getImageInfo", "[\"" + path + "\"]"));
        assertEquals(800, info.getInt("width"));
        assertEquals(600, info.getInt("height"));
        // The two textColumns are drawn in config order, with nothing else drawn as text.
        assertEquals("水印文字", DrawnCanvas.text.toString());
        assertEquals(Color.RED, LayoutPaints.paints.get(0).getColor()); // each row in its own colour
        assertEquals(Color.GREEN, LayoutPaints.paints.get(1).getColor());

        // the original kept as it is, and saved to the album as asked
        path = image("b2.jpg", 40, 30);
        assertEquals(path, call("imageProcess", "[\"" + path + "\",{\"keepOrigin\":true,\"ratio\":1,\"saveToAlbum\":true}]"));
        // With saveToAlbum the file is registered in the media store: exactly one row has this
        // path as _data.
        try (Cursor row = page.activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, "_data=?", new String[]{path}, null)) {
            assertEquals(1, row.getCount());
        }
    }

    @Test
    public void saveToAlbumAndPickWithCustomAlbum() throws Exception {
        String path = image("c.jpg", 40, 30);
        // The second argument names a DCIM subfolder, and the file is copied there byte for byte.
        assertEquals("OK", call("saveToAlbum", "[\"" + path + "\",\"相册\"]"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "相册/c.jpg");
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(path)), Files.readAllBytes(saved.toPath())));
        image("d.jpg", 40, 30);
        // Without an album name the copy goes to DCIM/Camera.
        call("saveToAlbum", "[\"" + dir + "/d.jpg\"]");
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/d.jpg").isFile());

        File dest = new File(dir, "picked/e.jpg");
        // One destination with customMode opens the in-app picker, and the number of destinations
        // caps the selection.
        String id = page.exec("ImagePickerPlugin", "openAlbum", "[[\"" + dest + "\"],{\"customMode\":true}]");
        Activity picker = start(MatisseActivity.class).get();
        // tap returns whether a view with that text was found and tapped.
        assertTrue(PageBridge.tap(picker, "c.jpg"));
        PageBridge.tap(picker, "d.jpg"); // one target: one pick
        assertEquals("最多只能选择1个文件", ShadowToast.getTextOfLatestToast());
        PageBridge.tap(picker, "确定");
        finish(picker);
        // One entry per destination: code 0, the destination path, and a size equal to the picked
        // file's.
        assertEquals("[{\"code\":0,\"result\":\"" + dest + "\",\"size\":" + saved.length() + "}]", plain(await(id)));
        assertTrue(Arrays.equals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(dest.toPath())));
    }

    /** Back on the page, as after another screen: the plugin's 1 s guard against double opening starts anew. */
    private void resume() {
        // Pausing and resuming the page is what restarts the plugin's guard.
        page.controller.pause().resume();
    }

    private String error(int code, String msg) {
        // A null msg leaves errMsg out, as in the camera-cancel answer.
        return "{\"errCode\":" + code + (msg == null ? "" : ",\"errMsg\":\"" + msg + "\"") + "}";
    }

    @Test
    public void openCameraWithSystemApps() throws Exception {
        File photo = new File(dir, "camera/p.jpg");
        String id = page.exec("ImagePickerPlugin", "openCamera", "[\"file://" + photo + "\"]");
        request = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The system camera is given a content Uri as its output, not a file Uri.
        assertEquals("content", ((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // No camera app runs, so the test writes the photo before reporting RESULT_OK.
        image("camera/p.jpg", 60, 40); // the camera app writes the photo
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), await(id));

        resume();
        id = page.exec("ImagePickerPlugin", "openCamera", "[\"" + dir + "/v.mp4\",{\"sourceType\":\"video\",\"videoConfig\":{\"recordDuration\":5}}]");
        request = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.getAction());
        // recordDuration 5 becomes the capture intent's duration limit of 5.
        assertEquals(5, request.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture answers errCode 999 with no errMsg.
        assertEquals(error(999, null), await(id));

        resume();
        // Each validation call is preceded by resume, so the guard does not swallow it.
        assertEquals(error(1001, "path不能为空"), call("openCamera", "[\"\"]"));
        resume();
        assertEquals(error(1001, "非图片路径"), call("openCamera", "[\"" + dir + "/a.txt\"]"));
        resume();
        assertEquals(error(1001, "非视频路径"), call("openCamera", "[\"" + dir + "/a.jpg\",{\"sourceType\":\"video\"}]"));
        // No resume since the last call: the plugin stays silent, and 300 ms of waiting brings no
        // answer.
        assertTrue(page.call("ImagePickerPlugin", "openCamera", "[\"" + dir + "/a.jpg\"]", 300).isEmpty()); // within 1.5 s of the last: no answer
    }

    @Test
    public void editImage() throws Exception {
        String src = image("s.jpg", 40, 30);
        File dest = new File(dir, "edited/s.jpg");
        Thread.sleep(400); // IMGEditIntent gives no intent within 400 ms of the last one
        // A single srcPath/destPath pair opens the editor directly.
        String id = page.exec("ImagePickerPlugin", "editImage", "[[{\"srcPath\":\"" + src + "\",\"destPath\":\"" + dest + "\"}]]");
        Activity editor = start(IMGEditActivity.class).get();
        PageBridge.tap(editor, "完成");
        finish(editor);
        // The entry keeps srcPath and destPath with code 0, and the edited file is written to
        // destPath.
        assertEquals("[{\"code\":0,\"srcPath\":\"" + src + "\",\"destPath\":\"" + dest + "\"}]", plain(await(id)));
        assertTrue(dest.isFile());

        // several: through the edit preview, where the first is edited and the second is not
        resume();
        String src2 = image("s2.jpg", 40, 30);
        id = page.exec("ImagePickerPlugin", "editImage", "[[{\"srcPath\":\"" + src + "\",\"destPath\":\"" + dir + "/m1.jpg\"},"
                + "{\"srcPath\":\"" + src2 + "\",\"destPath\":\"" + dir + "/m2.jpg\"},{\"srcPath\":\"/no.jpg\",\"destPath\":\"" + dir + "/m3.jpg\"}]]");
        // Several pairs open the edit preview first. Its request is saved because starting the
        // editor below overwrites request.
        Activity preview = start(EditPreviewActivity.class).get();
        ShadowActivity.IntentForResult previewRequest = request;
        // Same 400 ms wait before the preview can produce an editor intent.
        Thread.sleep(400);
        PageBridge.tap(preview, "s.jpg");
        editor = start(IMGEditActivity.class).get();
        PageBridge.tap(editor, "完成");
        // The editor was started from the preview, so its result goes to the preview, not to the
        // page.
        shadowOf(preview).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Restored so finish answers the plugin's own request to the preview.
        request = previewRequest;
        PageBridge.tap(preview, "完成");
        finish(preview);
        // Expected order: the missing source first with 1001, then the edited one with code 0,
        // then the unedited one with -1.
        assertEquals("[{\"code\":1001,\"errMsg\":\"srcPath文件不存在\",\"srcPath\":\"/no.jpg\"},"
                + "{\"code\":0,\"srcPath\":\"" + src + "\",\"destPath\":\"" + dir + "/m1.jpg\"},"
                + "{\"code\":-1,\"errMsg\":\"图片未编辑\",\"srcPath\":\"" + src2 + "\"}]", plain(await(id)));
        assertTrue(new File(dir, "m1.jpg").isFile());
        resume();
        // An empty argument list answers 1001.
        assertEquals(error(1001, "pathGroups不能为空"), call("editImage", "[]"));
    }

    @Test
    public void openSystemAlbum() throws Exception {
        String picked = image("g.jpg", 40, 30);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, picked);
        // A media row whose DATA is the file, so the Uri a system picker would return resolves to
        // it.
        Uri uri = page.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File dest = new File(dir, "sys/g.jpg");
        String id = page.exec("ImagePickerPlugin", "openAlbum", "[[\"" + dest + "\"]]");
        request = shadowOf(page.activity).getNextStartedActivityForResult();
        // Without customMode the plugin opens the system picker for images.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // Simulates the system picker returning the chosen row's Uri.
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        String result = plain(await(id));
        assertEquals("[{\"code\":0,\"result\":\"" + dest + "\",\"size\":" + new File(picked).length() + "}]", result);
        // The picked file is copied byte for byte to the destination.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(picked)), Files.readAllBytes(dest.toPath())));

        // with edit: the pick goes through the editor into the target
        resume();
        File edited = new File(dir, "sys/h.jpg");
        Thread.sleep(400); // IMGEditIntent gives no intent within 400 ms of the last one
        // With edit, the picked image goes to the editor, and the editor's output is written to
        // the destination.
        id = page.exec("ImagePickerPlugin", "openAlbum", "[[\"" + edited + "\"],{\"edit\":true}]");
        ShadowActivity.IntentForResult pick = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(page.activity).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20); // the editor is started from the picker's worker thread
        }
        Activity editor = start(IMGEditActivity.class).get();
        PageBridge.tap(editor, "完成");
        finish(editor);
        result = plain(await(id));
        // The size reported is that of the edited file, not of the original pick.
        assertEquals("[{\"code\":0,\"result\":\"" + edited + "\",\"size\":" + edited.length() + "}]", result);
        resume();
        // An empty destination list answers 1001.
        assertEquals(error(1001, "paths不能为空"), call("openAlbum", "[[]]"));
    }

    /** Files as the media scanner finds them. */
    private void scan(String... paths) {
        MediaScannerConnection.scanFile(page.activity, paths, null, null);
    }

    @Test
    public void openCustomAlbumForVideos() throws Exception {
        String photo = image("k.jpg", 40, 30);
        File video = new File(dir, "k.mp4");
        // An 8-byte video file; 8 is the size its pick result reports below.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        scan(photo, video.getPath());
        File destPhoto = new File(dir, "mix/1.jpg");
        File destVideo = new File(dir, "mix/2.mp4");
        // A .jpg and an .mp4 destination; each picked file goes to the destination of its type.
        String id = page.exec("ImagePickerPlugin", "openAlubmForVideosAndImages", "[[\"" + destPhoto + "\",\"" + destVideo + "\"]]");
        Activity picker = start(MatisseActivity.class).get();
        PageBridge.tap(picker, "k.mp4");
        PageBridge.tap(picker, "k.jpg");
        PageBridge.tap(picker, "确定");
        finish(picker);
        String result = plain(await(id));
        // The answers come in tap order here: the video first, then the photo.
        assertEquals("[{\"code\":0,\"result\":\"" + destVideo + "\",\"size\":8},{\"code\":0,\"result\":\"" + destPhoto
                + "\",\"size\":" + destPhoto.length() + "}]", result);

        resume();
        File dest = new File(dir, "vid/3.mp4");
        id = page.exec("ImagePickerPlugin", "openAlbumForVideo", "[[\"" + dest + "\"],{\"customMode\":true}]");
        picker = start(MatisseActivity.class).get();
        // The video-only picker lists no photos, so the tap on the .jpg finds nothing.
        assertFalse(PageBridge.tap(picker, "k.jpg")); // videos only
        PageBridge.tap(picker, "k.mp4");
        PageBridge.tap(picker, "确定");
        finish(picker);
        assertEquals("[{\"code\":0,\"result\":\"" + dest + "\",\"size\":8}]", plain(await(id)));
        resume();
        // A .png destination is refused with 1001 before any picker opens.
        assertEquals(error(1001, "paths格式只支持jpg和mp4"), call("openAlbumForVideosAndImages", "[[\"" + dir + "/a.png\"]]"));
    }

    @Test
    public void videoProcessAndInfo() throws Exception {
        File video = new File(dir, "w.mp4");
        byte[] bytes = new byte[200000];
        // Seeded, so the 200000 bytes are the same on every run; 200000 is the size the info
        // reports.
        new Random(1).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
        DataSource source = DataSource.toDataSource(video.getPath());
        // Metadata is registered on the shadow retriever for this path only. bare.mp4 has none,
        // which is why its values come out as 0.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20230115T083000.000Z");
        ShadowMediaMetadataRetriever.addFrame(source, 1, // the shadow's time for getFrameAtTime()
                 Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));

        File frame = new File(dir, "frames/w.jpg");
        JSONObject info = new JSONObject(call("getVideoInfo", "[\"" + video + "\",{\"firstFramePath\":\"" + frame + "\"}]"));
        // dateTime is cut out of the JSON here because its text comes from CommonUtils; it is
        // checked on the next line.
        assertEquals("{\"duration\":3000,\"rotate\":90,\"firstFramePath\":\"" + frame + "\",\"width\":1280,\"height\":720,\"size\":200000}",
                plain(info.toString().replace(",\"dateTime\":\"" + info.getString("dateTime") + "\"", "")));
        assertEquals(CommonUtils.transformerLongTime(Date.from(Instant.parse("2023-01-15T08:30:00Z")).getTime()), info.getString("dateTime"));
        // The first frame is written to firstFramePath as a real image file.
        assertTrue(Checker.isImage(frame.getPath()));
        File bare = new File(dir, "bare.mp4"); // a container without duration, size or rotation: those are 0
        Files.write(bare.toPath(), bytes);
        info = new JSONObject(call("getVideoInfo", "[\"" + bare + "\"]"));
        assertEquals("0 0 0 0", info.getLong("duration") + " " + info.getInt("width") + " " + info.getInt("height") + " " + info.getInt("rotate"));

        assertEquals(video.getPath(), call("videoProcess", "[\"" + video + "\",{\"ratio\":0.5}]"));
        // The processed video is byte-identical to its source, and the answer is the same path.
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(video.toPath())));
        assertEquals(1, dir.list((d, name) -> name.endsWith("w.mp4")).length); // no temp file left
        // Missing and non-video sources answer 1001.
        assertEquals(error(1001, "视频不存在"), call("videoProcess", "[\"/no.mp4\"]"));
        assertEquals(error(1001, "非视频文件"), call("getVideoInfo", "[\"" + image("x.jpg", 4, 4) + "\"]"));
    }

    @Test
    public void openCustomCameras() throws Exception {
        File photo = new File(dir, "custom/p.jpg");
        // customCamera opens the in-app camera; the path and highQuality arrive as intent extras.
        String id = page.exec("ImagePickerPlugin", "openCamera", "[\"" + photo + "\",{\"photoConfig\":{\"customCamera\":true,\"highQuality\":true}}]");
        ActivityController<? extends Activity> camera = start(TakePhotoActivity.class);
        assertEquals(photo.getPath(), request.intent.getStringExtra("extra_path"));
        assertTrue(request.intent.getBooleanExtra("extra_high_quality", false));
        PageBridge.tap(camera.get(), "take_btn");
        Bitmap picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The test hands JPEG bytes to the camera view through CameraDevice.pictureTaken, so no
        // camera is needed.
        CameraDevice.pictureTaken(camera.get().findViewById(com.zalrevio.library_medio.R.id.camera_view), jpeg.toByteArray());
        // until repeats the submit tap until the screen is finishing.
        until(() -> PageBridge.tap(camera.get(), "submit") && camera.get().isFinishing());
        finish(camera.get());
        assertEquals(photo.getPath(), await(id));
        assertTrue(Checker.isImage(photo.getPath()));
        // The camera screen is torn down so it does not outlive the test.
        camera.pause().stop().destroy();

        resume();
        id = page.exec("ImagePickerPlugin", "openWatermarkCamera", "[{\"storeDirectory\":\"" + dir + "/wm\"}]");
        // The watermark camera answers on one callback many times, each as [code, event]; the
        // first comes right after opening.
        assertEquals("[0,\"onSuccess\"]", await(id));
        ActivityController<? extends Activity> watermark = start(WatermarkCameraActivity.class);
        PageBridge.tap(watermark.get(), "watermarkcamera_thumbnail");
        assertEquals("[1,\"onThumbnailClick\"]", await(id));
        PageBridge.tap(watermark.get(), "watermarkcamera_setting");
        assertEquals("[2,\"onWatermarkSettingClick\"]", await(id));
        CameraDevice.pictureTaken(watermark.get().findViewById(com.zalrevio.watermarkcamera.R.id.watermarkcamera_camera), jpeg.toByteArray());
        String taken = plain(await(id));
        // A taken picture reports code 5 with a .jpg path under the storeDirectory.
        assertTrue(taken, taken.matches("\\[5,\".*/wm/.*\\.jpg\",\"onTakePicture\"]"));
        assertEquals(error(1001, "config不能为空"), call("updateWatermarkCameraConfig", "[]"));
        resume();
        // While one watermark camera is open, a second open is refused with -1.
        assertEquals(error(-1, "不支持重复打开"), call("openWatermarkCamera", "[{}]"));
        page.exec("ImagePickerPlugin", "updateWatermarkCameraSyncState", "[{\"syncFailText\":\"同步失败\"}]");
        // The sync state call puts the given text on screen, where it can be tapped.
        assertTrue(PageBridge.tap(watermark.get(), "同步失败"));
        assertEquals("[4,\"onSyncFailClick\"]", await(id));
        PageBridge.tap(watermark.get(), "watermarkcamera_close");
        // Closing from the screen answers code 6 and finishes the activity.
        assertEquals("[6,\"onClose\"]", await(id));
        assertTrue(watermark.get().isFinishing());
        watermark.pause().stop().destroy();

        resume();
        page.exec("ImagePickerPlugin", "openWatermarkCamera", "[{}]");
        ActivityController<? extends Activity> again = start(WatermarkCameraActivity.class);
        // closeWatermarkCamera finishes the open screen from the plugin side.
        page.exec("ImagePickerPlugin", "closeWatermarkCamera", "[]");
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();
    }
}
