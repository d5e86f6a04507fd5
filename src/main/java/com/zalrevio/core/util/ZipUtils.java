package com.zalrevio.core.util;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.IOException;

public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Adds each file, or folder with all it holds, to the zip at dest; throws on failure.
     */
    public static void zip(File dest, File[] sources) throws IOException {
        // An existing zip at dest is added to, not replaced.
        try (ZipFile zipFile = new ZipFile(dest)) {
            for (File source : sources) {
                if (source.isDirectory()) {
                    // addFolder keeps the folder's own name as the top entry in the zip.
                    zipFile.addFolder(source);
                } else {
                    zipFile.addFile(source);
                }
            }
        }
    }
}
