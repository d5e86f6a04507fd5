/*
 * Drives the downloader plugin through PageBridge against a local MockWebServer and checks what
 * the page hears back. Each asynchronous call is started with exec, and collect polls the page
 * every 20 ms, keeping only that callback id's results, until one begins with a given prefix or
 * ten seconds pass. The db and rows helpers open the SQLite file d.db in the activity's files
 * directory directly, preparing tables before a call and reading them back as text afterwards. The
 * server is started before each test and shut down after it.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrevio.app.PageBridge;
import com.zalrevio.plugin.downloader.TransferRunnable;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MDownloaderTest {
    private PageBridge page;
    /**
     * Absolute path of the activity's files directory; every database and file the tests write
     * lives under it.
     */
    private String dir;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        page = new PageBridge();
        dir = page.activity.getFilesDir().getAbsolutePath();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** This call's results until one starts with the prefix (all results keep the callback). */
    private List<String> collect(String id, String last) throws Exception {
        List<String> out = new ArrayList<>();
        // A fixed ten-second deadline: if the final prefix never arrives, the loop ends and the
        // caller gets a partial list that fails its assertion instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        // Keeps polling while nothing has been seen or the newest entry lacks the prefix; only the
        // last entry is tested.
        while (System.currentTimeMillis() < end && (out.isEmpty() || !out.get(out.size() - 1).startsWith(last))) {
            for (PageBridge.Result r : page.poll()) {
                if (r.callbackId.equals(id)) {
                    // Non-OK results get an "ERROR " prefix so status and message compare as one
                    // string, and escaped slashes are unescaped so paths and URLs match; for
                    // example an error with {"p":"a\/b"} becomes ERROR {"p":"a/b"}.
                    out.add((r.status == PluginResult.Status.OK ? "" : "ERROR ") + r.message.replace("\\/", "/"));
                }
            }
            Thread.sleep(20);
        }
        return out;
    }

    private List<String> run(String action, Object... args) throws Exception {
        // The varargs become the JSON argument array, so run("downloadFile", files) sends [files]
        // and gathers results up to the first one starting with "[2,".
        return collect(page.exec("MDownloader", action, new JSONArray(args).toString()), "[2,");
    }

    /**
     * Creates d.db on first use, runs one statement, closes it and returns the path so the test
     * can pass it to the plugin.
     */
    private String db(String sql) {
        String path = dir + "/d.db";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL(sql);
        db.close();
        return path;
    }

    /**
     * Joins columns with commas and ends each row with a semicolon, so rows (1,a) and (2,b) give
     * "1,a;2,b;"; a SQL NULL is appended as the text null.
     */
    private String rows(String path, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
                }
            }
        }
        db.close();
        return sb.toString();
    }

    @Test
    public void downloadDataAppliesEachOperation() throws Exception {
        String path = db("CREATE TABLE user(id INTEGER PRIMARY KEY, name TEXT, age TEXT)");
        db("INSERT INTO user VALUES (1,'a','1'),(2,'b','2')");
        server.enqueue(new MockResponse().setBody("{\"result\":["
                + "{\"operation\":\"insert\",\"table\":\"user\",\"rows\":[{\"id\":3,\"name\":\"c\",\"age\":\"3\"},{\"id\":4,\"name\":\"d\",\"age\":null}]},"
                + "{\"operation\":\"replace_insert\",\"table\":\"user\",\"rows\":[{\"id\":1,\"name\":\"A\",\"age\":\"10\"}]},"
                + "{\"operation\":\"update\",\"table\":\"user\",\"set\":{\"age\":\"20\",\"name\":null},\"condition\":\"id = 2\"},"
                + "{\"operation\":\"delete\",\"table\":\"user\",\"condition\":\"id = 3\"}]}"));
        JSONObject options = new JSONObject("{\"httpMethod\":\"post\",\"httpHeaderFields\":{\"token\":\"t 1\"},\"httpBodyFields\":{\"k\":\"v 1\"}}");
        assertEquals("[[1,\"start\"], [2,\"success\"]]", run("downloadData", server.url("/data").toString(), "file://" + path, options).toString());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // The header value "t 1" arrives as t+1 while the body field "v 1" arrives as v%201.
        assertEquals("t+1", request.getHeader("token"));
        assertEquals("k=v%201", request.getBody().readUtf8());
        // From rows 1 and 2: insert adds 3 and 4 (4 with null age), replace_insert rewrites 1 as
        // A,10, update sets row 2's age to 20 and name to null, delete removes 3.
        assertEquals("1,A,10;2,null,20;4,d,null;", rows(path, "SELECT * FROM user ORDER BY id"));
    }

    @Test
    public void compatibleColumnsCacheAndRollback() throws Exception {
        String path = db("CREATE TABLE item(id INTEGER PRIMARY KEY, name TEXT)");
        String extra = "{\"result\":[{\"operation\":\"insert\",\"table\":\"item\",\"rows\":[{\"id\":%d,\"name\":\"n\",\"note\":\"x\"}]}]}";
        server.enqueue(new MockResponse().setBody(String.format(extra, 1)));
        String url = server.url("/").toString();
        // Without compatibleNotExist the unknown note column fails the insert; get(1) is the error
        // after the start result.
        assertTrue(run("downloadData", url, path).get(1).startsWith("ERROR {\"errCode\":1001,\"errMsg\":\"android.database.sqlite.SQLiteException: table item has no column named note"));
        server.enqueue(new MockResponse().setBody(String.format(extra, 2)));
        // With compatibleNotExist the unknown column is dropped and row 2 is stored; row 1 never
        // was, since the first call failed.
        run("downloadData", url, path, new JSONObject().put("compatibleNotExist", true));
        assertEquals("2,n;", rows(path, "SELECT * FROM item"));

        // The columns stay cached until clearCompatibleCache
        db("ALTER TABLE item ADD COLUMN note TEXT");
        server.enqueue(new MockResponse().setBody(String.format(extra, 3)));
        run("downloadData", url, path, new JSONObject().put("compatibleNotExist", true));
        assertEquals(PluginResult.Status.OK, page.first("MDownloader", "clearCompatibleCache", "[]").status);
        server.enqueue(new MockResponse().setBody(String.format(extra, 4)));
        run("downloadData", url, path, new JSONObject().put("compatibleNotExist", true));
        // Row 3 lost its note because the cached column list predates the ALTER TABLE; row 4 came
        // after clearCompatibleCache and keeps x.
        assertEquals("2,n,null;3,n,null;4,n,x;", rows(path, "SELECT * FROM item"));

        // The second operation targets a table that does not exist, so each run yields start, an
        // error and success: three results.
        String half = "{\"result\":[{\"operation\":\"insert\",\"table\":\"item\",\"rows\":[{\"id\":%d}]},"
                + "{\"operation\":\"insert\",\"table\":\"none\",\"rows\":[{\"id\":1}]}]}";
        server.enqueue(new MockResponse().setBody(String.format(half, 5)));
        assertEquals(3, run("downloadData", url, path).size());
        server.enqueue(new MockResponse().setBody(String.format(half, 6)));
        // With rollback false the first insert survives the failing second one, so 6 is kept while
        // 5, run with the default, is not.
        assertEquals(3, run("downloadData", url, path, new JSONObject().put("rollback", false)).size());
        assertEquals("2;3;4;6;", rows(path, "SELECT id FROM item"));
    }

    @Test
    public void downloadDataFromFilesSkipsMissingOnes() throws Exception {
        String path = db("CREATE TABLE log(id INTEGER PRIMARY KEY)");
        File one = new File(dir, "one.json");
        Files.write(one.toPath(), "{\"result\":[{\"operation\":\"insert\",\"table\":\"log\",\"rows\":[{\"id\":7}]}]}".getBytes(StandardCharsets.UTF_8));
        // The missing file is listed before the real one; page.call returns what arrives within
        // the 2000 ms limit.
        List<PageBridge.Result> results = page.call("MDownloader", "downloadDataFromFiles",
                new JSONArray().put(new JSONArray().put(dir + "/gone.json").put("file://" + one)).put(path).toString(), 2000);
        // a failed read ends the call: no SUCCESS follows its error
        assertEquals(2, results.size());
        assertEquals("{\"errCode\":1001,\"errMsg\":\"" + dir + "/gone.json file does not exist\"}", results.get(1).message.replace("\\/", "/"));
        // The readable second file is still applied, so the missing one does not stop its rows
        // from landing.
        assertEquals("7;", rows(path, "SELECT id FROM log"));
    }

    @Test
    public void downloadFilesWithProgressPerFile() throws Exception {
        // Echoing the request path makes each saved file's content name the request it came from.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("body of " + request.getPath());
            }
        });
        JSONArray files = new JSONArray()
                .put(new JSONObject().put("url", server.url("/a").toString()).put("path", "file://" + dir + "/dl/a.txt"))
                .put(new JSONObject().put("url", server.url("/b").toString()).put("path", dir + "/dl/b.txt"));
        List<String> results = run("downloadFile", files);
        // The first result carries a queue id of MDownloader followed by digits.
        assertTrue(results.get(0).matches("\\[1,\\{\"queueId\":\"MDownloader\\d+\"}]"));
        Set<String> codes = new HashSet<>();
        for (String r : results.subList(1, 5)) {
            // Keeps the first three characters and whatever follows the last closing brace, so
            // "[4,{...},1,2]" becomes "[4,,1,2]"; a set allows the two files to report in either
            // order.
            codes.add(r.substring(0, 3) + r.substring(r.lastIndexOf('}') + 1));
        }
        assertEquals(new HashSet<>(List.of("[4,,1,2]", "[5,,1,2]", "[4,,2,2]", "[5,,2,2]")), codes);
        assertEquals("[2,\"success\"]", results.get(5));
        assertEquals("body of /a", new String(Files.readAllBytes(new File(dir, "dl/a.txt").toPath())));
        assertEquals("body of /b", new String(Files.readAllBytes(new File(dir, "dl/b.txt").toPath())));
    }

    @Test
    public void uploadFilesAsMultipart() throws Exception {
        Files.write(new File(dir, "up.jpg").toPath(), "jpeg-bytes".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse());
        JSONArray files = new JSONArray().put(new JSONObject().put("url", server.url("/up").toString())
                .put("path", dir + "/up.jpg").put("params", new JSONObject().put("kind", "photo")));
        List<String> results = run("uploadFile", files, new JSONObject().put("httpHeaderFields", new JSONObject().put("auth", "x")));
        // The one progress result wraps the file object and ends with 1 of 1 files.
        assertTrue(results.get(1).startsWith("[4,{") && results.get(1).endsWith("},1,1]"));
        assertEquals("[2,\"success\"]", results.get(2));
        RecordedRequest request = server.takeRequest();
        assertEquals("x", request.getHeader("auth"));
        String body = request.getBody().readUtf8();
        // The params go out as their own part, with a Content-Length of 5 for photo, and the file
        // part named file carries image/jpeg for up.jpg.
        assertTrue(body.contains("name=\"kind\"\r\nContent-Length: 5\r\n\r\nphoto"));
        assertTrue(body.contains("name=\"file\"; filename=\"up.jpg\"\r\nContent-Type: image/jpeg"));
        assertTrue(body.contains("jpeg-bytes"));
    }

    @Test
    public void eachResponseIsClosedSoItsConnectionServesTheNextCall() throws Exception {
        Files.write(new File(dir, "up.jpg").toPath(), new byte[10]);
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no"));
        server.enqueue(new MockResponse().setBody("x"));
        // The page hears back just before the response is closed, so each next call waits until
        // the connection is back in the pool (a response left open never gives it back).
        Field client = TransferRunnable.class.getDeclaredField("sOkHttpClient");
        client.setAccessible(true);
        ConnectionPool pool = ((OkHttpClient) client.get(null)).connectionPool();
        // An empty pool at the start means any idle connection counted below came from these
        // calls.
        pool.evictAll();
        run("uploadFile", new JSONArray().put(new JSONObject().put("url", server.url("/up")).put("path", dir + "/up.jpg")));
        PageBridge.until(() -> pool.idleConnectionCount() > 0);
        // The 404 body must be closed as well, or the third call would not find the connection
        // idle.
        run("downloadFile", new JSONArray().put(new JSONObject().put("url", server.url("/no")).put("path", dir + "/no.bin")));
        PageBridge.until(() -> pool.idleConnectionCount() > 0);
        run("downloadFile", new JSONArray().put(new JSONObject().put("url", server.url("/x")).put("path", dir + "/x.bin")));
        for (int i = 0; i < 3; i++) {
            // MockWebServer numbers requests per connection, so 0, 1, 2 show all three calls
            // reused one connection.
            assertEquals(i, server.takeRequest().getSequenceNumber());
        }
    }

    @Test
    public void singleFileProgressAndInterrupt() throws Exception {
        byte[] data = new byte[3000];
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        JSONObject file = new JSONObject().put("url", server.url("/s").toString()).put("path", dir + "/s.bin");
        List<String> results = run("downloadSingleFile", file);
        // The last result before success reports 3000 of 3000 bytes.
        assertTrue(results.get(results.size() - 2).endsWith("},3000,3000]"));
        assertEquals(3000, new File(dir, "s.bin").length());

        // At 1024 bytes per 50 ms the 200000-byte body takes about ten seconds, leaving time to
        // interrupt mid-transfer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[200000])).throttleBody(1024, 50, TimeUnit.MILLISECONDS));
        String id = page.exec("MDownloader", "downloadFile", new JSONArray().put(new JSONArray().put(file)).toString());
        // Waiting for a "[4," result makes the interrupt go out while this call is still running.
        collect(id, "[4,");
        page.exec("MDownloader", "interruptDownload", new JSONArray().put(id).toString());
        List<String> seen = collect(id, "[2,");
        // The interrupted file is reported with error code 200 just before the final success.
        assertTrue(seen.get(seen.size() - 2).endsWith(",{\"errCode\":200,\"errMsg\":\"已取消\"}]"));
        assertEquals("[2,\"success\"]", seen.get(seen.size() - 1));
    }

    @Test
    public void errorsAreReported() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(500));
        JSONObject file = new JSONObject().put("url", server.url("/missing").toString()).put("path", dir + "/m.bin");
        // A 404 answer is an ERROR result pairing the file object with code 404.
        assertEquals("ERROR [{\"url\":\"" + server.url("/missing") + "\",\"path\":\"" + dir + "/m.bin\"},{\"errCode\":404,\"errMsg\":\"接口请求失败：Client Error\"}]", run("downloadFile", new JSONArray().put(file)).get(1));
        String path = db("CREATE TABLE t(id INTEGER)");
        // A 500 answer to downloadData is reported as code 1001, and success still follows the
        // error.
        assertEquals("[[1,\"start\"], ERROR {\"errCode\":1001,\"errMsg\":\"接口请求失败：Server Error\"}, [2,\"success\"]]",
                run("downloadData", server.url("/data").toString(), path).toString());
        // The database file does not exist, and that is what the second result reports.
        List<PageBridge.Result> noDb = page.call("MDownloader", "downloadData", new JSONArray().put("http://localhost/").put(dir + "/no.db").toString(), 300);
        assertEquals("{\"errCode\":1001,\"errMsg\":\"" + dir + "/no.db文件不存在！\"}", noDb.get(1).message.replace("\\/", "/"));
        assertTrue(run("uploadFile", new JSONArray().put(new JSONObject().put("url", "http://localhost/").put("path", dir + "/no.jpg")))
                .get(1).endsWith("{\"errCode\":1001,\"errMsg\":\"" + dir + "/no.jpg 文件不存在\"}]"));
        // An empty file array is itself an error.
        assertTrue(run("downloadFile", new JSONArray()).get(1).endsWith("{\"errCode\":1001,\"errMsg\":\"文件参数为空\"}]"));
        // An unparsable URL yields an ERROR result that starts with the file object.
        assertTrue(run("downloadSingleFile", new JSONObject().put("url", "bad url").put("path", dir + "/x")).get(1).startsWith("ERROR [{"));
    }
}
