/*
 * Exercises AliOSSPlugin through PageBridge against a local OssServer, which each test starts in a
 * fresh temporary folder and stops afterwards. Helpers build seeded random files and request
 * objects that point at that server and its STS address, and they run an action and collect every
 * result the plugin sends back. The tests check the result stream of uploads and downloads: a
 * start, then progress reports, then a finish that releases the callback. They also cover resumed
 * downloads, batches sent with given credentials, object metadata, and the error paths, including
 * whether a batch stops or goes on after a failure.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrevio.app.PageBridge;
import com.zalrevio.standin.OssServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AliOSSPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private OssServer oss;
    private PageBridge page;

    @Before
    public void setUp() throws Exception {
        oss = new OssServer(tmp.newFolder("oss"), 0);
        page = new PageBridge();
    }

    @After
    public void tearDown() throws Exception {
        oss.stop();
    }

    /**
     * Seeding Random with the size fixes the content per size, so a rerun writes the same bytes
     * and two files of equal size hold equal data.
     */
    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Every single-object request names the running server as endPoint and its STS address as
     * federationAuthUrl, so credentials are fetched from that server. Passing null for localPath
     * drops the key, because org.json's put removes a mapping whose value is null.
     */
    private JSONObject object(String key, String localPath) throws Exception {
        return new JSONObject().put("endPoint", oss.url()).put("federationAuthUrl", oss.stsUrl())
                .put("bucket", "bucket").put("objectKey", key).put("objectLocalPath", localPath);
    }

    /**
     * The arguments become the JSON array string the page would send. The returned list holds
     * every result in order, so index 0 is the first report and the last entry is the final one.
     */
    private List<PageBridge.Result> call(String action, Object... args) throws Exception {
        return page.call("AliOSSPlugin", action, new JSONArray(Arrays.asList(args)).toString(), 20000);
    }

    private static String last(List<PageBridge.Result> results) {
        return results.get(results.size() - 1).message;
    }

    @Test
    public void putObjectThenGetObjectComesBackEqual() throws Exception {
        // 300 * 1024 = 307200 bytes.
        File src = file("src.bin", 300 * 1024);
        List<PageBridge.Result> put = call("putObject", object("dir/a.bin", "file://" + src.getPath()));
        assertEquals("[1,\"onStart\"]", put.get(0).message);
        // The report just before the finish ends with the file length twice, here
        // ",307200,307200]", so the upload reported its whole size as done.
        assertTrue(put.get(put.size() - 2).message.endsWith("," + src.length() + "," + src.length() + "]"));
        assertEquals("[3,\"onFinish\"]", last(put));
        // keep is false on the finish, so the callback is released after it.
        assertFalse(put.get(put.size() - 1).keep);

        File back = new File(tmp.getRoot(), "back/a.bin");
        List<PageBridge.Result> get = call("getObject", object("dir/a.bin", back.getPath()));
        assertEquals("[3,\"onFinish\"]", last(get));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(back.toPath()));

        // with enableCheckPoint the download goes on from the local file's length and appends
        Files.write(back.toPath(), Arrays.copyOf(Files.readAllBytes(src.toPath()), 1000));
        // The local copy was cut to the source's first 1000 bytes. Equality afterwards shows that
        // the remaining 306200 bytes were fetched and appended, with the first 1000 left in place.
        get = call("getObject", object("dir/a.bin", back.getPath()).put("enableCheckPoint", true)
                .put("downloadLength", src.length()).put("totalLength", src.length()));
        assertTrue(get.get(get.size() - 2).message.endsWith("," + src.length() + "," + src.length() + "]"));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(back.toPath()));
    }

    @Test
    public void putObjectsAndGetObjectsMoveABatchWithStsParams() throws Exception {
        File a = file("a.bin", 1000);
        File b = file("b.bin", 2000);
        JSONObject sts = new JSONObject().put("stsParams", new JSONObject().put("accessKey", "ak").put("secretKey", "sk")
                .put("token", "t").put("expirationTimeInGMTFormat", "2099-01-01T00:00:00Z"));
        // The batch has no federationAuthUrl, so the stsParams in the second argument are its only
        // credentials.
        JSONObject batch = new JSONObject().put("endPoint", oss.url()).put("data", new JSONArray()
                .put(new JSONObject().put("bucket", "bucket").put("objectKey", "a").put("objectLocalPath", a.getPath()))
                .put(new JSONObject().put("bucket", "bucket").put("objectKey", "b").put("objectLocalPath", b.getPath())));
        List<PageBridge.Result> put = call("putObjects", batch, sts);
        // Two objects give four results, and index 2 is the progress report naming b and ending in
        // 2,2.
        assertEquals(4, put.size());
        assertTrue(put.get(2).message.matches("\\[2,\\{.*\"objectKey\":\"b\".*},2,2]"));

        // The same batch is reused for the download, pointed at new .back files so the uploaded
        // originals stay for comparison.
        batch.getJSONArray("data").getJSONObject(0).put("objectLocalPath", a.getPath() + ".back");
        batch.getJSONArray("data").getJSONObject(1).put("objectLocalPath", b.getPath() + ".back");
        assertEquals("[3,\"onFinish\"]", last(call("getObjects", batch, sts)));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(a.getPath() + ".back").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(b.getPath() + ".back").toPath()));
    }

    @Test
    public void headObjectShowsTheStoredSize() throws Exception {
        File src = file("h.bin", 1234);
        call("putObject", object("h.bin", src.getPath()));
        // headObject takes no local path; its first result carries the object's headers as a JSON
        // object.
        PageBridge.Result head = call("headObject", object("h.bin", null)).get(0);
        assertEquals(1234, new JSONObject(head.message).getLong("Content-Length"));
    }

    @Test
    public void errorsAreReportedAndModeDecidesWhetherABatchGoesOn() throws Exception {
        // A local file that does not exist gives three results, with the error at index 1 carrying
        // errCode -1.
        List<PageBridge.Result> put = call("putObject", object("x", "/no/such/file"));
        assertEquals(3, put.size());
        assertTrue(put.get(1).message.startsWith("[4,"));
        assertTrue(put.get(1).message.contains("\"errCode\":-1"));

        File b = file("b.bin", 10);
        JSONObject batch = new JSONObject().put("endPoint", oss.url()).put("federationAuthUrl", oss.stsUrl()).put("data", new JSONArray()
                .put(new JSONObject().put("bucket", "bucket").put("objectKey", "a").put("objectLocalPath", "/no/such/file"))
                .put(new JSONObject().put("bucket", "bucket").put("objectKey", "b").put("objectLocalPath", b.getPath())));
        // With no options, the failure on a stops the batch, so b is never sent and only three
        // results come back.
        List<PageBridge.Result> stop = call("putObjects", batch);
        assertEquals(3, stop.size());
        assertTrue(stop.get(1).message.startsWith("[4,"));
        // mode 1 goes on past the failed a, so a fourth result appears and b's report ends in 2,2.
        List<PageBridge.Result> goOn = call("putObjects", batch, new JSONObject().put("mode", 1));
        assertEquals(4, goOn.size());
        assertTrue(goOn.get(2).message.endsWith(",2,2]"));

        // an empty batch is an error, and finishes
        List<PageBridge.Result> empty = call("getObjects", new JSONObject().put("endPoint", oss.url()).put("data", new JSONArray()));
        assertTrue(empty.get(0).message.startsWith("[4,") && empty.get(0).message.endsWith(",{\"errCode\":-1,\"errMsg\":\"data is empty\"}]"));
        assertEquals("[3,\"onFinish\"]", last(empty));

        PageBridge.Result missing = call("headObject", object("nothing", null)).get(0);
        // A key that was never stored comes back with ERROR status, and the message includes the
        // server's 404.
        assertEquals(PluginResult.Status.ERROR, missing.status);
        assertTrue(missing.message.contains("[StatusCode]: 404"));
        // neither stsParams nor federationAuthUrl: no token
        PageBridge.Result noToken = call("headObject", object("b", null).put("federationAuthUrl", null)).get(0);
        assertTrue(noToken.message.startsWith("{\"errCode\":-1,\"errMsg\":\"Can't get a federation token"));
    }
}
