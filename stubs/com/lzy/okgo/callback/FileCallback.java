// Stands in for OkGo (com.lzy.net:okgo 3.x, not on Maven Central): written from this project's calls, over OkHttp 3.12.
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.FileConvert;

import java.io.File;

/** Writes the body to destFileName in destFileDir (a null name: from the response), reporting downloadProgress. */
public abstract class FileCallback extends AbsCallback<File> {
    private final FileConvert convert;

    public FileCallback(String destFileDir, String destFileName) {
        convert = new FileConvert(destFileDir, destFileName);
        convert.setCallback(this);
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        return convert.convertResponse(response);
    }
}
