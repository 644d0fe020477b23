package com.xiaomi.appuniverse.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Turns beans into JSON text and back with one shared Gson. The plain methods log a failure and
 * return null; fromJSONUnsafe lets the parse error reach the caller.
 */
public class JSONParser {
    private static final String TAG = "JSONParser";

    private static final JSONParser INSTANCE = new JSONParser();

    private final Gson mGson = new Gson();

    private JSONParser() {
    }

    public static JSONParser get() {
        return INSTANCE;
    }

    public String objectToJSON(Object object) {
        try {
            return mGson.toJson(object);
        } catch (Exception e) {
            Log.e(TAG, "objectToJSON failed: " + e.getMessage(), e);
            return null;
        }
    }

    public <T> T fromJSON(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return mGson.fromJson(json, clazz);
        } catch (Exception e) {
            Log.e(TAG, "fromJSON failed for " + clazz.getName() + ": " + e.getMessage(), e);
            return null;
        }
    }

    public <T> T fromJSON(JSONObject json, Class<T> clazz) {
        return json == null ? null : fromJSON(json.toString(), clazz);
    }

    /**
     * Throws Gson's JsonSyntaxException for text that does not match the type.
     */
    public <T> T fromJSONUnsafe(String json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }
}
