/*
 * Streams the file through an MD5 MessageDigest in 8 KB chunks, so large files are never held in
 * memory whole.
 */
package com.zalrevio.core.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Utils {

    private MD5Utils() {
    }

    /**
     * Base64 of the file's MD5 digest (as the Content-MD5 header has it).
     */
    public static String calculateBase64Md5(String filePath) throws IOException {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md5.update(buffer, 0, len);
            }
            // NO_WRAP gives the 16-byte digest as one 24-character string with no trailing
            // newline.
            return Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5; the checked exception is wrapped to fit the
            // IOException signature.
            throw new IOException(e);
        }
    }
}
