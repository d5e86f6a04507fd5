/*
 * Robolectric tests run HotUpdatePlugin's downloadWebContent through PageBridge against a
 * MockWebServer that serves a zip built in memory. They cover a fresh download, resuming from a
 * partial temp file, resuming when the network returns, restarting from byte 0, and the error
 * answers. Each test queues server responses first, then collects the callback's answers:
 * "[1,...]" for progress, "[2,...]" for completion, or an errCode object. Values stored in the
 * "HotUpdatePlugin" preferences (E_TAG, WWW_URL, WWW_DIR) choose the resume path. setUp starts a
 * fresh server for each test and tearDown shuts it down.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalrevio.app.PageBridge;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HotUpdatePluginTest {
    /**
     * Zipped as index.html; the word "new" in its body shows that an extracted page came from this
     * archive.
     */
    private static final String INDEX = "<html><head><title>t</title></head><body>new</body></html>";
    private PageBridge page;
    private File www;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        page = new PageBridge();
        // Root web folder the plugin unpacks into; later asserts look for the extracted files
        // under it.
        www = new File(FileManager.getWwwDir(page.activity));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a two-entry archive: index.html holding INDEX, and js/app.js holding 20000 zero
     * bytes, whose extracted length is checked after unzipping.
     */
    private static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(INDEX.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("js/app.js"));
            out.write(new byte[20000]);
        }
        return bytes.toByteArray();
    }

    private static void prefs(String name, String key, String value) {
        // commit writes synchronously, so the value is already stored when the plugin call that
        // follows reads it.
        PrefsHelper.getSharePrefs(name).edit().putString(key, value).commit();
    }

    /** Results of one call until "[2," or an error comes (the callback is kept open throughout). */
    private List<PageBridge.Result> update(String url) throws Exception {
        // exec returns the callback id, and only answers carrying that id are collected below.
        String id = page.exec("HotUpdatePlugin", "downloadWebContent", new JSONArray().put(url).toString());
        List<PageBridge.Result> out = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Stops after 10 s even with no final answer; the list may then be empty or end in
        // progress, and the caller's get() or assert fails.
        while (System.currentTimeMillis() < end && (out.isEmpty() || out.get(out.size() - 1).message.startsWith("[1,"))) {
            for (PageBridge.Result r : page.poll()) {
                if (r.callbackId.equals(id)) {
                    out.add(r);
                }
            }
            Thread.sleep(20);
        }
        return out;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadUnzipsIntoTheWebFolderAndWritesMeta() throws Exception {
        // The identifier "c1" makes the files land in www/c1 rather than directly under www, as
        // the asserts below expect.
        prefs("AppPrefs", "identifier", "c1");
        server.enqueue(new MockResponse().setHeader("ETag", "\"v1\"").setBody(new Buffer().write(zip())));
        List<PageBridge.Result> results = update(server.url("/web.zip").toString());
        // The answer just before completion is progress at "1.00", which means the whole body
        // arrived.
        assertEquals("[1,\"1.00\"]", results.get(results.size() - 2).message);
        assertEquals("[2,\"热更新完成\"]", results.get(results.size() - 1).message);
        // With no temp file and no stored ETag, no HEAD is sent, and the first request is a GET
        // ranged from byte 0.
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
        String index = read(new File(www, "c1/index.html"));
        // Extraction inserts a production env meta tag and keeps the zipped body.
        assertTrue(index, index.contains("<meta name=\"env\" content=\"production\">") && index.contains("new"));
        assertEquals(20000, new File(www, "c1/js/app.js").length());
        assertFalse(new File(FileManager.getTempDir(page.activity), "web.zip").exists());
        // After success WWW_URL is reset to the empty string, so nothing is left pending for the
        // network callback to resume.
        assertEquals("", PrefsHelper.getSharePrefs("HotUpdatePlugin").getString("WWW_URL", null));
        // the app's next start loads the updated page
        assertEquals("file://" + www + "/c1/index.html", new PageBridge().webView().getUrl());
    }

    @Test
    public void resumesFromTheTempFileWhenTheETagIsUnchanged() throws Exception {
        byte[] zip = zip();
        // The temp file keeps the first 100 bytes of the archive, and the stored E_TAG matches the
        // server's. The plugin should therefore ask only for the rest.
        Files.write(new File(FileManager.getTempDir(page.activity), "web.zip").toPath(), Arrays.copyOf(zip, 100));
        prefs("HotUpdatePlugin", "E_TAG", "\"v1\"");
        // This response answers the HEAD request; its ETag is the one compared with the stored
        // E_TAG.
        server.enqueue(new MockResponse().setHeader("ETag", "\"v1\""));
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("ETag", "\"v1\"")
                .setBody(new Buffer().write(Arrays.copyOfRange(zip, 100, zip.length))));
        List<PageBridge.Result> results = update(server.url("/web.zip").toString());
        assertEquals("[2,\"热更新完成\"]", results.get(results.size() - 1).message);
        assertEquals("HEAD", server.takeRequest().getMethod());
        assertEquals("bytes=100-", server.takeRequest().getHeader("Range"));
        assertTrue(read(new File(www, "index.html")).contains("new"));
    }

    @Test
    public void resumesWhenTheNetworkComesBack() throws Exception {
        // A pending download stored in preferences, with no exec call. Only the network callback
        // below can start it.
        prefs("HotUpdatePlugin", "WWW_URL", server.url("/web.zip").toString());
        prefs("HotUpdatePlugin", "WWW_DIR", www.getPath());
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip())));
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onAvailable on every registered network callback, as when the device reconnects.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        File index = new File(www, "index.html");
        String meta = "<meta name=\"env\" content=\"production\">";
        long end = System.currentTimeMillis() + 10000;
        // No callback id exists to wait on, so the test polls the file until the meta tag shows
        // extraction finished, for at most 10 s.
        while (System.currentTimeMillis() < end && !(index.exists() && read(index).contains(meta))) {
            Thread.sleep(50);
        }
        assertTrue(read(index).contains(meta));
        // the callback goes with the activity, so a recreated one does not add a second
        page.controller.pause().stop().destroy();
        // An empty list proves destroy unregistered the plugin's network callback.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void writesFromTheStartWhenTheETagChangedOrTheServerSendsTheWholeFile() throws Exception {
        byte[] zip = zip();
        File temp = new File(FileManager.getTempDir(page.activity), "web.zip");
        String url = server.url("/web.zip").toString();
        // an earlier download left more bytes than the new file has
        Files.write(temp.toPath(), new byte[100000]);
        // The stored ETag v1 differs from the v2 the HEAD returns. The leftover 100000-byte temp
        // file is larger than the new archive, yet the download must start over and still
        // complete.
        prefs("HotUpdatePlugin", "E_TAG", "\"v1\"");
        server.enqueue(new MockResponse().setHeader("ETag", "\"v2\""));
        server.enqueue(new MockResponse().setHeader("ETag", "\"v2\"").setBody(new Buffer().write(zip)));
        List<PageBridge.Result> results = update(url);
        assertEquals("[2,\"热更新完成\"]", results.get(results.size() - 1).message);
        // same ETag, but the server ignores the Range and answers 200 with the whole file
        Files.write(temp.toPath(), Arrays.copyOf(zip, 100));
        // Same ETag, so the plugin asks for bytes from 100 on. Completion shows the 200 body was
        // taken as the whole file and not appended after the 100 kept bytes.
        prefs("HotUpdatePlugin", "E_TAG", "\"v2\"");
        server.enqueue(new MockResponse().setHeader("ETag", "\"v2\""));
        server.enqueue(new MockResponse().setHeader("ETag", "\"v2\"").setBody(new Buffer().write(zip)));
        results = update(url);
        assertEquals("[2,\"热更新完成\"]", results.get(results.size() - 1).message);
    }

    @Test
    public void badUrlBusyHttpErrorAndBadZip() throws Exception {
        // Only http(s)-style URLs pass; an ftp URL is refused at once with errCode -1, read as a
        // single immediate answer.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"不合法的url地址\"}", page.first("HotUpdatePlugin", "downloadWebContent", "[\"ftp://x/a.zip\"]").message);
        server.enqueue(new MockResponse().setResponseCode(404));
        // An HTTP error comes back with the status code as errCode and the status reason as
        // errMsg, as the first answer.
        assertEquals("{\"errCode\":404,\"errMsg\":\"Client Error\"}", update(server.url("/a.zip").toString()).get(0).message);
        server.enqueue(new MockResponse().setBody("not a zip"));
        // The text body downloads, so answer 0 is progress, and answer 1 is the unzip failure
        // naming the file.
        assertTrue(update(server.url("/b.zip").toString()).get(1).message.endsWith("b.zip 文件解压失败\"}"));

        // The body is throttled to 16 bytes per 100 ms so that the first download is still running
        // when a second call arrives. That second call is refused as busy with errCode -1.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip())).throttleBody(16, 100, TimeUnit.MILLISECONDS));
        page.exec("HotUpdatePlugin", "downloadWebContent", new JSONArray().put(server.url("/slow.zip").toString()).toString());
        assertEquals("{\"errCode\":-1,\"errMsg\":\"当前有下载任务正在进行\"}", page.first("HotUpdatePlugin", "downloadWebContent", "[\"http://localhost/other.zip\"]").message);
    }
}
