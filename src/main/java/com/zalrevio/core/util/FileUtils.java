package com.zalrevio.core.util;

import android.text.TextUtils;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isExistFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
