// Stands in for OkGo (com.lzy.net:okgo 3.x, not on Maven Central): written from this project's calls, over OkHttp 3.12.
package com.lzy.okgo.convert;

import android.text.TextUtils;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.HttpUtils;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.ResponseBody;

/** Writes a response body to folder/fileName (an empty name: taken from the response and its URL). */
public class FileConvert {
    private final String folder;
    private final String fileName;
    private AbsCallback<File> callback;

    public FileConvert(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    /** The callback gets downloadProgress on the main thread. */
    public void setCallback(AbsCallback<File> callback) {
        this.callback = callback;
    }

    public File convertResponse(okhttp3.Response response) throws Throwable {
        String name = fileName;
        if (TextUtils.isEmpty(name)) {
            name = HttpUtils.getNetFileName(response, response.request().url().toString());
        }
        // A null folder throws here; OkGo falls back to its default download folder.
        File dir = new File(folder);
        IOUtils.createFolder(dir);
        File file = new File(dir, name);
        IOUtils.delFileOrFolder(file);
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = body.byteStream();
            out = new FileOutputStream(file);
            Progress progress = new Progress();
            long totalSize = body.contentLength();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                if (callback != null) {
                    Progress.changeProgress(progress, len, totalSize, p -> {
                        // The main thread gets a copy, as this thread goes on counting.
                        Progress copy = new Progress();
                        copy.currentSize = p.currentSize;
                        copy.totalSize = p.totalSize;
                        copy.fraction = p.fraction;
                        HttpUtils.runOnUiThread(() -> callback.downloadProgress(copy));
                    });
                }
            }
            out.flush();
            return file;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
