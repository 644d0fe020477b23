package com.xiaomi.appuniverse.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests, Base64 and AES for the app. Hex text is lower case; Base64 text has no line breaks, so
 * it can go into a URL parameter or a header as it is.
 */
public class Coder {
    private static final String TAG = "Coder";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * AES-128: a key text of another length is cut or padded with zero bytes to this size.
     */
    private static final int AES_KEY_BYTES = 16;

    public static String byteArrayToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Returns null for a null text.
     */
    public static String encodeMD5(String text) {
        if (text == null) {
            return null;
        }
        return byteArrayToString(digest("MD5", text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns null when the file can't be read.
     */
    public static String encodeMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            return byteArrayToString(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "md5 of " + file.getPath() + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The MD5 of a whole file, as the server states it for downloads, with the time the digest took
     * written to the log, since it runs over large APKs.
     */
    public static String encodeMD5WithSampler(File file) {
        long start = System.currentTimeMillis();
        String md5 = encodeMD5(file);
        Log.i(TAG, "md5 of " + (file == null ? null : file.getName()) + " took "
                + (System.currentTimeMillis() - start) + "ms");
        return md5;
    }

    public static byte[] encodeSHABytes(String text) {
        return digest("SHA-1", text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBase64(String text) {
        if (text == null) {
            return null;
        }
        return encodeBase64(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBase64(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Returns null for text that isn't Base64.
     */
    public static byte[] decodeBase64Bytes(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bad base64: " + e.getMessage());
            return null;
        }
    }

    public static String decodeBase64(String text) {
        byte[] bytes = decodeBase64Bytes(text);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns an empty array when the data can't be encrypted.
     */
    public static byte[] aesEncrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "aes encrypt failed: " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * Decrypts Base64 text made by aesEncrypt with the same key; returns null when it can't.
     */
    public static String aesDecrypt(String base64Data, String key) {
        byte[] data = decodeBase64Bytes(base64Data);
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "aes decrypt failed: " + e.getMessage());
            return null;
        }
    }

    private static SecretKeySpec aesKey(byte[] key) {
        return new SecretKeySpec(Arrays.copyOf(key, AES_KEY_BYTES), "AES");
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is missing", e);
        }
    }
}
