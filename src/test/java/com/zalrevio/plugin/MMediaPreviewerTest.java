/*
 * Exercises the MMediaPreviewer plugin end to end: open puts a media browser fragment with a
 * ViewPager into the activity, and the test then drives its views and dialogs and reads the
 * plugin's answers. Answers on the open call's id are JSON arrays whose first element is an event
 * code, 0 for opened, 1 for an error, 2 for close, 3 for a saved path, 4 for a page change and 5
 * for a bottom button. Since page.poll hands back results for every callback id at once, next
 * parks unclaimed ones in inbox until their id is asked for. The images are solid-colour PNGs, so
 * one pixel of the shown bitmap tells which file a page displays.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.qmuiteam.qmui.widget.dialog.QMUIBaseDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView;
import com.zalrevio.app.PageBridge;
import com.zalrevio.media_browser.MediaBrowserFragment;
import com.zalrevio.media_browser.R;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MMediaPreviewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PageBridge page;

    @Before
    public void setUp() throws Exception {
        // a Glide without a bitmap pool: no bitmap decoded earlier (another page's or another test's)
        // comes back from the pool as a page's watermark
        Glide.tearDown();
        Glide.init(RuntimeEnvironment.getApplication(), new GlideBuilder().setBitmapPool(new BitmapPoolAdapter()));
        // Storage permission is granted before the page starts, so the save tests below run with
        // it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = new PageBridge();
    }

    /** Ends the activity, and the browser with it, so that no browser of this test hears the next test's events. */
    @After
    public void tearDown() {
        page.controller.pause().stop().destroy();
    }

    private File image(String name, int color) throws Exception {
        // 640 x 480 and one colour throughout, so any pixel of what the page shows gives back the
        // colour of the file.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the browser on the urls and returns the open call's id once it answered "open success". */
    private String open(String urls, String config) throws Exception {
        // exec only sends the call and returns its callback id; its answers are read afterwards
        // through next.
        String id = page.exec("MMediaPreviewer", "open", "[" + urls + "," + config + "]");
        assertEquals("[0,\"open success\"]", next(id).message);
        return id;
    }

    /**
     * Results polled for other callback ids wait here until next asks for their id, so nothing is
     * lost while several calls are in flight.
     */
    private final List<PageBridge.Result> inbox = new ArrayList<>();

    /** Waits for the next result on the callback id. */
    private PageBridge.Result next(String id) throws Exception {
        // Gives up after 5 s and returns null, so a missing answer fails the test where its
        // message is read.
        long end = System.currentTimeMillis() + 5000;
        do {
            inbox.addAll(page.poll());
            for (PageBridge.Result r : inbox) {
                if (r.callbackId.equals(id)) {
                    // Removing inside the loop is harmless only because the method returns right
                    // after.
                    inbox.remove(r);
                    return r;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private <T extends View> T view(int id) {
        return page.activity.findViewById(id);
    }

    /** The drawable Glide put in the current page, once loaded. */
    private Bitmap shownBitmap() throws Exception {
        ViewPager pager = view(R.id.view_pager);
        // The pager child at the current item's index is taken as the shown page.
        ImageView image = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.image_view);
        long end = System.currentTimeMillis() + 5000;
        // Glide sets the drawable asynchronously, so the main looper is idled until a
        // BitmapDrawable appears or 5 s pass; if none came, the cast below throws.
        while (!(image.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            PageBridge.idle();
            Thread.sleep(20);
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Taps the item labelled text in the latest dialog. */
    private static void tap(String text) {
        View item = find(qmuiDialog().getWindow().getDecorView(), text);
        // The label itself may have no click listener, so the search climbs to the nearest parent
        // that has one or to the menu item view.
        while (!item.hasOnClickListeners() && !(item instanceof QMUIDialogMenuItemView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        PageBridge.idle();
    }

    /** The latest menu the browser showed (Cordova may show its own dialog meanwhile). */
    private static Dialog qmuiDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scanned from the newest, so the last QMUI dialog shown wins over older ones and over
        // other kinds of dialog.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof QMUIBaseDialog) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static View find(View root, String text) {
        // Depth-first in child order: the first TextView whose text equals the label exactly is
        // returned.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void openShowsPagesThatReportSwipeSaveButtonsAndCloseOnBackKey() throws Exception {
        // An empty url array and an array of only empty urls fail differently: the first as an
        // errCode object, the second as event 1 with code 1001.
        assertEquals("{\"errCode\":1001,\"errMsg\":\"mediaUrls 不能为空\"}", page.first("MMediaPreviewer", "open", "[[]]").message);
        assertEquals("[1,1001,\"mediaUrls is empty\"]", page.first("MMediaPreviewer", "open", "[[\"\",\"\"]]").message);

        File a = image("a.png", Color.RED);
        File b = image("b.png", Color.BLUE);
        // The empty middle url is dropped, so two files give two pages and the counter reads 1/2;
        // the left colour has no # and still parses as red, the right #00FF00 gives green.
        String id = open("[\"" + a + "\",\"\",\"" + b + "\"]", "{\"textProperty\":{\"shadow\":{\"text\":\"内部资料\",\"color\":\"#80FFFFFF\"},"
                + "\"leftBtn\":{\"text\":\"左\",\"color\":\"0xFF0000\",\"size\":14},\"rightBtn\":{\"text\":\"右\",\"color\":\"#00FF00\",\"size\":16}}}");
        ViewPager pager = view(R.id.view_pager);
        TextView left = view(R.id.tv_bottom_left);
        TextView right = view(R.id.tv_bottom_right);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1/2", ((TextView) view(R.id.page_number)).getText().toString());
        assertEquals("左", left.getText().toString());
        assertEquals(Color.RED, left.getCurrentTextColor());
        assertEquals("右", right.getText().toString());
        assertEquals(Color.GREEN, right.getCurrentTextColor());
        // Robolectric's canvas draws no text: the watermark shows as a new bitmap the image was drawn onto
        assertTrue(shadowOf(shownBitmap()).getDescription().startsWith("Bitmap (320 x 240)\n"));
        // The page's spinner is hidden once its image has loaded.
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.progress_bar).getVisibility());
        // A second open while the browser is up is refused with -1.
        assertEquals("[1,-1,\"不能重复打开\"]", page.first("MMediaPreviewer", "open", "[[\"" + a + "\"]]").message);

        pager.setCurrentItem(1);
        // Switching pages sends event 4 with the new index on the open id, and the counter
        // follows.
        assertEquals("[4,1]", next(id).message);
        assertEquals("2/2", ((TextView) view(R.id.page_number)).getText().toString());

        view(R.id.save_btn).performClick();
        // The save spinner shows at once, before the saved path arrives.
        assertEquals(View.VISIBLE, view(R.id.save_progress).getVisibility());
        PageBridge.Result saved = next(id);
        // The path comes wrapped as [3,"..."] with each / escaped as \/ by the JSON, so the
        // wrapper is stripped and the escapes undone.
        File copy = new File(saved.message.replaceAll("^\\[3,\"|\"]$", "").replace("\\/", "/"));
        assertEquals("b.png", copy.getName());
        // A local image is saved as a byte-for-byte copy under its own name.
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(View.GONE, view(R.id.save_progress).getVisibility());

        left.performClick();
        assertEquals("[5,\"left\"]", next(id).message);
        right.performClick();
        assertEquals("[5,\"right\"]", next(id).message);

        // Back closes only the browser: the close event ends the callback (keep false), the pager
        // leaves the activity, and the activity keeps running.
        page.activity.onBackPressed();
        PageBridge.Result closed = next(id);
        assertEquals("[2,\"close\"]", closed.message);
        assertFalse(closed.keep);
        PageBridge.idle();
        assertNull(view(R.id.view_pager));
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void replaceReloadsAnImagePageAndRejectsBadPositions() throws Exception {
        File a = image("a.png", Color.RED);
        File b = image("b.png", Color.BLUE);
        // Before any open, replace answers nothing within 300 ms.
        assertTrue(page.call("MMediaPreviewer", "replace", "[\"" + b + "\",0]", 300).isEmpty());

        open("[\"" + a + "\",\"" + tmp.newFile("v.mp4") + "\"]", "{}");
        // A pixel well inside the image shows which file's colour is displayed.
        assertEquals(Color.RED, shownBitmap().getPixel(160, 120));
        // Position 0 is an image page, so it reloads with the new file and the pixel turns blue.
        PageBridge.Result replaced = page.first("MMediaPreviewer", "replace", "[\"" + b + "\",0]");
        assertEquals(PluginResult.Status.OK, replaced.status);
        assertEquals("替换成功", replaced.message);
        assertEquals(Color.BLUE, shownBitmap().getPixel(160, 120));

        // Position 1 is the video page and is refused; position 2 lies past the last page and gets
        // a plain argument error.
        assertEquals("{\"errCode\":1001,\"errMsg\":\"替换位置入参错误，android目前只支持图片替换\"}",
                page.first("MMediaPreviewer", "replace", "[\"" + b + "\",1]").message);
        assertEquals("{\"errCode\":1001,\"errMsg\":\"入参错误\"}", page.first("MMediaPreviewer", "replace", "[\"" + b + "\",2]").message);
    }

    @Test
    public void showDialogAnswersTapAndCancelAndCloseEndsTheBrowser() throws Exception {
        // showDialog reports errors as event 3 with an errCode object, here because no browser is
        // open.
        assertEquals("[3,{\"errCode\":-1,\"errMsg\":\"请先打开图片浏览界面\"}]", page.first("MMediaPreviewer", "showDialog", "[[\"一\"]]").message);
        String id = open("[\"" + image("a.png", Color.RED) + "\"]", "{}");
        assertEquals("[3,{\"errCode\":1001,\"errMsg\":\"请传入数组参数\"}]", page.first("MMediaPreviewer", "showDialog", "[[]]").message);

        String menu = page.exec("MMediaPreviewer", "showDialog", "[[\"一\",\"二\"]]");
        // Event 0 with an empty string means the menu is shown; a second showDialog while it is up
        // is refused.
        assertEquals("[0,\"\"]", next(menu).message);
        assertEquals("[3,{\"errCode\":-1,\"errMsg\":\"已经打开弹框\"}]", page.first("MMediaPreviewer", "showDialog", "[[\"三\"]]").message);
        tap("二");
        // Tapping the second item answers event 1 with its zero-based index, 1.
        assertEquals("[1,1]", next(menu).message);

        String cancelled = page.exec("MMediaPreviewer", "showDialog", "[[\"一\"]]");
        assertEquals("[0,\"\"]", next(cancelled).message);
        qmuiDialog().cancel();
        // Cancelling the menu answers event 2 on the menu's id.
        assertEquals("[2,\"\"]", next(cancelled).message);

        page.exec("MMediaPreviewer", "showDialog", "[[\"一\"]]");
        Dialog shown = qmuiDialog();
        // close while a menu is up sends close on the open id, answers OK on its own id and
        // dismisses the menu.
        String close = page.exec("MMediaPreviewer", "close", "[]");
        assertEquals("[2,\"close\"]", next(id).message);
        assertEquals(PluginResult.Status.OK, next(close).status);
        assertFalse(shown.isShowing());
        assertNull(view(R.id.view_pager));
    }

    @Test
    public void videoPagePlaysReportsPlaybackErrorsAndSavesFromTheLongPressMenu() throws Exception {
        File video = tmp.newFile("v.MP4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // The first url names a file that does not exist; the browser reports error 1000 for it on
        // the open id.
        String id = open("[\"" + tmp.getRoot() + "/missing.mp4\",\"" + video + "\"]", "{}");
        assertEquals("[1,1000]", next(id).message);

        ViewPager pager = view(R.id.view_pager);
        pager.setCurrentItem(1);
        assertEquals("[4,1]", next(id).message);
        View pageView = pager.getChildAt(1);
        View play = pageView.findViewById(R.id.play_btn);
        PageBridge.idle();
        // Playing hides the play button and the bottom bar; the upper-case .MP4 name is still
        // treated as a video.
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.GONE, view(R.id.bottom_bar).getVisibility());

        View player = pageView.findViewById(R.id.player_view);
        long now = SystemClock.uptimeMillis();
        // A down event with no up, followed by 1100 ms of looper time, makes a long press, which
        // shows the menu holding the save item.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        tap("保存");
        // Saving a local video answers its own path, slashes escaped by the JSON.
        assertEquals("[3,\"" + video.getAbsolutePath().replace("/", "\\/") + "\"]", next(id).message);
        // the page pauses when hidden
        pager.setCurrentItem(0);
        PageBridge.idle();
        // Back on page 0 the video page shows its play button again.
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    /** A save whose download fails reports 999 (twice, as the browser posts it) and ends its spinner. */
    private void saveFails(String id) throws Exception {
        view(R.id.save_btn).performClick();
        assertEquals("[1,999]", next(id).message);
        assertEquals("[1,999]", next(id).message);
        assertEquals(View.GONE, view(R.id.save_progress).getVisibility());
    }

    @Test
    public void saveDownloadsARemoteImageAndReusesAFileOfTheSameSize() throws Exception {
        MockWebServer server = new MockWebServer();
        // Three identical green images, all the same size, are queued as responses for the saves
        // below.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(image("p" + i + ".png", Color.GREEN).toPath()))));
        }
        server.start();
        String id = open("[\"" + server.url("/img/pic") + "\"]", "{}");
        view(R.id.save_btn).performClick();
        String path = next(id).message.replaceAll("^\\[3,\"|\"]$", "").replace("\\/", "/");
        File saved = new File(path);
        // The name comes from the url's last segment pic with .jpg added.
        assertEquals("pic.jpg", saved.getName());
        long modified = saved.lastModified();
        // Backdating the file shows whether the next save rewrites it: the time unchanged
        // afterwards proves the file of the same size was kept.
        saved.setLastModified(modified - 10000);
        view(R.id.save_btn).performClick();
        assertEquals("[3,\"" + path.replace("/", "\\/") + "\"]", next(id).message);
        assertEquals(modified - 10000, saved.lastModified());
        server.shutdown();
        // with the server gone, the copy of the last save is not passed off as this one
        saveFails(id);
    }

    @Test
    public void aVideoThatCannotBeDownloadedIsNotSavedAsTheCopyLeftAtItsPath() throws Exception {
        // A file is left in advance at the path a downloaded v.mp4 would take; port 1 refuses the
        // download, and the save must still report failure rather than that file.
        File left = new File(Environment.getExternalStorageDirectory(), "mysoft/v.mp4");
        left.getParentFile().mkdirs();
        Files.write(left.toPath(), new byte[]{1, 2, 3});
        String id = open("[\"http://127.0.0.1:1/v.mp4\"]", "{}");
        saveFails(id);
    }

    @Test
    public void theBrowsersViewMadeAgainShowsItsPagesOnce() throws Exception {
        String id = open("[\"" + image("a.png", Color.RED) + "\",\"" + image("b.png", Color.BLUE) + "\"]", "{}");
        FragmentManager fm = page.activity.getSupportFragmentManager();
        // The browser fragment is found by its id used as a tag; detaching and attaching it tears
        // down and rebuilds its view.
        Fragment browser = fm.findFragmentByTag(MediaBrowserFragment.FRAGMENT_ID + "");
        fm.beginTransaction().detach(browser).commitNow();
        fm.beginTransaction().attach(browser).commitNow();
        // The rebuilt view answers open success again on the same id yet still holds two pages,
        // not four.
        assertEquals("[0,\"open success\"]", next(id).message);
        ViewPager pager = view(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals("2/2", ((TextView) view(R.id.page_number)).getText().toString());
        assertEquals(Color.BLUE, shownBitmap().getPixel(160, 120));
    }
}
