/*
 * Drives each UtilsPlugin action through a PageBridge under Robolectric and checks two things: the
 * answer string the page gets, and the side effect left in Android's shadows, such as started
 * intents, written files, the clipboard, notifications, window flags and content-provider rows.
 * Before each test, start builds a fresh bridge and fetches the shared Application. Actions that
 * answer once go through call, which keeps only the first result's message. Actions that answer
 * later run with page.exec, and their results are collected with page.poll or until. Argument
 * errors come back as JSON with errCode 1001 and failures mostly with -1, so the expected strings
 * depend on argument order in the JSON array.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lzy.okgo.OkGo;
import com.zalrevio.app.PageBridge;
import com.zalrevio.app.SystemProviders;
import com.zalrevio.plugin.utils.MessageDialogActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UtilsPluginTest {
    /**
     * Rebuilt before every test, so callback ids and queued results of one test are not seen by
     * the next.
     */
    private PageBridge page;
    private Application app;

    @Before
    public void start() throws Exception {
        // The network test shows that building a bridge also reapplies the stored proxy choice to
        // OkGo's client, which is process-wide and outlives this object.
        page = new PageBridge();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns only the message of the first result; status and the keep flag are dropped, so tests
     * that need them call page.first or page.exec themselves.
     */
    private String call(String action, String args) throws Exception {
        return page.first("UtilsPlugin", action, args).message;
    }

    /**
     * Each call consumes one recorded intent, so assertions must read intents in the same order
     * the actions started them; a call with nothing pending returns null.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Creates parent folders first so nested names such as list/sub/b.txt work; an existing file
     * is overwritten.
     */
    private File file(String name, byte[] content) throws Exception {
        File file = new File(app.getFilesDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * The path is placed between quotes unescaped, so it must contain no quote or backslash to
     * stay valid JSON.
     */
    private static String quoted(File file) {
        return "[\"" + file.getAbsolutePath() + "\"]";
    }

    @Test
    public void systemPagesAndApps() throws Exception {
        // Navigation actions are checked through the data string or action of the intent each one
        // started, read right after the call.
        assertEquals("OK", call("openUrlInBrowser", "[\"https://example.com/a\"]"));
        assertEquals("https://example.com/a", started().getDataString());
        call("appStore", "[\"market://details?id=x\"]");
        assertEquals("market://details?id=x", started().getDataString());
        call("appScore", "[]");
        // With no argument, appScore builds the market link from the app's own package id.
        assertEquals("market://details?id=com.zalrevio.app", started().getDataString());
        call("goHome", "[]");
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
        call("openPrefsSettings", "[]");
        // The app's settings page is addressed as package:<app id>, the same form the
        // denied-permission path in checkPermission uses.
        assertEquals("package:com.zalrevio.app", started().getDataString());
        call("toWifiSetting", "[]");
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, started().getAction());
        // With the default build brand the whitelist page is refused as unsupported; once
        // ShadowBuild sets a brand, the action targets that brand's security-center package
        // instead.
        assertEquals("不支持此机型", call("toWhiteListSetting", "[]"));
        ShadowBuild.setBrand("Xiaomi");
        assertEquals("OK", call("toWhiteListSetting", "[]"));
        assertEquals("com.miui.securitycenter", started().getComponent().getPackageName());

        File pdf = file("doc.pdf", "%PDF".getBytes());
        assertEquals("OK", call("openPdf", quoted(pdf)));
        Intent inner = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", inner.getType());
        assertEquals("content://com.zalrevio.app.FileProvider/files/doc.pdf", inner.getDataString());

        // A missing argument gives errCode 1001 and a message naming it; a path that does not
        // exist also gives 1001.
        assertEquals("{\"errCode\":1001,\"errMsg\":\"url不能为空\"}", call("openUrlInBrowser", "[]"));
        assertEquals("{\"errCode\":1001,\"errMsg\":\"文件不存在\"}", call("openPdf", "[\"/no/such.pdf\"]"));
    }

    @Test
    public void clipboard() throws Exception {
        // An empty clipboard fails with -1 instead of returning an empty string, so this check has
        // to run before anything is saved.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"获取剪切板内容失败\"}", call("getTextOfClipboard", "[]"));
        assertEquals("OK", call("saveTextToClipboard", "[\"剪切板\"]"));
        assertEquals("剪切板", call("getTextOfClipboard", "[]"));
        assertEquals("{\"errCode\":1001,\"errMsg\":\"text不能为空\"}", call("saveTextToClipboard", "[]"));
    }

    @Test
    public void appAndDeviceFacts() throws Exception {
        assertEquals("1.0.0", call("getAppVersion", "[]"));
        assertEquals("com.zalrevio.app", call("getAppID", "[]"));
        assertEquals("official", call("getChannel", "[]"));
        // For the hardware fields only their presence is checked, since their values come from the
        // machine running the test.
        JSONObject info = new JSONObject(call("getDeviceInfo", "[]"));
        assertEquals("Zalrevio", info.getString("appName"));
        assertEquals("official", info.getString("channel"));
        assertTrue(info.has("memorySize") && info.has("totalStorageSize") && info.has("cpuType") && info.has("isRoot"));
        // 320 by 470 matches Robolectric's default screen size, returned as a JSON object with
        // width and height.
        assertEquals("{\"width\":320,\"height\":470}", call("getDeviceScreenResolution", "[]"));
        assertTrue(new JSONObject(call("getStorageSize", "[]")).has("freeSize"));
        // Setting the shadow BatteryManager's capacity property to 57 makes getBatteryLevel answer
        // the string 57, which ties the result to that property.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        assertEquals("57", call("getBatteryLevel", "[]"));
        assertEquals("false", call("isBluetoothEnable", "[]"));
        assertEquals("true", call("isWifiEnabled", "[]"));
        assertEquals("false", call("isDarkMode", "[]"));
        assertEquals("false", call("hasNetworkProxy", "[]"));
        // Setting http.proxyHost and http.proxyPort flips hasNetworkProxy to true. They are
        // cleared in finally because system properties belong to the JVM and would otherwise reach
        // later tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        try {
            assertEquals("true", call("hasNetworkProxy", "[]"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals("false", call("isVirtualMachine", "[]"));
        // getAppIcon writes the icon to www/app_icon.png under the files directory and returns
        // that path; a non-zero length shows an image was actually written.
        File icon = new File(call("getAppIcon", "[]"));
        assertEquals(new File(app.getFilesDir(), "www/app_icon.png"), icon);
        assertTrue(icon.length() > 0);
    }

    @Test
    public void crypto() throws Exception {
        File plain = file("plain.txt", "明文 file".getBytes(StandardCharsets.UTF_8));
        // Both output files sit in folders that do not exist yet, so encryptFile and decryptFile
        // must create parent directories.
        File enc = new File(app.getFilesDir(), "x/enc.bin");
        File dec = new File(app.getFilesDir(), "y/dec.txt");
        assertEquals("OK", call("encryptFile", "[\"" + plain + "\",\"" + enc + "\"]"));
        assertTrue(enc.length() > plain.length());
        assertEquals("OK", call("decryptFile", "[\"" + enc + "\",\"" + dec + "\"]"));
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(dec.toPath()));
        // a file that is not the app's ciphertext is refused, not written out empty
        File other = file("other.txt", "a plain text file, not encrypted by the app".getBytes(StandardCharsets.UTF_8));
        assertTrue(call("decryptFile", "[\"" + other + "\",\"" + dec + "\"]").startsWith("{\"errCode\":-1"));

        // Each run uses a fresh RSA pair. The keys travel as Base64 of their standard encodings
        // with NO_WRAP, because a line break inside the JSON string argument would make it
        // invalid.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String pub = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String pri = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
        String secret = call("encryptStringWithRSA", "[\"" + pub + "\",\"你好 RSA\"]");
        assertEquals("你好 RSA", call("decryptStringWithRSA", "[\"" + pri + "\",\"" + secret + "\"]"));

        // The expected value is the HMAC-SHA256 of the sentence under the secret key, in uppercase
        // hex; assertEquals compares strings, so the letter case must match exactly.
        assertEquals("F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8",
                call("digestStringWithHMACSha256", "[\"key\",\"The quick brown fox jumps over the lazy dog\"]"));

        // Each check leaves out or breaks a different argument: a missing source file, a missing
        // content value, and no arguments at all.
        assertEquals("{\"errCode\":1001,\"errMsg\":\"srcFile不存在\"}", call("encryptFile", "[\"/no/file\",\"" + enc + "\"]"));
        assertEquals("{\"errCode\":1001,\"errMsg\":\"key或content不能为空\"}", call("encryptStringWithRSA", "[\"k\"]"));
        assertEquals("{\"errCode\":1001,\"errMsg\":\"secret或content不能为空\"}", call("digestStringWithHMACSha256", "[]"));
    }

    @Test
    public void filesAndImages() throws Exception {
        File dir = new File(app.getFilesDir(), "list");
        file("list/a.txt", "12345".getBytes());
        file("list/sub/b.txt", "123".getBytes());
        // Only direct children are listed, a.txt and the folder sub, hence two entries in either
        // order.
        JSONArray list = new JSONArray(call("getFileList", quoted(dir)));
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) {
            JSONObject o = list.getJSONObject(i);
            // A folder reports the total size of the files in it, so sub gives 3 from b.txt, while
            // a.txt gives its own 5 bytes.
            assertEquals(o.getString("name").equals("sub") ? 3 : 5, o.getLong("length"));
        }
        assertEquals("{\"errCode\":1001,\"errMsg\":\"无效的path\"}", call("getFileList", "[\"/no/dir\"]"));

        // a 2x1 PNG
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGP4zwAE/wEHAAH/4iOeWQAAAABJRU5ErkJggg==";
        File image = new File(app.getFilesDir(), "img/a.png");
        // The data:image/png;base64, prefix must be removed before decoding: the written file
        // holds exactly the decoded bytes.
        assertEquals("OK", call("imageWithBase64String", "[\"data:image/png;base64," + png + "\",\"" + image + "\"]"));
        assertArrayEquals(Base64.decode(png, Base64.DEFAULT), Files.readAllBytes(image.toPath()));
        // The answer is bare Base64 without a prefix; 0x89 is the first byte of the standard PNG
        // signature, so the image comes back as PNG.
        byte[] again = Base64.decode(call("imageToBase64String", quoted(image)), Base64.DEFAULT);
        assertEquals(0x89, again[0] & 0xff);
        File rotated = new File(app.getFilesDir(), "img/r.png");
        // Rotation swaps width and height, so the 2x1 image becomes 1 wide and 2 high.
        assertEquals("OK", call("roateImg", "[\"" + image + "\",\"" + rotated + "\"]"));
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(rotated.getPath());
        assertEquals(1, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        assertEquals("{\"errCode\":1001,\"errMsg\":\"图片不存在\"}", call("imageToBase64String", "[\"/no/a.png\"]"));

        assertEquals("OK", call("savePicToAlbum", quoted(image)));
        // saveVideoToPhotosAlbum downloads from a URL. The mock server serves the PNG bytes once
        // and is shut down in finally, even when the call fails.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(Base64.decode(png, Base64.DEFAULT))));
        try {
            assertEquals("OK", call("saveVideoToPhotosAlbum", "[\"" + server.url("/media/pic") + "\"]"));
        } finally {
            server.shutdown();
        }
        // The download is expected in the mysoft folder of external storage, with the URL's last
        // segment pic as the file name plus .png.
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "mysoft/pic.png");
        assertTrue(saved.exists());
        assertEquals("{\"errCode\":1001,\"errMsg\":\"文件不存在\"}", call("savePicToAlbum", "[\"/no/a.png\"]"));

        // shareFile answers twice on one kept callback. First comes [1,"onOpen"] once the chooser
        // starts. Then comes [2,"onClose"] when the page's activity resumes; pausing and resuming
        // the controller simulates the return from the share sheet.
        PageBridge.Result open = page.first("UtilsPlugin", "shareFile", quoted(image));
        assertEquals("[1,\"onOpen\"]", open.message);
        assertTrue(open.keep);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        page.controller.pause().resume();
        assertEquals("[2,\"onClose\"]", page.poll().get(0).message);
        // A missing file here gives errCode -1, unlike the 1001 the other file actions return for
        // the same case.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"文件不存在\"}", call("shareFile", "[\"/no/a.png\"]"));
    }

    @Test
    public void screenshots() throws Exception {
        // Runs before any content-resolver insert in this test.
        SystemProviders.install();
        // The kept callback id receives the DATA path of each new image row inserted into
        // MediaStore while monitoring is on.
        String id = page.exec("UtilsPlugin", "monitorScreenshot", "[]");
        ContentValues shot = new ContentValues();
        shot.put(MediaStore.Images.Media.DATA, "/sdcard/Pictures/Screenshots/s1.png");
        // DATE_ADDED is in seconds, hence dividing the millisecond clock by 1000.
        shot.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        PageBridge.Result result = page.poll().get(0);
        assertEquals(id, result.callbackId);
        assertEquals("/sdcard/Pictures/Screenshots/s1.png", result.message);
        // After removeMonitorScreenshot, a further insert must produce no result at all, not even
        // an error.
        assertEquals("OK", call("removeMonitorScreenshot", "[]"));
        shot.put(MediaStore.Images.Media.DATA, "/sdcard/Pictures/Screenshots/s2.png");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        assertTrue(page.poll().isEmpty());

        // the WebView's engine sets its frame; Robolectric's stand-in engine leaves it empty
        ReflectionHelpers.setField(page.webView().getView(), "mRight", 320);
        ReflectionHelpers.setField(page.webView().getView(), "mBottom", 400);
        File jpg = new File(app.getFilesDir(), "shot/a.jpg");
        // The view's 320 by 400 frame is scaled into the requested 160 by 200 JPEG, and the answer
        // is the output path.
        assertEquals(jpg.getPath(), call("screenshot", "[\"" + jpg + "\",{\"width\":160,\"height\":200}]"));
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(jpg.getPath());
        assertEquals(160, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());

        // screenshotForVideo asks for screen-capture permission with startActivityForResult; a
        // cancelled answer reaches the same callback id as errCode 999.
        String video = page.exec("UtilsPlugin", "screenshotForVideo", "[\"/x/v.jpg\",{\"x\":0,\"y\":0}]");
        Intent capture = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertTrue(capture.getComponent().getClassName().contains("MediaProjectionPermissionActivity"));
        shadowOf(page.activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        List<PageBridge.Result> cancel = page.poll();
        assertEquals(video, cancel.get(0).callbackId);
        assertEquals("{\"errCode\":999,\"errMsg\":\"用户取消了截屏\"}", cancel.get(0).message);
        assertEquals("{\"errCode\":1001,\"errMsg\":\"imgLocation不能为空\"}", call("screenshotForVideo", "[\"/x/v.jpg\"]"));

        // Masking with FLAG_SECURE checks only that bit, so other window flags do not affect the
        // assertions.
        int flags = WindowManager.LayoutParams.FLAG_SECURE;
        assertEquals("OK", call("disableScreenShot", "[]"));
        assertEquals(flags, page.activity.getWindow().getAttributes().flags & flags);
        assertEquals("OK", call("enableScreenShot", "[]"));
        assertEquals(0, page.activity.getWindow().getAttributes().flags & flags);
    }

    /** Results of one call until one passes the test or 5 s pass. */
    private List<String> until(String id, String last) throws Exception {
        List<String> messages = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms and keeps only messages for this id, stopping once the latest one
        // starts with the prefix or 5 s have passed. Results for other ids are consumed and lost.
        // On timeout the partial list is returned, so the caller's assertions are what fail.
        while (System.currentTimeMillis() < end && (messages.isEmpty() || !messages.get(messages.size() - 1).startsWith(last))) {
            for (PageBridge.Result r : page.poll()) {
                if (r.callbackId.equals(id)) {
                    messages.add(r.message);
                }
            }
            Thread.sleep(20);
        }
        return messages;
    }

    @Test
    public void appUpdate() throws Exception {
        MockWebServer server = new MockWebServer();
        byte[] apk = new byte[100000];
        // Three queued answers, in order: the first HEAD with ETag "v1", the GET with a
        // 100000-byte body, and the HEAD of the second download.
        server.enqueue(new MockResponse().addHeader("ETag", "\"v1\""));
        server.enqueue(new MockResponse().addHeader("ETag", "\"v1\"").setBody(new Buffer().write(apk)));
        server.enqueue(new MockResponse().addHeader("ETag", "\"v1\""));
        String url = server.url("/app.apk").toString();
        // Messages are [0,"onDownloadStart"], then [1,received,total] progress, then [2,path] when
        // done; until stops at the first message starting with [2, so the second to last is the
        // final progress.
        List<String> first = until(page.exec("UtilsPlugin", "downloadApp", "[\"" + url + "\"]"), "[2,");
        assertEquals("[0,\"onDownloadStart\"]", first.get(0));
        assertEquals("[1,100000,100000]", first.get(first.size() - 2));
        String path = new JSONArray(first.get(first.size() - 1)).getString(1);
        // The file name is the hash code of the ETag string, quotes included, plus .apk, in the
        // external cache directory. The same ETag therefore maps to the same file.
        assertEquals(new File(app.getExternalCacheDir(), "\"v1\"".hashCode() + ".apk"), new File(path));
        assertEquals(100000, new File(path).length());
        assertEquals("HEAD", server.takeRequest().getMethod());
        assertEquals("GET", server.takeRequest().getMethod());
        // the same ETag again: the finished file, no download
        List<String> second = until(page.exec("UtilsPlugin", "downloadApp", "[\"" + url + "\"]"), "[");
        // The path arrives inside a JSON array with each slash escaped as \/, hence the replace.
        assertEquals("[2,\"" + path.replace("/", "\\/") + "\"]", second.get(0));
        // Only the HEAD request was added, three in all, which shows the finished file was reused
        // without a GET.
        assertEquals(3, server.getRequestCount());
        // a new version whose download is cut off: the page hears of the failure
        QueueDispatcher answers = new QueueDispatcher();
        answers.enqueueResponse(new MockResponse().addHeader("ETag", "\"v2\""));
        answers.setFailFast(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        server.setDispatcher(answers);
        List<String> cut = until(page.exec("UtilsPlugin", "downloadApp", "[\"" + url + "\"]"), "[3,");
        assertTrue(cut.toString(), cut.get(cut.size() - 1).startsWith("[3,\"code: -1, message: java.io."));
        server.shutdown();
        // Without a url the failure comes on the progress channel as [3,...] rather than as an
        // errCode object.
        assertEquals("[3,\"url不能为空\"]", call("downloadApp", "[]"));

        // Install permission starts denied. The settings intent is started for a result, and once
        // the shadow package manager allows installs, delivering that result makes the callback
        // answer true.
        assertEquals("false", call("hasInstallPermission", "[]"));
        String setting = page.exec("UtilsPlugin", "toInstallPermissionSetting", "[]");
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_OK, null);
        PageBridge.Result granted = page.poll().get(0);
        assertEquals(setting, granted.callbackId);
        assertEquals("true", granted.message);

        // The APK from the download test above is offered through the FileProvider's
        // external_cache root with the package-archive MIME type.
        assertEquals("OK", call("installApp", "[\"" + path + "\"]"));
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.zalrevio.app.FileProvider/external_cache/" + new File(path).getName(), install.getDataString());
        assertEquals("{\"errCode\":1001,\"errMsg\":\"apk不存在\"}", call("installApp", "[\"/no/a.apk\"]"));
    }

    @Test
    public void network() throws Exception {
        assertEquals("0%", call("startPing", "[\"127.0.0.1\",1]"));
        // The choice is stored as isSkip in the DetworkProxy preferences, and OkGo gets a client
        // whose proxy selector returns NO_PROXY.
        assertEquals("OK", call("skipProxy", "[true]"));
        assertTrue(app.getSharedPreferences("DetworkProxy", Context.MODE_PRIVATE).getBoolean("isSkip", false));
        assertEquals(Proxy.NO_PROXY, OkGo.getInstance().getOkHttpClient().proxySelector().select(URI.create("http://a")).get(0));
        // Replacing OkGo's client with a plain one and then building a new bridge shows that the
        // stored choice is reapplied at start, this time as the client's fixed proxy.
        OkGo.getInstance().setOkHttpClient(new okhttp3.OkHttpClient());
        // a new start restores it
        new PageBridge();
        assertEquals(Proxy.NO_PROXY, OkGo.getInstance().getOkHttpClient().proxy());
        // Turning skipping off leaves the client with no fixed proxy, so proxy() is null; this
        // also leaves OkGo unaltered for later tests.
        assertEquals("OK", call("skipProxy", "[false]"));
        assertEquals(null, OkGo.getInstance().getOkHttpClient().proxy());
    }

    @Test
    public void cookiesAndCache() throws Exception {
        // getCookie returns the stored name=value string for the URL.
        assertEquals("OK", call("setCookiesEnabled", "[true]"));
        assertEquals("OK", call("setCookie", "[\"https://example.com\",\"a=1\"]"));
        assertEquals("a=1", call("getCookie", "[\"https://example.com\"]"));
        assertEquals("OK", call("clearCookies", "[]"));
        // After clearCookies, reading fails with -1 "cookie is null" instead of returning an empty
        // string.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"cookie is null\"}", call("getCookie", "[\"https://example.com\"]"));
        assertEquals("OK", call("clearWebViewCache", "[]"));
        assertEquals("{\"errCode\":1001,\"errMsg\":\"url或value不能为空\"}", call("setCookie", "[\"https://example.com\"]"));
    }

    @Test
    public void windowAndUi() throws Exception {
        // Run with exec and its results polled and discarded; mode 1 selects adjustResize, checked
        // through only the adjust bits of softInputMode.
        page.exec("UtilsPlugin", "setKeyboardModel", "[1]");
        page.poll();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                page.activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertEquals("OK", call("setDeviceOrientation", "[\"landscape\"]"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        assertEquals("OK", call("toast", "[\"你好\"]"));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        // showAlert starts MessageDialogActivity. The test builds that activity from the started
        // intent and clicks the second of the two action buttons; the callback then gets its
        // zero-based index 1 and the dialog finishes.
        String id = page.exec("UtilsPlugin", "showAlert", "[{\"title\":\"标题\",\"message\":\"内容\",\"actions\":[\"取消\",\"确定\"]}]");
        MessageDialogActivity dialog = Robolectric.buildActivity(MessageDialogActivity.class, started()).setup().get();
        ViewGroup actions = dialog.findViewById(com.zalrevio.app.R.id.ll_actions);
        assertEquals(2, actions.getChildCount());
        actions.getChildAt(1).performClick();
        assertTrue(dialog.isFinishing());
        PageBridge.Result chosen = page.poll().get(0);
        assertEquals(id, chosen.callbackId);
        assertEquals("1", chosen.message);
    }

    @Test
    public void localNotifications() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 8 has no body and is still accepted, so body is optional.
        assertEquals("OK", call("sendLocalNotification", "[{\"id\":7,\"title\":\"标题\",\"body\":\"内容\"}]"));
        assertEquals("OK", call("sendLocalNotification", "[{\"id\":8,\"title\":\"b\"}]"));
        android.app.Notification n = shadowOf(manager).getNotification(7);
        assertEquals("标题", shadowOf(n).getContentTitle());
        // Tapping the notification opens the app through the mic_scheme notify address, which
        // resolves to MainActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("mic_scheme://com.zalrevio.app/notify", open.getDataString());
        assertEquals("com.zalrevio.app.MainActivity", open.resolveActivity(app.getPackageManager()).getClassName());
        // Removing id 7 leaves only 8; id -1 then removes every remaining notification.
        assertEquals("OK", call("removeLocalNotification", "[7]"));
        assertEquals(1, shadowOf(manager).size());
        assertEquals("OK", call("removeLocalNotification", "[-1]"));
        assertEquals(0, shadowOf(manager).size());
        assertEquals("{\"errCode\":1001,\"errMsg\":\"推送信息不能为空\"}", call("sendLocalNotification", "[]"));
    }

    @Test
    public void checkPermission() throws Exception {
        // Permissions may be given as an array or as a single string; a granted request answers OK
        // at once.
        String id = page.exec("UtilsPlugin", "checkPermission", "[[\"android.permission.READ_CALENDAR\"]]");
        page.answerPermissions(true);
        assertEquals("OK", page.poll().get(0).message);

        id = page.exec("UtilsPlugin", "checkPermission", "[\"android.permission.READ_CONTACTS\"]");
        // On denial the app's settings page opens and no answer is sent. The answer OK comes on
        // the same id only after the permission is granted and the activity resumes.
        page.answerPermissions(false);
        assertEquals("package:com.zalrevio.app", started().getDataString());
        assertTrue(page.poll().isEmpty());
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        page.controller.pause().resume();
        PageBridge.Result back = page.poll().get(0);
        assertEquals(id, back.callbackId);
        assertEquals("OK", back.message);
        assertEquals("{\"errCode\":1001,\"errMsg\":\"permissions不能为空\"}", call("checkPermission", "[]"));
    }

    @Test
    public void calendar() throws Exception {
        SystemProviders.install();
        String event = "[{\"title\":\"会议\",\"notes\":\"n\",\"alarmMinutes\":10,\"startDate\":1700000000000,\"endDate\":1700003600000}]";
        String id = page.exec("UtilsPlugin", "addScheduleEvent", event);
        // Denied calendar access gives errCode 1100, with errMsg holding the needed permissions as
        // a JSON array string.
        page.answerPermissions(false);
        assertEquals("{\"errCode\":1100,\"errMsg\":\"[\\\"android.permission.READ_CALENDAR\\\",\\\"android.permission.WRITE_CALENDAR\\\"]\"}",
                page.poll().get(0).message);
        shadowOf(app).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        assertEquals("OK", call("addScheduleEvent", event));
        // alarmMinutes 10 is stored as a reminder row with minutes 10.
        android.database.Cursor reminder = app.getContentResolver().query(android.provider.CalendarContract.Reminders.CONTENT_URI,
                new String[]{"minutes"}, null, null, null);
        assertTrue(reminder.moveToFirst());
        assertEquals(10, reminder.getInt(0));
        assertEquals("OK", call("removeScheduleEvent", "[{\"title\":\"会议\"}]"));
        // Events are removed by title; a second removal finds nothing and fails with -1, naming
        // the title.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"未找到日程: 会议\"}", call("removeScheduleEvent", "[{\"title\":\"会议\"}]"));
    }

    @Test
    public void callLog() throws Exception {
        SystemProviders.install();
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS");
        // Three incoming calls from one number, with dates 1000, 2000 and 3000 ms.
        for (int i = 1; i <= 3; i++) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, "10086");
            call.put(CallLog.Calls.CACHED_NAME, "客服");
            call.put(CallLog.Calls.DATE, 1000L * i);
            call.put(CallLog.Calls.DURATION, i);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        }
        // The answer is keyed by phone number, and 2 limits the count. The newest two are returned
        // newest first, so the first date is 3000; 10010 has no calls and does not fail the
        // request.
        JSONArray calls = new JSONObject(call("getCallLogInfo", "[[\"10086\",\"10010\"],2]")).getJSONArray("10086");
        assertEquals(2, calls.length());
        assertEquals(3000, calls.getJSONObject(0).getLong("date"));
        // Asking only for a number with no calls fails with -1 instead of returning an empty
        // object.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"无通话记录\"}", call("getCallLogInfo", "[[\"10010\"]]"));
        assertEquals("{\"errCode\":1001,\"errMsg\":\"phones不能为空\"}", call("getCallLogInfo", "[]"));
    }
}
