/*
 * Helpers around org.json: an in-place insert that shifts a JSONArray, conversion of object text
 * into a NonNullMap of string values, a boolean reader that also accepts text, conversion of
 * arrays into Java lists, and TypeSafeJSON, which wraps one JSONObject and absorbs parse and put
 * errors. The static helpers keep no state and work only on their arguments. Null or empty input
 * gives null, an empty list or the default instead of an exception. The list parsers and the
 * TypeSafeJSON get methods still throw JSONException for a bad element or a missing key.
 */
package com.xiaomi.appuniverse.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    /**
     * Text of an empty JSONObject, "{}". It is not final, so an assignment anywhere changes it for
     * every reader.
     */
    public static String EMPTY_JSON_STRING = new JSONObject().toString();

    private JSONUtils() {

    }

    /**
     * Inserts value at index in place and returns the same array. A null array gives null. An index
     * at or past the end appends without padding. Errors are only logged at debug level, so a
     * failure can leave the array part shifted.
     */
    public static JSONArray addJSONArrayObj(JSONArray jsonArray, Object value, int index) {
        if (jsonArray == null) {
            return null;
        }
        int length = jsonArray.length();
        if (index >= length) {
            try {
                jsonArray.put(value);
            } catch (Exception e) {
                Log.d("JSONUtils", e.getMessage(), e);
            }
        } else {
            try {
                // shift the tail one slot to the right, then insert at index
                while (length > index) {
                    // Example: [a, b, c] with index 1 runs put(3, c), then put(2, b), then put(1,
                    // value), giving [a, value, b, c]. Walking from the end reads each element
                    // before its slot is overwritten.
                    int prevIndex = length - 1;
                    jsonArray.put(length, jsonArray.opt(prevIndex));
                    length = prevIndex;
                }
                jsonArray.put(index, value);
            } catch (Exception e) {
                Log.d("JSONUtils", e.getMessage(), e);
            }
        }
        return jsonArray;
    }

    /**
     * Copies each top-level key with the value read by getString, so every stored value is a
     * String. Text that TextUtils.isEmpty accepts gives null. Malformed JSON, or getString
     * throwing for any key, prints the stack trace and gives null rather than a partial map.
     */
    public static NonNullMap<String, Object> jsonToMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            NonNullMap<String, Object> nonNullMap = new NonNullMap<>(new HashMap());
            while (keys.hasNext()) {
                String key = keys.next();
                nonNullMap.put(key, jsonObject.getString(key));
            }
            return nonNullMap;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static TypeSafeJSON newTypeSafeJson() {
        return new TypeSafeJSON(null);
    }

    /**
     * A null object or key, or a missing key, gives defaultValue. Otherwise a non-empty optString
     * form is judged by TextUtils.isTrue, so text flags and real booleans take the same path. Only
     * an empty string falls back to the object's own optBoolean.
     */
    public static boolean optBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
        if (!(jsonObject == null || key == null)) {
            if (!jsonObject.has(key)) {
                return defaultValue;
            }
            String stringValue = jsonObject.optString(key);
            if (!stringValue.isEmpty()) {
                return
                        TextUtils.isTrue(stringValue);
            }
            return jsonObject.optBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Each element is read with getInt, so one non-numeric element throws JSONException and no
     * list is returned. A null array gives an empty list.
     */
    public static final List<Integer> parseJSONIntegerArray(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new ArrayList();
        }
        ArrayList result = new ArrayList(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(jsonArray.getInt(i));
        }
        return result;
    }

    public static List<String> parseJSONStringArray(JSONArray jsonArray) throws JSONException {
        ArrayList result = new ArrayList();
        if (jsonArray == null) {
            return result;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(jsonArray.getString(i));
        }
        return result;
    }

    public static TypeSafeJSON newTypeSafeJson(String json) {
        return new TypeSafeJSON(json);
    }

    /**
     * Holds one JSONObject, set on every instance that finishes construction. Null text starts
     * empty, and malformed text is passed to ExceptionUtils.throwExceptionIfDebug and, if that
     * returns, also starts empty. The get methods pass JSONException through, the opt methods fall
     * back to the given default, and put returns this for chaining.
     */
    public static class TypeSafeJSON {
        JSONObject jsonObject;

        public TypeSafeJSON(String json) {
            if (json == null) {
                this.jsonObject = new JSONObject();
                return;
            }
            try {
                this.jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                ExceptionUtils.throwExceptionIfDebug(e);
                this.jsonObject = new JSONObject();
            }
        }

        public boolean getBoolean(String key) throws JSONException {
            return this.jsonObject.getBoolean(key);
        }

        public double getFloat(String key) throws JSONException {
            return this.jsonObject.getDouble(key);
        }

        public int getInt(String key) throws JSONException {
            return this.jsonObject.getInt(key);
        }

        public long getLong(String key) throws JSONException {
            return this.jsonObject.getLong(key);
        }

        public String getString(String key) throws JSONException {
            return this.jsonObject.getString(key);
        }

        public boolean optBoolean(String key, boolean defaultValue) {
            return this.jsonObject.optBoolean(key, defaultValue);
        }

        public double optDouble(String key, long defaultValue) {
            return this.jsonObject.optDouble(key, (double) defaultValue);
        }

        public int optInt(String key, int defaultValue) {
            return this.jsonObject.optInt(key, defaultValue);
        }

        public long optLong(String key, long defaultValue) {
            return this.jsonObject.optLong(key, defaultValue);
        }

        public String optString(String key, String defaultValue) {
            return this.jsonObject.optString(key, defaultValue);
        }

        /**
         * Errors from the underlying put, such as a null key, go to
         * ExceptionUtils.throwExceptionIfDebug instead of the caller, and the chain continues.
         * Example: newTypeSafeJson().put("a", 1).toString() gives {"a":1}.
         */
        public TypeSafeJSON put(String key, Object value) {
            try {
                this.jsonObject.put(key, value);
            } catch (Exception e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
            return this;
        }

        @Override
        public String toString() {
            return this.jsonObject.toString();
        }
    }
}
