/*
 * Encrypts strings with fixed key and IV constants and decrypts from hex. encrypt returns raw
 * bytes, so bytesToHex makes the stored form, while decrypt takes that hex directly.
 */
package com.zalrevex.alfabooks.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC cipher for the app's settings files. The stored form is the lower-case hex of the
 * encrypted UTF-8 bytes, on one line.
 */
public class Mcrypt {

    private static final String KEY = "k7Qz2pLm9vXc4tRb";
    private static final String IV = "n3Hd8sWq1yFg6jUe";

    /**
     * Sixteen ASCII characters give a 16-byte key, which is AES-128, and the IV has the 16 bytes
     * that CBC needs.
     */
    private final SecretKeySpec keyspec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
    private final IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));

    public byte[] encrypt(String text) throws Exception {
        // A new Cipher per call keeps calls independent of each other's cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] decrypt(String code) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        // A wrong key or damaged text makes doFinal throw.
        return cipher.doFinal(hexToBytes(code));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking each nibble keeps negative bytes to two digits, so -1 (0xFF) becomes "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] hexToBytes(String str) {
        if (str.length() % 2 != 0)
            throw new IllegalArgumentException("odd hex length");
        byte[] buffer = new byte[str.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            // Each pair is parsed in either case, so "FF" gives 255, which the cast turns into -1.
            buffer[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return buffer;
    }
}
