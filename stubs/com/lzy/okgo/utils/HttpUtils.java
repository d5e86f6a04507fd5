// Stands in for OkGo (com.lzy.net:okgo 3.x, not on Maven Central): written from this project's calls, over OkHttp 3.12.
package com.lzy.okgo.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HttpUtils {
    /**
     * The file name from the Content-Disposition header's filename, else the last path segment
     * of url (query and fragment left out), URL-decoded; "" when neither gives one.
     */
    public static String getNetFileName(okhttp3.Response response, String url) {
        String name = null;
        String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            int start = disposition.toLowerCase().indexOf("filename=");
            if (start >= 0) {
                name = disposition.substring(start + "filename=".length()).split(";")[0]
                        .replace("\"", "").trim();
            }
        }
        if (name == null || name.isEmpty()) {
            String path = url == null ? "" : url.split("[?#]")[0];
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return name;
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
