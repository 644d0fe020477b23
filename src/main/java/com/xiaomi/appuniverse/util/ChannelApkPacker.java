package com.xiaomi.appuniverse.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the channel an APK was packed for. Channel packing writes the channel id into the
 * comment of the APK's ZIP "end of central directory" record, which leaves the signature valid.
 */
public class ChannelApkPacker {
    private static final String TAG = "ChannelApkPacker";

    private static final int END_OF_CENTRAL_DIRECTORY_SIGNATURE = 0x06054b50;
    /**
     * The record's fixed part; the comment follows it.
     */
    private static final int END_OF_CENTRAL_DIRECTORY_SIZE = 22;
    private static final int MAX_COMMENT_LENGTH = 0xffff;

    /**
     * The ZIP comment of the file as text, or "" when it has none or can't be read.
     */
    public static String readZipComment(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (RandomAccessFile zip = new RandomAccessFile(file, "r")) {
            long length = zip.length();
            if (length < END_OF_CENTRAL_DIRECTORY_SIZE) {
                return "";
            }
            int tailLength = (int) Math.min(length, END_OF_CENTRAL_DIRECTORY_SIZE + MAX_COMMENT_LENGTH);
            byte[] tail = new byte[tailLength];
            zip.seek(length - tailLength);
            zip.readFully(tail);
            // The record is searched from the end back, as the comment itself may hold any bytes.
            for (int i = tailLength - END_OF_CENTRAL_DIRECTORY_SIZE; i >= 0; i--) {
                if (readInt(tail, i) != END_OF_CENTRAL_DIRECTORY_SIGNATURE) {
                    continue;
                }
                int commentLength = readShort(tail, i + 20);
                if (i + END_OF_CENTRAL_DIRECTORY_SIZE + commentLength != tailLength) {
                    continue;
                }
                return new String(tail, i + END_OF_CENTRAL_DIRECTORY_SIZE, commentLength, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Log.e(TAG, "read comment of " + file.getPath() + " failed: " + e.getMessage());
        }
        return "";
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8
                | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }

    private static int readShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }
}
