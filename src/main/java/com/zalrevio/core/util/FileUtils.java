package com.zalrevio.core.util;

import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * "file:///sdcard/a.txt" gives "/sdcard/a.txt"; see FileManager.getAbsolutePath.
     */
    public static String getAbsolutePath(String path) {
        return FileManager.getAbsolutePath(path);
    }

    public static boolean isExistFile(String path) {
        // False for a folder or a null path.
        return path != null && new File(path).isFile();
    }

    /**
     * Creates or overwrites the file (and its parent folders) with the content in UTF-8.
     */
    public static void generateFile(File file, String content) throws IOException {
        File parent = file.getParentFile();
        // An existing parent folder is accepted; only a failed creation throws.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("创建目录失败:" + parent);
        }
        // FileOutputStream truncates an existing file before writing.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Deletes a file, or a folder with all it holds; true when nothing is left.
     */
    public static boolean deleteFile(File file) {
        // listFiles is null for a plain file or a missing path, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // This is also true when the file was already gone.
        return file.delete() || !file.exists();
    }

    /**
     * Copies a file, or a folder with all it holds, over whatever is at dest.
     */
    public static boolean copy(String src, String dest) throws IOException {
        File from = new File(src);
        File to = new File(dest);
        if (!from.exists()) {
            return false;
        }
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name).getPath(), new File(to, name).getPath());
            }
            return true;
        }
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        // REPLACE_EXISTING overwrites a file at dest. Without it, Files.copy throws
        // FileAlreadyExistsException.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /**
     * A file's length, or the total length of the files in a folder.
     */
    public static long getDirOrFileSize(File file) {
        File[] children = file.listFiles();
        // A plain file ends the recursion here; a missing path gives 0 from length().
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            // Only file lengths count; folders add nothing themselves.
            size += getDirOrFileSize(child);
        }
        return size;
    }
}
