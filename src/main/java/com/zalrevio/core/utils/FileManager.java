package com.zalrevio.core.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.lingala.zip4j.ZipFile;

import timber.log.Timber;

public final class FileManager {

    private FileManager() {
    }

    /**
     * Parses the named file under the files dir, or else the asset of that name, as JSON; null
     * when neither exists.
     */
    public static <T> T fromFilename(Context context, String name, Class<T> cls) {
        File file = new File(context.getFilesDir(), name);
        // A copy in the files dir wins over the bundled asset of the same name.
        try (InputStream in = file.exists() ? new FileInputStream(file) : context.getAssets().open(name);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Bad JSON throws JsonSyntaxException, which is not caught here.
            return new Gson().fromJson(reader, cls);
        } catch (IOException e) {
            // A missing asset throws FileNotFoundException and lands here.
            Timber.d("%s 不存在", name);
            return null;
        }
    }

    /**
     * A content:// Uri served by CoreFileProvider (authority "<package>.FileProvider").
     */
    public static Uri getUriForFile(Context context, File file) {
        // The file must lie under a path the provider's config lists; otherwise FileProvider
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
    }

    public static Uri getUriForPath(Context context, String path) {
        return getUriForFile(context, new File(getAbsolutePath(path)));
    }

    /**
     * Turns a JS path into a filesystem path: "file:///sdcard/a.jpg" gives "/sdcard/a.jpg"; any
     * other value (a plain path, null) is returned as is.
     */
    public static String getAbsolutePath(String path) {
        if (path != null && path.startsWith("file:")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    /**
     * <filesDir>/www, where hot-updated web content lives; created if missing.
     */
    public static String getWwwDir(Context context) {
        File dir = new File(context.getFilesDir(), "www");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Copies a file, or a folder with all it holds, to dst, creating dst's missing parent folders;
     * false when something could not be copied.
     */
    public static boolean copy(File src, File dst) {
        if (src.isDirectory()) {
            // An existing folder at dst is merged into, not replaced.
            boolean ok = dst.isDirectory() || dst.mkdirs();
            File[] files = src.listFiles();
            if (files != null) {
                for (File f : files) {
                    // The &= keeps going after a failure, so everything that can be copied still
                    // is.
                    ok &= copy(f, new File(dst, f.getName()));
                }
            }
            return ok;
        }
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            // REPLACE_EXISTING overwrites files already at dst.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * <cacheDir>/temp; created if missing.
     */
    public static File getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        // The folder is shared by all callers, and nothing here empties it.
        dir.mkdirs();
        return dir;
    }

    /**
     * Extracts the whole zip into destDir (created if missing); false on failure.
     */
    public static boolean unZip(File zip, File destDir) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.extractAll(destDir.getAbsolutePath());
            return true;
        } catch (IOException e) {
            // zip4j's ZipException extends IOException, so corrupt archives also end here.
            Timber.e(e, "解压失败 %s", zip);
            return false;
        }
    }
}
