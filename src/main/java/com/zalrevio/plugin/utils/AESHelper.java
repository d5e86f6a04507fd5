/*
 * encryptFile writes a fresh random 16-byte IV followed by the ciphertext. decryptFile reads those
 * 16 bytes back as the IV and decrypts the rest with the same fixed key. Only data laid out by
 * encryptFile decrypts correctly. Both stream through copy in 8 KB chunks.
 */
package com.zalrevio.plugin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC file encryption with the app's own key; the random IV is written before the data.
 */
public final class AESHelper {
    /**
     * The 16 UTF-8 bytes give AES-128, and encrypt and decrypt must use the same bytes.
     */
    private static final byte[] KEY = "Zalrevio@AES#Key".getBytes(StandardCharsets.UTF_8);
    /**
     * PKCS5 padding rounds up to the next multiple of 16 bytes. A 20-byte file becomes 32 bytes of
     * ciphertext, plus the 16-byte IV, for 48 bytes in all.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AESHelper() {
    }

    public static void encryptFile(File src, File dest) throws Exception {
        byte[] iv = new byte[16];
        // A new IV per call means the same input encrypts to different output each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            out.write(iv);
            copy(in, out, cipher);
        }
    }

    public static void decryptFile(File src, File dest) throws Exception {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] iv = new byte[16];
            // A file shorter than the IV is rejected before any cipher work.
            if (in.read(iv) != iv.length) {
                throw new IllegalArgumentException("文件格式错误");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            copy(in, out, cipher);
        }
    }

    /**
     * Runs the cipher over the stream with update/doFinal, so a padding error reaches the caller.
     */
    private static void copy(InputStream in, OutputStream out, Cipher cipher) throws Exception {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            // update may hold back a partial block and return null, so only the bytes it returns
            // are written.
            byte[] part = cipher.update(buffer, 0, len);
            if (part != null) {
                out.write(part);
            }
        }
        // doFinal handles the last block. When encrypting it adds the padding; when decrypting it
        // checks and strips it, and a wrong key or damaged data throws here.
        out.write(cipher.doFinal());
    }
}
