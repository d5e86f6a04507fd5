/*
 * Drives the MFileManager plugin through PageBridge with JSON argument arrays and checks its
 * answers against the real files under the app's files directory. Each test gets a fresh page and
 * directory path in setUp. call turns its varargs into the JSON array the plugin receives and
 * returns only the message of the first result. read loads a file straight from disk, so each
 * check can compare what the plugin reports with the bytes actually written. The tests cover plain
 * file actions, copying, moving, listing and deleting directories, zip and 7z round trips, and the
 * replies for missing files and bad arguments.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrevio.app.PageBridge;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MFileManagerTest {
    private PageBridge page;
    private String dir;

    @Before
    public void setUp() throws Exception {
        page = new PageBridge();
        dir = page.activity.getFilesDir().getAbsolutePath();
    }

    /**
     * Each argument becomes one JSON array element, so a boolean stays a JSON boolean and a nested
     * JSONArray stays nested; only the first result's message is returned, which suits the actions
     * that answer once.
     */
    private String call(String action, Object... args) throws Exception {
        return page.first("MFileManager", action, new JSONArray(args).toString()).message;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void createAppendReadLengthMd5() throws Exception {
        String path = "file://" + dir + "/a/b.txt";
        assertEquals("false", call("exists", path));
        call("createFile", path, "hello");
        call("appendContent", path, " world");
        // appendContent on a file that does not exist yet creates it, here holding just x.
        call("appendContent", dir + "/new.txt", "x");
        assertEquals("true", call("exists", path));
        assertEquals("1", call("type", path));
        assertEquals("0", call("type", dir + "/a"));
        assertEquals("hello world", call("readFile", path));
        assertEquals("x", read(new File(dir, "new.txt")));
        // 11 is the UTF-8 byte count of hello world.
        assertEquals("11", call("getLength", path));
        // md5 answers the Base64 of the raw 16-byte digest, not a hex string, so the expected
        // value is encoded the same way.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("hello world".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(md5), call("md5", path));
        // With no content argument createFile still writes a placeholder text, which the next line
        // reads from disk.
        call("createFile", dir + "/empty.txt");
        assertEquals("##Empty", read(new File(dir, "empty.txt")));
    }

    @Test
    public void mkdirsCopyCutDeleteAndList() throws Exception {
        call("mkdirs", dir + "/src/sub");
        call("createFile", dir + "/src/sub/f.txt", "12345");
        // false copies the whole src tree with sub and f.txt; the true below moves instead,
        // leaving nothing at the source path.
        call("copyFile", dir + "/src", dir + "/copy", false);
        assertEquals("12345", read(new File(dir, "copy/sub/f.txt")));
        call("copyFile", dir + "/copy/sub/f.txt", dir + "/moved.txt", true);
        assertFalse(new File(dir, "copy/sub/f.txt").exists());
        assertEquals("12345", read(new File(dir, "moved.txt")));

        // One object per direct child of src; sub reports length 5, the size of f.txt, its only
        // file, which the move above left alone because it moved the copy.
        JSONArray list = new JSONArray(call("contentsOfDirectory", dir + "/src"));
        assertEquals(1, list.length());
        assertEquals("sub", list.getJSONObject(0).getString("name"));
        assertTrue(list.getJSONObject(0).getBoolean("isDirectory"));
        assertEquals(5, list.getJSONObject(0).getLong("length"));

        // deleteFile removes a directory that still holds files.
        call("deleteFile", dir + "/src");
        assertFalse(new File(dir, "src").exists());
    }

    @Test
    public void zipAndUnzipWithProgress() throws Exception {
        call("createFile", dir + "/in/one.txt", "one");
        call("createFile", dir + "/in/deep/two.txt", "two");
        // zipFile takes the archive path and a nested array of sources; the folder in is stored
        // under its own name, so unzipping yields unzipped/in/... below.
        assertEquals("OK", page.first("MFileManager", "zipFile",
                new JSONArray().put(dir + "/out.zip").put(new JSONArray().put(dir + "/in")).toString()).status.toString());
        List<PageBridge.Result> results = page.call("MFileManager", "unZipFile",
                new JSONArray().put("file://" + dir + "/out.zip").put(dir + "/unzipped").toString(), 5000);
        assertEquals("[1,\"start\"]", results.get(0).message);
        assertEquals("[2,100]", results.get(results.size() - 2).message);
        assertEquals("[3,\"false\"]", results.get(results.size() - 1).message);
        assertEquals("one", read(new File(dir, "unzipped/in/one.txt")));
        assertEquals("two", read(new File(dir, "unzipped/in/deep/two.txt")));
    }

    @Test
    public void sevenZipRoundTrip() throws Exception {
        call("createFile", dir + "/7in/a.txt", "aaaa");
        call("createFile", dir + "/7in/d/b.txt", "bbbb");
        call("createFile", dir + "/c.txt", "cccc");
        String sources = new JSONArray().put(dir + "/7in").put(dir + "/c.txt").toString();
        // The sources mix a folder and a single file: the folder keeps its name inside the
        // archive, while the file lands directly in the output folder.
        assertEquals(PluginResult.Status.OK, page.first("MFileManager", "lzmaFile", "[\"" + dir + "/out.7z\"," + sources + "]").status);
        assertEquals(PluginResult.Status.OK, page.first("MFileManager", "unLzmaFile", new JSONArray().put(dir + "/out.7z").put(dir + "/7out").toString()).status);
        assertEquals("aaaa", read(new File(dir, "7out/7in/a.txt")));
        assertEquals("bbbb", read(new File(dir, "7out/7in/d/b.txt")));
        assertEquals("cccc", read(new File(dir, "7out/c.txt")));
    }

    @Test
    public void missingFilesAndBadArguments() throws Exception {
        String missing = dir + "/nothing";
        assertEquals("{\"errCode\":-1,\"errMsg\":\"文件不存在\"}", call("type", missing));
        // getLength answers a bare text here rather than the errCode object the other actions use.
        assertEquals("file not exists", call("getLength", missing));
        assertEquals("{\"errCode\":-1,\"errMsg\":\"file not exists\"}", call("md5", missing));
        assertEquals("{\"errCode\":-1,\"errMsg\":\"file not exists\"}", call("readFile", missing));
        assertEquals("{\"errCode\":-1,\"errMsg\":\"指定的文件夹路径不存在\"}", call("contentsOfDirectory", missing));
        // A path that does not start with / is refused before anything is written.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"path路径不合法\"}", call("createFile", "relative/x.txt"));
        assertEquals("{\"errCode\":-1,\"errMsg\":\"content不能为空\"}", call("appendContent", dir + "/x.txt", ""));
        assertEquals("{\"errCode\":-1,\"errMsg\":\"复制失败\"}", call("copyFile", missing, dir + "/y"));
        // Archive failures append the underlying error text to a fixed prefix, so only the prefix
        // is compared.
        assertTrue(call("zipFile", dir + "/z.zip", new JSONArray().put(missing)).startsWith("{\"errCode\":-1,\"errMsg\":\"压缩失败:"));
        assertTrue(call("lzmaFile", dir + "/z.7z", new JSONArray().put(missing)).startsWith("{\"errCode\":-1,\"errMsg\":\"7z压缩失败:"));
        assertTrue(call("unLzmaFile", missing, dir + "/o").startsWith("{\"errCode\":-1,\"errMsg\":\"解压失败:"));
        assertTrue(call("unZipFile", missing, dir + "/o").startsWith("{\"errCode\":-1,\"errMsg\":\"压缩文件不合法"));
    }
}
