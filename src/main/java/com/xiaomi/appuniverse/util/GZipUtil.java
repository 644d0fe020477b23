/*
 * Converts between strings and GZIP byte arrays held in memory. compress encodes the string with
 * the given charset and gzips the bytes, uncompressToString reverses it, and isGzip checks the
 * two-byte header. Both codec methods call the UI-thread checker before they work.
 */
package com.xiaomi.appuniverse.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtil {
    public static final String GZIP_ENCODE_UTF_8 = "UTF-8";
    private static final String TAG = "GZipUtil";

    /**
     * Null and empty strings both give null rather than an empty GZIP stream. close() has to run
     * before toByteArray so the GZIP trailer is written into the buffer.
     */
    public static byte[] compress(String source, String charsetName) {
        if (source != null) {
            if (source.length() != 0) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                GZIPOutputStream gZIPOutputStream = null;
                try {
                    UiThreadEventChecker.Companion.checkEventIfUiThread();
                    gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                    gZIPOutputStream.write(source.getBytes(charsetName));
                    gZIPOutputStream.close();
                } catch (IOException e) {
                    Log.e("GZipUtil", "compress error: ", e.getMessage());
                }
                return byteArrayOutputStream.toByteArray();
            }
        }
        return null;
    }

    // 8075 == 0x1f8b, the GZIP magic header
    public static boolean isGzip(byte[] data) {
        // Needs at least two bytes. The & 65535 masks off the sign extension of data[0]: bytes
        // 0x1f and 0x8b give 0x1f00 | 0x8b = 0x1f8b.
        return (((data[0] << 8) | (data[1] & 255)) & 65535) == 8075;
    }

    public static String uncompressToString(byte[] data) {
        return uncompressToString(data, "UTF-8");
    }

    /**
     * Null or empty input gives null. Any IOException, such as a missing GZIP header, truncated
     * data or an unknown charset name, is logged and gives null. The bytes are decoded only after
     * the whole stream is read, so a multibyte character split across two 256-byte reads stays
     * intact.
     */
    public static String uncompressToString(byte[] data, String charsetName) {
        if (data == null) {
            return null;
        }
        if (data.length == 0) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        GZIPInputStream gZIPInputStream = null;
        try {
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            gZIPInputStream = new GZIPInputStream(byteArrayInputStream);
            byte[] buffer = new byte[256];
            while (true) {
                int read = gZIPInputStream.read(buffer);
                if (read >= 0) {
                    byteArrayOutputStream.write(buffer, 0, read);
                } else {
                    return byteArrayOutputStream.toString(charsetName);
                }
            }
        } catch (IOException e) {
            Log.e("GZipUtil", "uncompress error: ", e.getMessage());
        }
        return null;
    }
}
