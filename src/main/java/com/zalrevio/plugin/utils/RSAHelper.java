/*
 * Wraps javax.crypto RSA in two string calls. Each call builds its key from a Base64 encoding,
 * runs one Cipher pass with PKCS#1 v1.5 padding, and converts between UTF-8 text and Base64 cipher
 * text.
 */
package com.zalrevio.plugin.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 padding) with Base64 keys and Base64 cipher text: encrypt takes the public key
 * (X.509), decrypt the private key (PKCS#8).
 */
public final class RSAHelper {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RSAHelper() {
    }

    public static String encrypt(String content, String key) throws Exception {
        // One doFinal pass means the UTF-8 bytes must fit in one RSA block less 11 padding bytes,
        // e.g. at most 245 bytes for a 2048-bit key; longer input throws.
        Key publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // NO_WRAP keeps the Base64 output on a single line.
        return Base64.encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String content, String key) throws Exception {
        Key privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
