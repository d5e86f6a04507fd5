package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalrevio.app.PageBridge;
import com.zalrevio.fastlib.CrashTestActivity;
import com.zalrevio.fastlib.FastMgr;
import com.zalrevio.fastlib.crash.CrashReportService;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MFastLogTest {
    private final MockWebServer server = new MockWebServer();
    private PageBridge page;
    private Application app;

    @Before
    public void start() throws Exception {
        // 200 unless a test queues another answer
        QueueDispatcher answers = new QueueDispatcher();
        answers.setFailFast(new MockResponse());
        server.setDispatcher(answers);
        server.start();
        app = RuntimeEnvironment.getApplication();
        page = new PageBridge();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private PageBridge.Result call(String action, String args) throws Exception {
        return page.first("MFastLog", action, args);
    }

    private void ok(String action, String args) throws Exception {
        assertEquals(action, PluginResult.Status.OK, call(action, args).status);
    }

    private void configure() throws Exception {
        ok("setFastConfig", "[{\"endpoint\":\"" + server.url("/log") + "\",\"eventHashkey\":\"ek\",\"recordHashkey\":\"rk\"}]");
    }

    private File dir(String name) {
        return new File(app.getExternalFilesDir("mysoft"), "fast/" + name);
    }

    private static List<File> files(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    /** Runs the main looper until cond holds: the log thread and the uploads are asynchronous. */
    private static void await(String what, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            PageBridge.idle();
            Thread.sleep(20);
        }
    }

    private RecordedRequest take() throws Exception {
        RecordedRequest r = server.takeRequest(8, TimeUnit.SECONDS);
        assertNotNull("no upload", r);
        assertEquals("POST", r.getMethod());
        assertTrue(r.getHeader("Content-Type").startsWith("multipart/form-data"));
        return r;
    }

    /** The first entry of the zip sent as the multipart part "file". */
    private static String zipText(RecordedRequest r) throws Exception {
        byte[] body = r.getBody().readByteArray();
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(raw, raw.contains("name=\"file\"; filename=\""));
        int at = raw.indexOf("PK\u0003\u0004");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, at, body.length - at))) {
            assertNotNull(zip.getNextEntry());
            return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void logsAreWrittenZippedPostedAndDeleted() throws Exception {
        assertEquals("{\"errCode\":-1,\"errMsg\":\"请先使用setFastConfig配置必要参数\"}", call("startUploadLog", "[]").message);
        assertEquals(1001, new JSONObject(call("writeToFile", "[\"\",\"event\"]").message).getInt("errCode"));
        assertEquals(1001, new JSONObject(call("writeToFile", "[\"x\",\"Event\"]").message).getInt("errCode"));
        assertEquals(1001, new JSONObject(call("setCompressionNumber", "[]").message).getInt("errCode"));
        assertEquals(PluginResult.Status.ERROR, call("writeToFile", "[\"not json\",\"record\"]").status);
        configure();
        // one event file per zip; 1 KB per log file, so a longer line makes the next line start a new file
        ok("setCompressionNumber", "[{\"event\":1}]");
        ok("setLogMaxSize", "[1]");
        char[] big = new char[1100];
        Arrays.fill(big, 'a');
        ok("writeToFile", "[\"" + new String(big) + "\",\"event\"]");
        ok("writeToFile", "[\"second event line\",\"event\"]");
        ok("writeToFile", "[\"[{\\\"filename\\\":\\\"r1.txt\\\",\\\"filecontent\\\":\\\"record one\\\"}]\",\"record\"]");
        await("two event files and one record", () -> files(dir("event_log")).size() == 2 && files(dir("record_log")).size() == 1);
        // once the log thread has run every task, no event file is left open
        FastMgr.executorService.submit(() -> { }).get();
        String logs = dir("event_log").getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().startsWith(logs));
        }

        ok("startUploadLog", "[]");
        List<String> event = new ArrayList<>();
        String record = null;
        for (int i = 0; i < 3; i++) {
            RecordedRequest r = take();
            if ("rk".equals(r.getHeader("hashkey"))) {
                record = zipText(r);
            } else {
                assertEquals("ek", r.getHeader("hashkey"));
                event.add(zipText(r).trim());
            }
        }
        assertEquals("record one\n", record);
        assertTrue(event.toString(), event.contains("second event line") && event.contains(new String(big)));
        await("sent logs deleted", () -> files(dir("event_log")).isEmpty() && files(dir("record_log")).isEmpty());

        // a failed upload keeps the zip under a retry name; the next upload sends it and deletes it
        server.enqueue(new MockResponse().setResponseCode(500));
        ok("writeToFile", "[\"third event line\",\"event\"]");
        ok("startUploadLog", "[]");
        take();
        await("renamed for retry", () -> files(dir("event_log")).size() == 1
                && files(dir("event_log")).get(0).getName().endsWith("retry_count_1.zip"));
        ok("startUploadLog", "[]");
        assertEquals("third event line", zipText(take()).trim());
        await("retried zip deleted", () -> files(dir("event_log")).isEmpty());
    }

    @Test
    public void basicInformationHasTheDeviceKeys() throws Exception {
        JSONObject info = new JSONObject(call("getBasicInformation", "[]").message);
        for (String key : new String[]{"m_is_root", "m_cpu_architectures", "m_app_channel", "m_app_id", "m_app_version",
                "device_orientation", "network", "m_available_ram", "m_available_rom", "device_manufacturer",
                "device_model", "user_id"}) {
            assertTrue(key, info.has(key));
        }
        assertEquals("com.zalrevio.app", info.getString("m_app_id"));
        assertEquals("1.0.0", info.getString("m_app_version"));
        assertEquals("portrait", info.getString("device_orientation"));
        assertTrue(Long.parseLong(info.getString("start_timestamp")) > 0);
    }

    @Test
    public void levelsSwitchCaptureOnAndOff() throws Exception {
        assertEquals("{\"errCode\":-1,\"errMsg\":\"不支持此日志类型：record\"}", call("setLogLevelByJson", "[[\"event\",\"record\"]]").message);
        assertEquals("{\"errCode\":-1,\"errMsg\":\"ANR日志开关未开启\"}", call("sendHeart", "[50]").message);
        ok("setLogLevelByJson", "[[]]");
        assertEquals("{\"errCode\":-1,\"errMsg\":\"未打开普通日志写入类型\"}", call("writeToFile", "[\"line\",\"event\"]").message);
        assertEquals(PluginResult.Status.ERROR, call("writeToFile", "[\"[]\",\"record\"]").status);
        ok("setLogLevelByJson", "[[\"CRASH\"]]");
        ok("writeToFile", "[\"[]\",\"record\"]");
        ok("setLogLevelByJson", "[[\"Anr\"]]");
        ok("sendHeart", "[50]");
        assertEquals("{\"errCode\":-1,\"errMsg\":\"invalid action, action is nope\"}", call("nope", "[]").message);
    }

    @Test
    public void anrRecordIsWrittenAndSentWhenHeartsStop() throws Exception {
        configure();
        ok("setLogLevelByJson", "[[\"event\",\"anr\"]]");
        ok("sendHeart", "[100]");
        // hearts every 100 ms keep the check away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        ok("sendHeart", "[100]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(0, server.getRequestCount());
        // then the page stops answering: no extra logs were set, the record still goes out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        JSONObject anr = new JSONObject(zipText(take()));
        assertEquals(0, anr.getJSONObject("base").length());
        JSONObject item = anr.getJSONArray("items").getJSONObject(0);
        assertEquals("anr", item.getString("e"));
        assertFalse(item.getJSONObject("l").getString("img").isEmpty());

        ok("setExtraLogs", "[{\"tenant\":\"t1\"}]");
        ok("sendHeart", "[100]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("t1", new JSONObject(zipText(take())).getJSONObject("base").getString("tenant"));
    }

    @Test
    public void crashLeavesAReportThatTheNextUploadSends() throws Exception {
        ok("setExtraLogs", "[{\"tenant\":\"t1\"}]");
        page.exec("MFastLog", "test_crash_83jd9zPvM1", "[]");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashTestActivity.class.getName(), intent.getComponent().getClassName());
        RuntimeException crash = null;
        try {
            Robolectric.buildActivity(CrashTestActivity.class, intent).setup();
        } catch (RuntimeException e) {
            crash = e;
        }
        assertNotNull(crash);
        // what the runtime does with an exception that leaves the main loop
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CrashReportService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(CrashReportService.class, service).create().handleIntent();
        List<File> reports = files(dir("crash_log"));
        assertEquals(1, reports.size());

        configure();
        ok("startUploadLog", "[]");
        RecordedRequest r = take();
        assertEquals("ek", r.getHeader("hashkey"));
        String body = r.getBody().readUtf8();
        assertTrue(body, body.contains("filename=\"" + reports.get(0).getName() + "\""));
        JSONObject report = new JSONObject(body.substring(body.indexOf("{\"base\""), body.lastIndexOf('}') + 1));
        assertEquals("t1", report.getJSONObject("base").getString("tenant"));
        assertEquals("com.zalrevio.app", report.getJSONObject("base").getString("m_app_id"));
        JSONObject g = report.getJSONArray("items").getJSONObject(0).getJSONObject("g");
        assertEquals("空空空指针", g.getString("exceptionReason"));
        assertEquals("java.lang.RuntimeException", g.getString("exceptionType"));
        await("report deleted", () -> files(dir("crash_log")).isEmpty());
    }
}
