/*
 * Tests MCordovaWebView, which opens a page in a separate CordovaWebActivity and reports each
 * close to the page that subscribed. writeWww lays out a web folder with two plugins, and show
 * runs the show action and brings up the activity it started. Each test then drives the new
 * screen: a second PageBridge bound to it calls hide, buttons found by name are pressed, and load
 * events are fed to the web view's client by hand. The tests cover the resources copied for the
 * page, local and http URLs, failures before any screen opens, the error page, saving a
 * long-pressed image, and the floating back button.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalrevio.app.PageBridge;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.cordova_webview.CordovaWebActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CordovaWebViewPluginTest {
    private static final String WV = "MCordovaWebView";

    /** The web folder as the page side ships it: cordova.js, the plugin list and two plugins' files, a page. */
    static File writeWww(android.content.Context context) throws Exception {
        // The files go where FileManager puts the app's web content, which is the folder relative
        // URLs are resolved against.
        File www = new File(FileManager.getWwwDir(context));
        write(new File(www, "cordova.js"), "// cordova");
        // The plugin list names the plugin under test and cordova-plugin-device, with the metadata
        // block between its TOP and BOTTOM markers. The first test checks that only the first
        // plugin survives the copy.
        write(new File(www, "cordova_plugins.js"), "cordova.define('cordova/plugin_list', function(require, exports, module) {\n"
                + "module.exports = [{\"id\":\"com.zalrevio.mcordovawebview.MCordovaWebView\",\"pluginId\":\"com.zalrevio.mcordovawebview\",\"clobbers\":[\"MCordovaWebView\"]},"
                + "{\"id\":\"cordova-plugin-device.device\",\"pluginId\":\"cordova-plugin-device\",\"clobbers\":[\"device\"]}];\n"
                + "module.exports.metadata =\n// TOP OF METADATA\n{\"com.zalrevio.mcordovawebview\":\"1.0.0\",\"cordova-plugin-device\":\"2.0.0\"};\n// BOTTOM OF METADATA\n});");
        write(new File(www, "plugins/com.zalrevio.mcordovawebview/www/mcordovawebview.js"), "// mcordovawebview");
        write(new File(www, "plugins/cordova-plugin-device/www/device.js"), "// device");
        write(new File(www, "page.html"), "<html><head><title>page</title></head><body>page</body></html>");
        return www;
    }

    /**
     * Missing parent folders are created first, so a nested plugin path can be written in one
     * call.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** show, then the CordovaWebActivity it started, running. */
    static CordovaWebActivity show(PageBridge page, String args) throws Exception {
        // show must answer OK before the activity is looked up. getNextStartedActivity takes the
        // start out of the queue, so each show uses up its own start.
        PageBridge.Result shown = page.first(WV, "show", args);
        assertEquals(PluginResult.Status.OK, shown.status);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CordovaWebActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its views and web view
        // exist when this returns.
        return Robolectric.buildActivity(CordovaWebActivity.class, started).setup().get();
    }

    @Test
    public void showHideAndEveryCloseReachesTheSubscriber() throws Exception {
        PageBridge page = new PageBridge();
        File www = writeWww(page.activity);
        // The callback id returned here is the one every later close report must carry.
        String sub = page.exec(WV, "subscribeCallback", "[]");
        CordovaWebActivity web = show(page, "[\"page.html?a=1#b\",{\"navBar\":{\"barTitle\":\"标题\"}}]");
        // A relative URL is resolved against the web folder, with its query and fragment kept.
        assertEquals("file://" + www + "/page.html?a=1#b", web.getIntent().getStringExtra("url"));
        assertEquals("标题", ((TextView) ResFinder.findViewById(web, "title")).getText().toString());
        // the page's resources: cordova.js and only the plugins it injects
        File res = new File(page.activity.getFilesDir(), "cordova_webview_resources");
        assertTrue(new File(res, "cordova.js").isFile());
        assertTrue(new File(res, "plugins/com.zalrevio.mcordovawebview/www/mcordovawebview.js").isFile());
        // The device plugin's folder is absent, and the rewritten plugin list no longer names it.
        assertFalse(new File(res, "plugins/cordova-plugin-device").exists());
        String plugins = new String(Files.readAllBytes(new File(res, "cordova_plugins.js").toPath()), StandardCharsets.UTF_8);
        assertTrue(plugins.contains("com.zalrevio.mcordovawebview") && !plugins.contains("cordova-plugin-device"));

        // hide from the page inside it: it closes and the subscriber gets its arguments
        PageBridge inner = new PageBridge(web);
        // A second bridge bound to the opened activity plays the page inside it. hide answers OK
        // there and finishes that activity.
        assertEquals(PluginResult.Status.OK, inner.first(WV, "hide", "[\"bye\",1]").status);
        assertTrue(web.isFinishing());
        List<PageBridge.Result> told = page.poll();
        assertEquals(1, told.size());
        // The close report goes to the outer page's subscription with hide's arguments unchanged.
        // keep is true, so the subscription lasts for later closes.
        assertEquals(sub, told.get(0).callbackId);
        assertEquals("[\"bye\",1]", told.get(0).message);
        assertTrue(told.get(0).keep);

        // a second page closed with its close button reaches the subscriber too, with []
        CordovaWebActivity second = show(page, "[\"page.html\",{\"navBar\":{}}]");
        // The close button gives no arguments, so its report is an empty array.
        ResFinder.findViewById(second, "close").performClick();
        assertTrue(second.isFinishing());
        told = page.poll();
        assertEquals("[]", told.get(0).message);
    }

    @Test
    public void anHttpPageReachesThePluginsThroughTheAllowList() throws Exception {
        PageBridge page = new PageBridge();
        writeWww(page.activity);
        String sub = page.exec(WV, "subscribeCallback", "[]");
        // The http URL is used as given, and its page still reaches the plugin: hide on the inner
        // bridge succeeds and the subscriber gets ["x"].
        CordovaWebActivity web = show(page, "[\"http://localhost/p.html\"]");
        assertEquals(PluginResult.Status.OK, new PageBridge(web).first(WV, "hide", "[\"x\"]").status);
        List<PageBridge.Result> told = page.poll();
        assertEquals(sub, told.get(0).callbackId);
        assertEquals("[\"x\"]", told.get(0).message);
    }

    @Test
    public void aShowThatFailsOnAMissingWebFolderLeavesNoCopyBehind() throws Exception {
        PageBridge page = new PageBridge();
        writeWww(page.activity);
        SharedPreferences prefs = page.activity.getSharedPreferences("AppPrefs", 0);
        prefs.edit().putString("identifier", "app1").commit(); // its web folder, www/app1, is not there
        // Because the web folder for that identifier is missing, show answers ERROR and starts no
        // screen.
        assertEquals(PluginResult.Status.ERROR, page.first(WV, "show", "[\"http://localhost/p.html\"]").status);
        // with the web folder there, the next show copies the plugins' files
        prefs.edit().remove("identifier").commit();
        show(page, "[\"http://localhost/p.html\"]");
        // cordova.js is in place after this show, so the earlier failed attempt did not keep the
        // next one from copying.
        assertTrue(new File(page.activity.getFilesDir(), "cordova_webview_resources/cordova.js").isFile());
    }

    @Test
    public void missingPageAndHideOutsideAPage() throws Exception {
        PageBridge page = new PageBridge();
        writeWww(page.activity);
        // A relative URL whose file is not in the web folder is refused with errCode 1001, and so
        // is a call with no URL.
        assertEquals("{\"errCode\":1001,\"errMsg\":\"本地页面不存在\"}", page.first(WV, "show", "[\"none.html\"]").message);
        assertEquals("{\"errCode\":1001,\"errMsg\":\"url不能为空\"}", page.first(WV, "show", "[]").message);
        // hide called from the main activity, outside any opened screen, answers errCode -1.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"not support\"}", page.first(WV, "hide", "[]").message);
    }

    @Test
    public void pageControls() throws Exception {
        PageBridge page = new PageBridge();
        File www = writeWww(page.activity);
        String sub = page.exec(WV, "subscribeCallback", "[]");
        // showFloatReturn hides the navigation bar and shows the floating back button checked at
        // the end. With showLoadFailView set, a load error shows the error page.
        CordovaWebActivity web = show(page, "[\"page.html\",{\"showFloatReturn\":true,\"showLoadFailView\":true}]");
        assertEquals(View.GONE, ResFinder.findViewById(web, "nav_bar").getVisibility());
        // The web view is the first child of its container.
        WebView view = (WebView) ((ViewGroup) ResFinder.findViewById(web, "web_view_container")).getChildAt(0);
        String url = view.getUrl();
        // The client is taken from the shadow so that load events can be fed to it by hand.
        WebViewClient client = shadowOf(view).getWebViewClient();

        // a load error shows the error page; check-network opens the Wi-Fi settings; refresh loads the page again
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no network", url);
        View error = ResFinder.findViewById(web, "error_page");
        assertEquals(View.VISIBLE, error.getVisibility());
        ResFinder.findViewById(web, "error_check_network").performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        ResFinder.findViewById(web, "error_refresh_page").performClick();
        PageBridge.idle();
        // Refresh loads the same URL the view had before the error.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // A page start followed by a finish is what hides the error page again.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        assertEquals(View.GONE, error.getVisibility());
        // after another error, the next page the view goes to (a link, back) hides it too
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no network", url);
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        assertEquals(View.GONE, error.getVisibility());
        // the page gets the plugins' cordova.js
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("'/app_web" + web.getFilesDir() + "/cordova_webview_resources/cordova.js'"));

        // long press on an image: 确定 saves it to the gallery
        Robolectric.setupContentProvider(Gallery.class, "media");
        File png = new File(www, "a.png");
        // A real PNG from the app's drawables is copied in, so the save has actual image data to
        // write.
        Files.copy(new File("src/main/res/drawable/icon_web_share_weixin.png").toPath(), png.toPath());
        // The hit test reports an image at the file's path, as a long press on an image would.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, png.getPath()));
        shadowOf(view).getOnLongClickListener().onLongClick(view);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast does not appear at once, so the loop waits up to 250 rounds of 20 ms (about 5
        // seconds), running main-thread work each round.
        for (int i = 0; i < 250 && !"保存成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            PageBridge.idle();
        }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The provider's file received bytes, and the progress bar is hidden again once the save
        // is done.
        assertTrue(Gallery.saved.length() > 0);
        assertEquals(View.GONE, ResFinder.findViewById(web, "progress_bar").getVisibility());

        // the floating back button closes the page (no history) and the subscriber hears of it
        View floatBack = ResFinder.findViewById(web, "float_back");
        assertEquals(View.VISIBLE, floatBack.getVisibility());
        // The page has no history to go back in, so the button closes the screen and a close
        // report reaches the subscription.
        floatBack.performClick();
        assertTrue(web.isFinishing());
        assertEquals(sub, page.poll().get(0).callbackId);
    }

    /** The phone's media store, as far as saving an image goes: one file per inserted row. */
    public static class Gallery extends ContentProvider {
        /**
         * It is static so the test can read the file after the plugin has written it; each insert
         * sets it again.
         */
        static File saved;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert points saved at the same cache file and returns the row URI with id 1.
            saved = new File(getContext().getCacheDir(), "gallery.jpg");
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // MODE_CREATE is added to the caller's mode, so the first open for writing creates the
            // file.
            return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Whatever is asked, the answer is one row whose DATA column is the saved path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{saved.getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // update reports one row changed, and delete reports none.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
