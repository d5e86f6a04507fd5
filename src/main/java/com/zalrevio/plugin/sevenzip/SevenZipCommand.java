/*
 * compress writes each source path as a top-level entry named after its file. It recurses into
 * folders, so entries get names such as "dir/sub/a.txt". deCompress walks the entries in archive
 * order and recreates them under a destination folder, streaming each file's data. Both close the
 * archive through try-with-resources, even when an exception is thrown.
 */
package com.zalrevio.plugin.sevenzip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 7z archives (LZMA2, the 7z default) through Apache commons-compress; failures are thrown.
 */
public final class SevenZipCommand {

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private SevenZipCommand() {
    }

    /**
     * Writes the files, and folders with all they hold, into a new 7z archive at destArchive.
     */
    public static void compress(String destArchive, String[] srcPaths) throws IOException {
        File dest = new File(destArchive);
        // A bare file name has no parent, so a folder is created only when one is named.
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        try (SevenZOutputFile out = new SevenZOutputFile(dest)) {
            for (String src : srcPaths) {
                File file = new File(src);
                // A missing source aborts the call. The archive written so far is still closed,
                // not removed.
                if (!file.exists()) {
                    throw new IOException(src + " 不存在");
                }
                add(out, file, file.getName());
            }
        }
    }

    private static void add(SevenZOutputFile out, File file, String name) throws IOException {
        // Folders get an entry of their own, so empty folders survive; only files carry data.
        out.putArchiveEntry(out.createArchiveEntry(file, name));
        if (file.isFile()) {
            out.write(file.toPath());
        }
        out.closeArchiveEntry();
        // listFiles returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                add(out, child, name + "/" + child.getName());
            }
        }
    }

    /**
     * Extracts every entry of the 7z archive under destDir.
     */
    public static void deCompress(String srcArchive, String destDir) throws IOException {
        try (SevenZFile in = SevenZFile.builder().setFile(srcArchive).get()) {
            SevenZArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                // Directory entries are only created, and continue skips the data copy.
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made here because a file entry may come before its folder's
                // entry, or without one.
                target.getParentFile().mkdirs();
                // getInputStream reads the data of the current entry.
                try (InputStream is = in.getInputStream(entry); OutputStream os = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
