package com.xiaomi.appuniverse.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils {
    private static final String TAG = "IOUtils";

    /**
     * Null is allowed, and an error while closing is only logged.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Log.w(TAG, "close failed: " + e.getMessage());
        }
    }

    /**
     * Reads the stream to its end as UTF-8. The stream is left open. A read error gives "", and
     * so does a null stream.
     */
    public static String readStringFromStream(InputStream in) {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "read failed: " + e.getMessage());
            return "";
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the stream holds no JSON object.
     */
    public static JSONObject readJSONFromStream(InputStream in) {
        String text = readStringFromStream(in);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.e(TAG, "not a JSON object: " + e.getMessage());
            return null;
        }
    }
}
