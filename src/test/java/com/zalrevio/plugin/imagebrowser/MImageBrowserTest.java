/*
 * Tests the MImageBrowser plugin end to end under Robolectric. Each test calls an action through
 * PageBridge, takes the ImagePagerActivity intent the host started for result, and builds that
 * activity with it. It then works the pages through their fragments, menus, dialogs and the main
 * looper's clock. The call's results pile up in the results field in arrival order. Their messages
 * are JSON arrays led by an event number: 1 on open, 5 after a save, 4 on close. keep stays true
 * until the close. close() mimics a device by destroying the browser and then delivering
 * RESULT_CANCELED to the host, which triggers the final result.
 */
package com.zalrevio.plugin.imagebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.app.PageBridge;
import com.zalrevio.app.R;
import com.zalrevio.app.SystemProviders;
import com.zalrevio.core.utils.FileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MImageBrowserTest {
    private PageBridge page;
    /**
     * Results of the call under test in arrival order, appended by await, so results.get(1) is
     * that call's second answer. Results for other ids polled meanwhile are dropped.
     */
    private final List<PageBridge.Result> results = new ArrayList<>();
    /**
     * The start-for-result request consumed by open(); close() needs its requestCode.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        // Mounted external storage lets the browser write the copies and saves the tests look for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page = new PageBridge();
    }

    private String image(String name) throws Exception {
        // A 200x100 black PNG in the cache dir. Its width of 200 tells it apart from the 30-pixel
        // photos used as replacements.
        File f = new File(page.activity.getCacheDir(), name);
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getAbsolutePath();
    }

    /** Polls until the call has n results: the browser loads and saves on its own threads. */
    private PageBridge.Result await(String id, int n) throws Exception {
        // Waits up to 10 seconds. If fewer than n results have arrived, results.get(n - 1) throws
        // instead of failing an assertion.
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < n && System.currentTimeMillis() < end) {
            for (PageBridge.Result r : page.poll()) {
                if (r.callbackId.equals(id)) results.add(r);
            }
            Thread.sleep(20);
        }
        return results.get(n - 1);
    }

    private ActivityController<ImagePagerActivity> open(String action, String args) throws Exception {
        // The first result must be "[1]". The activity the host then started for result is built
        // and set up, meaning created, started and resumed, with the same intent.
        String id = page.exec("MImageBrowser", action, args);
        assertEquals("[1]", await(id, 1).message);
        request = shadowOf(page.activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ImagePagerActivity.class, request.intent).setup();
    }

    /** The browser ends as it does on a phone: the host gets the activity result. */
    private void close(ActivityController<ImagePagerActivity> browser) {
        // Destroying the browser alone reports nothing; the final [4] comes only once the host
        // receives onActivityResult.
        browser.pause().stop().destroy();
        shadowOf(page.activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
    }

    private static Fragment pageAt(ImagePagerActivity activity, int position) {
        // The tag format FragmentPagerAdapter gives its pages, "android:switcher:<pager
        // id>:<position>". It finds only pages the pager has already created.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    /**
     * Depth-first search for the first TextView whose text equals text; returns null if none
     * matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the more menu of a page and taps one of its items. */
    private static void menu(Fragment page, String item) {
        page.getView().findViewById(R.id.iv_more).performClick();
        tap(item);
    }

    private static void tap(String item) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Runs pending main-thread work so the sheet's contents exist before they are searched.
        PageBridge.idle();
        View v = withText(sheet.getWindow().getDecorView(), item);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void openWithCallbackReportsLoadsSaveAndClose() throws Exception {
        String a = image("a.png"), b = image("b.png");
        // Opens at position 1, image b, with saving allowed, watermark text and a visible toolbar.
        ActivityController<ImagePagerActivity> browser = open("openWithCallback", "[[\"file://" + a + "\",\"file://" + b
                + "\"],1,{\"isSave\":true,\"text\":\"水印\",\"toolBar\":{\"isShow\":true}}]");
        String id = results.get(0).callbackId;
        assertTrue(results.get(0).keep);
        // Results 2 and 3 report one load per image in either order, so both messages are joined
        // and searched for b's entry.
        await(id, 3);
        String images = new File(Environment.getExternalStorageDirectory(), "mysoft/com.zalrevio.app/images").getAbsolutePath();
        assertTrue(results.get(1).message + results.get(2).message, (results.get(1).message + results.get(2).message)
                .contains("{\"url\":\"file:\\/\\/" + b.replace("/", "\\/") + "\",\"path\":\"" + (images + "/b.png").replace("/", "\\/") + "\"}"));

        ImagePagerActivity activity = browser.get();
        Fragment second = pageAt(activity, 1);
        // The title is position plus one over the count, so page 1 of two shows "2/2".
        assertEquals("2/2", ((TextView) second.getView().findViewById(R.id.tv_title)).getText().toString());
        // the watermark is drawn too, but Robolectric's legacy graphics keep no pixels to check it by
        menu(second, "保存");
        // The save answers [5] as the fourth result and writes exactly one file into the Zalrevio
        // folder.
        assertEquals("[5]", await(id, 4).message);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "mysoft/com.zalrevio.app/Zalrevio").listFiles();
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // The saved file starts with the JPEG marker 0xFF 0xD8 even though the source is a PNG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        ((ImageFragment) second).mPhotoView.getOnViewTapListener().onViewTap(null, 0, 0);
        assertTrue(activity.isFinishing());
        close(browser);
        PageBridge.Result closed = await(id, 5);
        assertEquals("[4]", closed.message);
        // keep false ends the callback.
        assertFalse(closed.keep);
    }

    @Test
    public void aLoadedNetworkImageIsAnsweredWithTheFileTheCacheWrote() throws Exception {
        byte[] png = Files.readAllBytes(new File(image("served.png")).toPath());
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
            String url = server.url("/green.png").toString();
            File cache = new File(page.activity.getCacheDir(), "browser");
            ActivityController<ImagePagerActivity> browser = open("openWithCallback",
                    "[[\"" + url + "\"],0,{\"customCachePath\":\"" + cache + "\"}]");
            // The second result is [event, {url, path}], so index 1 is the object.
            JSONObject loaded = new JSONArray(await(results.get(0).callbackId, 2).message).getJSONObject(1);
            assertEquals(url, loaded.getString("url"));
            File path = new File(loaded.getString("path"));
            assertEquals(cache, path.getParentFile());
            assertArrayEquals(png, Files.readAllBytes(path.toPath()));
            close(browser);
        }
    }

    @Test
    public void openAnswersOnceSavesOnLongPressAndEmptyListsAnswerNoImageData() throws Exception {
        PageBridge.Result opened = page.first("MImageBrowser", "open", "[[\"\",\"file://" + image("a.png") + "\"],0,{\"isSave\":true}]");
        assertEquals("OK", opened.message);
        assertFalse(opened.keep);
        request = shadowOf(page.activity).getNextStartedActivityForResult();
        ActivityController<ImagePagerActivity> browser = Robolectric.buildActivity(ImagePagerActivity.class, request.intent).setup();
        ImageFragment shown = (ImageFragment) pageAt(browser.get(), 0);
        assertEquals("1/1", ((TextView) shown.getView().findViewById(R.id.tv_title)).getText().toString());
        // Waits up to 500 rounds of 20 ms for the image to load off the main thread, so the long
        // press below acts on a shown image.
        for (int i = 0; i < 500 && !(shown.mPhotoView.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            PageBridge.idle();
        }
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent. Holding the main looper clock for one second then counts as a
        // long press, which opens the sheet.
        shown.mPhotoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap("保存");
        File folder = new File(Environment.getExternalStorageDirectory(), "mysoft/com.zalrevio.app/Zalrevio");
        // The save writes from another thread, so this waits for the file to appear.
        for (int i = 0; i < 500 && (folder.list() == null || folder.list().length == 0); i++) Thread.sleep(20);
        assertEquals(1, folder.list().length);
        close(browser);
        assertTrue(page.poll().isEmpty());

        // A list holding only empty strings answers [3, "no image data"]. mixOpen with an empty
        // list fails with an ERROR status and the same text as a plain message.
        assertEquals("[3,\"no image data\"]", page.first("MImageBrowser", "openWithCallback", "[[\"\"]]").message);
        PageBridge.Result mix = page.first("MImageBrowser", "mixOpen", "[[]]");
        assertEquals("ERROR no image data", mix.status + " " + mix.message);
    }

    @Test
    public void mixOpenPlaysVideoHandsItsDownloadToThePageAndShowsNetworkNotices() throws Exception {
        String video = "http://localhost/v.mp4";
        // The video's duration is reported as 65000 ms, which the player shows as 01:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ActivityController<ImagePagerActivity> browser = open("mixOpen", "[[{\"imgUrl\":\"file://" + image("a.png")
                + "\",\"videoPath\":\"" + video + "\"},{\"imgUrl\":\"file://" + image("b.png") + "\",\"description\":\"说明\"}]]");
        String id = results.get(0).callbackId;
        ImagePagerActivity activity = browser.get();
        View videoPage = pageAt(activity, 0).getView();
        View described = pageAt(activity, 1).getView();
        assertEquals("说明", ((TextView) described.findViewById(R.id.tv_description)).getText().toString());
        // With no toolbar options, the change-picture button is hidden.
        assertEquals(View.GONE, described.findViewById(R.id.tv_change_pic).getVisibility());

        // play, let 3 s pass, pause, seek to the middle
        videoPage.findViewById(R.id.image_play_big).performClick();
        // Playback progress follows main-looper time: 3 seconds idled shows 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("01:05", ((TextView) videoPage.findViewById(R.id.text_total)).getText().toString());
        assertEquals("00:03", ((TextView) videoPage.findViewById(R.id.text_progress)).getText().toString());
        videoPage.findViewById(R.id.image_play).performClick();
        SeekBar seek = videoPage.findViewById(R.id.seekbar);
        // setProgress does not fire onStopTrackingTouch, so it is called by hand. 500 is taken as
        // the middle: half of 65 s is 32.5 s, and one more second of play shows 00:33.
        seek.setProgress(500);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        videoPage.findViewById(R.id.image_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:33", ((TextView) videoPage.findViewById(R.id.text_progress)).getText().toString());

        // the network turns to mobile, then goes
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        TextView error = videoPage.findViewById(R.id.text_error);
        // A mobile connection shows the metered-data notice; no active network then shows the
        // disconnected notice. Each change takes the connectivity broadcast plus an idle main
        // thread.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PageBridge.idle();
        assertEquals("您正在使用非wifi网络，播放将产生流量费用", error.getText().toString());
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PageBridge.idle();
        assertEquals("网络未连接, 请检查网络设置", error.getText().toString());

        // saving a remote video asks the page to download it first
        videoPage.findViewById(R.id.rela_video).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, videoPage.findViewById(R.id.iv_more).getVisibility());
        menu(pageAt(activity, 0), "保存");
        // For a remote video, the save asks the page to download it with [7, url] as the fourth
        // result, and shows the loading bar.
        assertEquals("[7,\"" + video.replace("/", "\\/") + "\"]", await(id, 4).message);
        assertEquals(View.VISIBLE, videoPage.findViewById(R.id.head_loading).getVisibility());

        File download = new File(activity.getCacheDir(), "v.mp4");
        Files.write(download.toPath(), new byte[]{1, 2, 3});
        // videoSaveComplete with the downloaded file makes the host start an intent, which the
        // browser receives through newIntent. The loading bar then hides, and the menu offers
        // share.
        assertEquals("OK", page.first("MImageBrowser", "videoSaveComplete",
                "[{\"videoPath\":\"" + video + "\",\"downloadPath\":\"" + download + "\"}]").message);
        browser.newIntent(shadowOf(page.activity).getNextStartedActivity());
        assertEquals(View.GONE, videoPage.findViewById(R.id.head_loading).getVisibility());
        assertEquals(View.VISIBLE, videoPage.findViewById(R.id.iv_more).getVisibility());
        videoPage.findViewById(R.id.iv_more).performClick();
        PageBridge.idle();
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享"));

        close(browser);
        PageBridge.Result closed = await(id, 5);
        assertEquals("[4]", closed.message);
        assertFalse(closed.keep);
    }

    @Test
    public void changePictureTakesAPhotoThatReplacesTheShownOne() throws Exception {
        String a = "file://" + image("a.png");
        ActivityController<ImagePagerActivity> browser = open("openWithCallback",
                "[[\"" + a + "\"],0,{\"toolBar\":{\"isShow\":true,\"changeOption\":[1]}}]");
        String id = results.get(0).callbackId;
        await(id, 2);
        ImagePagerActivity activity = browser.get();
        ToolbarImageFragment shown = (ToolbarImageFragment) pageAt(activity, 0);

        // without the camera permission: asked for, and a refusal is reported
        shown.getView().findViewById(R.id.tv_change_pic).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 101 with grant result -1, permission denied, stands for the refusal,
        // reported as [3, errCode 1100].
        shown.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("[3,{\"errCode\":1100,\"errMsg\":\"相机权限被拒\"}]", await(id, 3).message);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shown.getView().findViewById(R.id.tv_change_pic).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Drops the URI's leading "/external" segment and resolves the rest under external
        // storage. That is where the captured photo is written before the camera result returns.
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external".length()));
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        String message = await(id, 4).message;
        // Event 6 carries the original imagePath, a new exchangePath ending in .png, and
        // changeMode 1.
        assertTrue(message, message.startsWith("[6,{\"imagePath\":\"" + a.replace("/", "\\/") + "\",\"exchangePath\":\""));
        assertTrue(message, message.endsWith(".png\",\"changeMode\":1}]"));
        // Width 30, not 200, shows the page now displays the captured photo.
        assertEquals(30, ((BitmapDrawable) shown.mPhotoView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void changePictureFromTheAlbumKeepsTheUsersPhotoAndReportsAPickerThatGivesNoFile() throws Exception {
        SystemProviders.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ImagePagerActivity> browser = open("openWithCallback",
                "[[\"file://" + image("a.png") + "\"],0,{\"toolBar\":{\"isShow\":true,\"changeOption\":[2]}}]");
        String id = results.get(0).callbackId;
        await(id, 2);
        ImagePagerActivity activity = browser.get();
        ToolbarImageFragment shown = (ToolbarImageFragment) pageAt(activity, 0);
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/p.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        byte[] original = Files.readAllBytes(photo.toPath());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, photo.getPath());
        // first a picker whose provider has no file column, then the gallery's row of the photo
        for (Uri picked : new Uri[]{FileManager.getUriForFile(activity, photo),
                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row)}) {
            shown.getView().findViewById(R.id.tv_change_pic).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
        assertEquals("[3,{\"errCode\":-1,\"errMsg\":\"save fail :更换图片失败\"}]", await(id, 3).message);
        JSONObject exchange = new JSONArray(await(id, 4).message).getJSONObject(1);
        // The user's own photo stays byte for byte unchanged; the browser works on its copy.
        assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
        File copy = new File(Environment.getExternalStorageDirectory(), "mysoft/com.zalrevio.app/images/p.jpg");
        assertEquals(copy.getPath(), exchange.getString("exchangePath"));
        assertTrue(copy.isFile());
        assertEquals(30, ((BitmapDrawable) shown.mPhotoView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aListTooLongForTheIntentOutlivesTurningTheScreen() throws Exception {
        String a = "\"file://" + image("a.png") + "\"";
        // 200 entries opened at position 150. The configuration change recreates the activity, and
        // the pager must still hold all 200 pages.
        ActivityController<ImagePagerActivity> browser = open("openWithCallback", "[[" + String.join(",", Collections.nCopies(200, a)) + "],150]");
        Configuration turned = new Configuration(browser.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        browser.configurationChange(turned);
        assertEquals(200, ((ViewPager) browser.get().findViewById(R.id.view_pager)).getAdapter().getCount());
        close(browser);
    }

    @Test
    public void aVideoPlayedToItsEndPlaysAgainAndGoesToTheGalleryDatedInSeconds() throws Exception {
        SystemProviders.install();
        File video = new File(page.activity.getCacheDir(), "v.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // A 2000 ms duration, so 3 seconds of looper time plays past the end.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ActivityController<ImagePagerActivity> browser = open("mixOpen", "[[{\"imgUrl\":\"file://" + image("a.png") + "\",\"videoPath\":\"" + video + "\"}]]");
        Fragment shown = pageAt(browser.get(), 0);
        shown.getView().findViewById(R.id.image_play_big).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        shown.getView().findViewById(R.id.image_play).performClick();
        // After the end, tapping play starts again, and the big play button stays hidden.
        assertEquals(View.GONE, shown.getView().findViewById(R.id.image_play_big).getVisibility());

        menu(shown, "保存");
        // Saving inserts a media-store video row. DATE_ADDED and DATE_MODIFIED hold the file's
        // lastModified in seconds, while DATE_TAKEN keeps milliseconds.
        try (Cursor row = page.activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DATE_TAKEN}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(video.lastModified() / 1000, row.getLong(0));
            assertEquals(video.lastModified() / 1000, row.getLong(1));
            assertEquals(video.lastModified(), row.getLong(2));
        }
        close(browser);
    }
}
