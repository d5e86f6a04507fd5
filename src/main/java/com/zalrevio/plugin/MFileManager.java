/*
 * Runs file-system actions requested from JavaScript, turning each incoming path with
 * getAbsolutePath first and answering through the CallbackWrapper with success or defError.
 * onExecute maps each action name to one handler. Every handler except handleUnzip runs on the
 * thread that calls onExecute. handleUnzip works on cordova's thread pool and sends a series of
 * start, progress and finish messages through one kept callback. Zip archives go through ZipUtils
 * and zip4j, 7z archives through SevenZipCommand, and directory listings are built entry by entry
 * with fileToJson.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MD5Utils;
import com.zalrevio.core.util.ZipUtils;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.sevenzip.SevenZipCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MFileManager extends BaseCordovaPlugin {

    /**
     * The two integers type() sends back: 0 for a directory, 1 for anything else that exists.
     */
    public static final int FLAG_DIRECTORY = 0;
    public static final int FLAG_FILE = 1;

    /**
     * Passed as the first value of each handleUnzip message, so the receiver can tell start (1),
     * progress (2) and finish (3) apart.
     */
    private final int CODE_START = 1;
    private final int CODE_PROGRESS = 2;
    private final int CODE_FINISH = 3;

    /**
     * Every known action returns true, even when its handler later reports an error through the
     * callback; only an unknown name returns false. A JSONException from a missing argument read
     * outside a handler's try block leaves onExecute instead of reaching the callback.
     */
    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback)
            throws JSONException {
        switch (action) {
            case "exists":  //文件/文件夹是否存在
                exist(args, callback);
                return true;
            case "type": //判断是文件还是目录
                type(args, callback);
                return true;
            case "mkdirs":  //创建文件夹
                mkdirs(args, callback);
                return true;
            case "zipFile":  //压缩
                handleZip(args, callback);
                return true;
            case "unZipFile": //解压缩
                handleUnzip(args, callback);
                return true;
            case "createFile":
                handleCreateFile(args, callback);
                return true;
            case "deleteFile":
                handleDelete(args, callback);
                return true;
            case "copyFile":
                handleCopyFile(args, callback);
                return true;
            case "getLength":
                getLength(args, callback);
                return true;
            case "md5":
                getMD5(args, callback);
                return true;
            case "readFile":
                readFile(args, callback);
                return true;
            case "appendContent":
                appendContent(args, callback);
                return true;
            case "lzmaFile":
                lzmaFile(args, callback);
                return true;
            case "unLzmaFile":
                unLzmaFile(args, callback);
                return true;
            case "contentsOfDirectory":
                contentsOfDirectory(args, callback);
                return true;
            default:
                return false;
        }
    }

    /**
     * A missing path is reported as success(false), not as an error, and files and directories
     * count alike.
     */
    public void exist(JSONArray data, CallbackWrapper callback) throws JSONException {
        String path = data.getString(0); //file:///xxxxx
        path = FileUtils.getAbsolutePath(path);
        File file = new File(path);
        if (file.exists()) {
            callback.success(true);
        } else {
            callback.success(false);
        }
    }

    /**
     * A missing path is an error, not a third flag value.
     */
    public void type(JSONArray data, CallbackWrapper callback) throws JSONException {
        String path = data.getString(0); //file:///xxxxx
        path = FileUtils.getAbsolutePath(path);

        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                callback.success(FLAG_DIRECTORY);
            } else {
                callback.success(FLAG_FILE);
            }
        } else {
            callback.defError("文件不存在");
        }
    }

    /**
     * Only exists() is checked, so any existing path, file or directory, succeeds without changes.
     * Otherwise mkdirs also creates missing parent directories.
     */
    public void mkdirs(JSONArray data, CallbackWrapper callback) throws JSONException {
        String path = data.getString(0);
        path = FileUtils.getAbsolutePath(path);
        File file = new File(path);
        if (file.exists()) {
            callback.success();
        } else {
            if (file.mkdirs()) {
                callback.success();
            } else {
                callback.defError("创建目录失败");
            }
        }
    }

    /**
     * Argument 0 is the archive to write and argument 1 a JSON array of sources. A missing
     * argument 1 throws inside the try and becomes a defError, while a missing argument 0 throws
     * out of the method.
     */
    public void handleZip(JSONArray data, CallbackWrapper callback) throws JSONException {
        String dataString = data.getString(0);
        String destPath = FileUtils.getAbsolutePath(dataString);
        try {
            JSONArray srcArray = data.getJSONArray(1);
            File[] srcFiles = new File[srcArray.length()];
            for (int i = 0; i < srcArray.length(); i++) {
                String absolutePath = FileUtils.getAbsolutePath(srcArray.getString(i));
                srcFiles[i] = new File(absolutePath);
            }
            ZipUtils.zip(new File(destPath), srcFiles);
            callback.success();
        } catch (Exception e) {
            callback.defError("压缩失败:" + StrUtils.transformThrowable(e));
        }

    }


    /**
     * The argument reads are inside the pool task, so a JSONException here is caught and reported
     * through defError instead of propagating to onExecute. The literal text "null" is rejected
     * like an empty path.
     */
    public void handleUnzip(final JSONArray data, final CallbackWrapper callback) {
        cordova.getThreadPool().submit(() -> {
            try {
                String srcPath = data.getString(0);
                srcPath = FileManager.getAbsolutePath(srcPath);
                if ("null".equals(srcPath) || TextUtils.isEmpty(srcPath)) {
                    callback.defError("srcPath不能为空");
                    return;
                }

                //目标路径
                String destPath = data.getString(1);
                destPath = FileManager.getAbsolutePath(destPath);
                if ("null".equals(destPath) || TextUtils.isEmpty(destPath)) {
                    callback.defError("destPath不能为空");
                    return;
                }

                //设置解压
                ZipFile zipFile = new ZipFile(srcPath);
                zipFile.setCharset(StandardCharsets.UTF_8);
                // Extraction runs synchronously on this worker, so each progress message follows
                // the file it counts.
                zipFile.setRunInThread(false);
                if (!zipFile.isValidZipFile()) {
                    callback.defError("压缩文件不合法,可能被损坏.");
                    return;
                }

                File destDir = new File(destPath);
                if (!destDir.exists()) {
                    // mkdir, unlike mkdirs, creates only the last path level.
                    destDir.mkdir();
                }

                // keep(true) holds the callback open for the start, progress and finish messages.
                callback.keep(true).success(CODE_START,"start");
                List<FileHeader> fileHeaders = zipFile.getFileHeaders();
                // Progress is (i+1)*100/count in integer math. With count 3 the values are 33, 66
                // and 100. With count 0 the loop never runs, so no division by zero happens and
                // only start and finish are sent.
                int count = fileHeaders.size(); //压缩文件的数量

                for (int i = 0; i < count; i++) {
                    FileHeader fileHeader = fileHeaders.get(i);

                    // Skipped entries still send progress, so the last entry always reports 100.
                    if (fileHeader.getFileName().startsWith("__MACOSX")) {
                        callback.keep(true).success(CODE_PROGRESS, (i+1)*100/count);
                        continue;
                    }

                    if (fileHeader.isDirectory()) {
                        callback.keep(true).success(CODE_PROGRESS, (i+1)*100/count);
                        continue;
                    }

                    // An entry whose name resolves outside destDir, such as "../x", aborts the
                    // whole extraction through the catch below; files already extracted stay on
                    // disk.
                    if (!isInsideDir(destDir, fileHeader.getFileName())) {
                        throw new IOException("非法的文件路径:" + fileHeader.getFileName());
                    }

                    //解压文件
                    zipFile.extractFile(fileHeader, destPath);
                    //打印进度
                    callback.keep(true).success(CODE_PROGRESS, (i+1)*100/count);
                }
                // This last message is sent without keep(true), so the callback ends here; its
                // value is the string "false".
                callback.success(CODE_FINISH, "false");

            } catch (Exception e) {
                // A failure after the start message also ends the kept callback, with the error.
                e.printStackTrace();
                callback.defError("解压失败:" + StrUtils.transformThrowable(e));
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. A separator is appended so
     * that base /data/out does not accept /data/output/a. Entry "../out2/a" resolves to
     * /data/out2/a, which does not start with "/data/out/", so the result is false. An entry
     * resolving to the base itself is allowed.
     */
    private static boolean isInsideDir(File dir, String entryName) throws IOException {
        String base = dir.getCanonicalPath();
        String target = new File(dir, entryName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    public void handleCreateFile(JSONArray data, CallbackWrapper callback) throws JSONException {
        String pathStr = data.getString(0);
        pathStr = FileUtils.getAbsolutePath(pathStr);

        if (TextUtils.isEmpty(pathStr) || "null".equalsIgnoreCase(pathStr)) {
            callback.defError("path路径不合法");
            return;
        }

        if (!(pathStr.startsWith("file:///") || pathStr.startsWith("/"))) {
            callback.defError("path路径不合法");
            return;
        }

        File file = new File(pathStr);
        String contentStr = data.optString(1, "##Empty");
        try {
            FileUtils.generateFile(file, contentStr);
            callback.success();
        } catch (IOException e) {
            Timber.e("文件创建失败:" + e);
            callback.defError("文件创建失败:" + StrUtils.transformThrowable(e));
        }
    }


    /**
     * The outcome depends only on the boolean from FileUtils.deleteFile.
     */
    public void handleDelete(JSONArray data, CallbackWrapper callback) throws JSONException {
        String pathStr = data.getString(0);
        pathStr = FileUtils.getAbsolutePath(pathStr);
        if (FileUtils.deleteFile(new File(pathStr))) {
            callback.success();
        } else {
            callback.defError("删除失败");
        }
    }

    /**
     * Optional argument 2 set to true turns the copy into a move. The source is deleted only after
     * a successful copy, and success is reported from the copy result alone.
     */
    public void handleCopyFile(JSONArray data, CallbackWrapper callback) throws JSONException {
        String srcPath = data.getString(0);
        String destPath = data.getString(1);
        srcPath = FileUtils.getAbsolutePath(srcPath);
        destPath = FileUtils.getAbsolutePath(destPath);
        boolean cut = data.optBoolean(2, false);

        try {
            if (FileUtils.copy(srcPath, destPath)) {
                if (cut) {
                    //删除
                    FileUtils.deleteFile(new File(srcPath));
                }
                callback.success();
            } else {
                callback.defError("复制失败");
            }

        } catch (IOException e) {
            Timber.e("复制操作失败：" + e);
            callback.defError("操作失败：" + StrUtils.transformThrowable(e));
        }
    }

    /**
     * The size is sent as a decimal string, e.g. 2048 bytes as "2048". A missing file goes through
     * error() rather than defError().
     */
    public void getLength(JSONArray data, CallbackWrapper callback) throws JSONException {
        String pathStr = data.getString(0);
        pathStr = FileUtils.getAbsolutePath(pathStr);
        File file = new File(pathStr);
        if (file.exists()) {
            callback.success(file.length() + "");
        } else {
            callback.error("file not exists");
        }
    }

    /**
     * The answer is whatever MD5Utils.calculateBase64Md5 returns for the path; an IOException
     * while hashing becomes a defError.
     */
    public void getMD5(JSONArray data, CallbackWrapper callback) throws JSONException {
        String pathStr = data.getString(0);
        pathStr = FileUtils.getAbsolutePath(pathStr);
        File file = new File(pathStr);
        if (file.exists()) {
            try {
                callback.success(MD5Utils.calculateBase64Md5(pathStr));
            } catch (IOException e) {
                Timber.e("getMD5: " + e);
                callback.defError("getMD5:" + e.toString());
            }
        } else {
            callback.defError("file not exists");
        }
    }

    /**
     * The whole file is gathered in memory in 1024-byte reads and decoded with the platform
     * default charset. The finally block closes the stream quietly when an exception skips the
     * explicit close.
     */
    public void readFile(JSONArray data, CallbackWrapper callback) throws JSONException {
        String pathStr = data.getString(0);
        pathStr = FileUtils.getAbsolutePath(pathStr);
        FileInputStream inputStream = null;
        File file = new File(pathStr);
        if (file.exists()) {
            try {
                inputStream = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((len = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.close();
                inputStream.close();
                callback.success(new String(bos.toByteArray()));
            } catch (Exception e) {
                callback.defError("read fail:" + StrUtils.transformThrowable(e));
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        } else {
            callback.defError("file not exists");
        }
    }

    /**
     * Path checks match handleCreateFile, and content is required and non-empty. An existing file
     * gets the content appended; a missing one is created holding just that content.
     */
    public void appendContent(JSONArray data, CallbackWrapper callback) throws JSONException {
        String pathStr = data.getString(0);
        pathStr = FileUtils.getAbsolutePath(pathStr);

        if (TextUtils.isEmpty(pathStr) || "null".equalsIgnoreCase(pathStr)) {
            callback.defError("path路径不合法");
            return;
        }

        if (!(pathStr.startsWith("file:///") || pathStr.startsWith("/"))) {
            callback.defError("path路径不合法");
            return;
        }

        String contentStr = data.getString(1);
        if (TextUtils.isEmpty(contentStr)) {
            callback.defError("content不能为空");
            return;
        }

        File file = new File(pathStr);
        try {
            if (FileUtils.isExistFile(pathStr)) {
                //插入内容
                FileWriter fw = new FileWriter(file, true);
                char c[] = new char[1024];
                StringReader sr = new StringReader(contentStr);
                int len = 0;
                while ((len = sr.read(c)) != -1) {
                    fw.write(c, 0, len);
                }
                fw.flush();
                fw.close();
                sr.close();
                callback.success();
            } else {
                //文件不存在，创建文件
                FileUtils.generateFile(file, contentStr);
                callback.success();
            }
        } catch (IOException e) {
            callback.defError("appendwrite fail:" + StrUtils.transformThrowable(e));
        }
    }

    /**
     * Same argument layout as handleZip, but path strings go to SevenZipCommand.compress, which
     * runs on the calling thread.
     */
    public void lzmaFile(final JSONArray data, final CallbackWrapper callback) throws JSONException {
        String dataString = data.getString(0);
        String destPath = FileUtils.getAbsolutePath(dataString);
        try {
            JSONArray srcArray = data.getJSONArray(1);
            String[] srcFiles = new String[srcArray.length()];
            for (int i = 0; i < srcArray.length(); i++) {
                String absolutePath = FileUtils.getAbsolutePath(srcArray.getString(i));
                srcFiles[i] = absolutePath;
            }
            SevenZipCommand.compress(destPath, srcFiles);
            callback.success();
        } catch (Exception e) {
            callback.defError("7z压缩失败:" + StrUtils.transformThrowable(e));
        }
    }

    /**
     * Unlike handleUnzip, this runs on the calling thread and sends a single result with no
     * progress messages.
     */
    public void unLzmaFile(final JSONArray data, final CallbackWrapper callback) throws JSONException {
        String srcPath = data.getString(0);
        srcPath = FileUtils.getAbsolutePath(srcPath);

        try {
            //目标路径
            String destPath = data.getString(1);
            destPath = FileUtils.getAbsolutePath(destPath);
            SevenZipCommand.deCompress(srcPath, destPath);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError("解压失败:" + StrUtils.transformThrowable(e));
        }
    }

    /**
     * Emptiness is checked on the raw argument before path conversion. A null from listFiles is
     * treated like an empty directory, so the result is an empty JSON array.
     */
    public void contentsOfDirectory(JSONArray data, CallbackWrapper callback) throws JSONException {
        String path = data.getString(0);
        if (TextUtils.isEmpty(path)) {
            callback.defError("缺少必要的参数 path");
            return;
        }
        path = FileUtils.getAbsolutePath(path);
        File file = new File(path);
        if (!file.exists()) {
            callback.defError("指定的文件夹路径不存在");
            return;
        }

        if (!file.isDirectory()) {
            callback.defError("无效的文件夹路径");
            return;
        }
        File[] files = file.listFiles();
        JSONArray jsonArray = new JSONArray();
        if (files != null && files.length > 0) {
            for (File item : files) {
                jsonArray.put(fileToJson(item));
            }
        }
        callback.success(jsonArray);

    }

    /**
     * Each entry carries its absolute path, its flags and lastModified in milliseconds. length
     * comes from FileUtils.getDirOrFileSize, not from File.length.
     */
    private JSONObject fileToJson(File file) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        //文件绝对路径
        jsonObject.put("path", file.getAbsolutePath());
        //文件名称
        jsonObject.put("name", file.getName());
        //是否是文件
        jsonObject.put("isFile", file.isFile());
        //是否为隐藏文件
        jsonObject.put("isHidden", file.isHidden());
        //是否为文件夹
        jsonObject.put("isDirectory", file.isDirectory());
        //文件最后修改时间 毫秒
        jsonObject.put("lastModified", file.lastModified());
        //文件字节大小
        jsonObject.put("length", FileUtils.getDirOrFileSize(file));
        return jsonObject;
    }
}
