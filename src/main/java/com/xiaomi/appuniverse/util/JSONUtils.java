package com.xiaomi.appuniverse.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds "{}", the text of an empty org.json object.
 */
public class JSONUtils {
    public static String EMPTY_JSON_STRING = new JSONObject().toString();

    private JSONUtils() {

    }

    /**
     * Inserts obj at index in place and returns the same array. A null array gives null. An index
     * at or past the end appends without padding. Errors are only logged at debug level, so a
     * failure can leave the array part shifted.
     */
    public static JSONArray addJSONArrayObj(JSONArray jsonArray, Object obj, int index) {
        if (jsonArray == null) {
            return null;
        }
        int length = jsonArray.length();
        if (index >= length) {
            try {
                jsonArray.put(obj);
            } catch (Exception e) {
                Log.d("JSONUtils", e.getMessage(), e);
            }
        } else {
            // Example: inserting x at index 1 into [a, b, c] writes c to slot 3, then b to slot 2,
            // then x to slot 1, giving [a, x, b, c].
            try {
                // shift the tail one slot to the right, then insert at index
                while (length > index) {
                    int i = length - 1;
                    jsonArray.put(length, jsonArray.opt(i));
                    length = i;
                }
                jsonArray.put(index, obj);
            } catch (Exception e2) {
                Log.d("JSONUtils", e2.getMessage(), e2);
            }
        }
        return jsonArray;
    }

    /**
     * Null, empty or unparseable text gives null. Every value is read through getString, so
     * numbers and nested objects arrive in their string form.
     */
    public static NonNullMap<String, Object> jsonToMap(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            JSONObject jSONObject = new JSONObject(str);
            Iterator<String> keys = jSONObject.keys();
            NonNullMap<String, Object> nonNullMap = new NonNullMap<>(new HashMap());
            while (keys.hasNext()) {
                String next = keys.next();
                nonNullMap.put(next, jSONObject.getString(next));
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
     * A null object, a null key or a missing key gives the default. TextUtils.isTrue judges any
     * non-empty string form of the value. The org.json boolean parse is reached only when that
     * string form is empty.
     */
    public static boolean optBoolean(JSONObject jSONObject, String str, boolean z) {
        if (!(jSONObject == null || str == null)) {
            if (!jSONObject.has(str)) {
                return z;
            }
            String optString = jSONObject.optString(str);
            if (!optString.isEmpty()) {
                return
                        TextUtils.isTrue(optString);
            }
            return jSONObject.optBoolean(str, z);
        }
        return z;
    }

    /**
     * A null array gives an empty list. Any element getInt cannot read throws, and no partial list
     * is returned.
     */
    public static final List<Integer> parseJSONIntegerArray(JSONArray jSONArray) throws JSONException {
        if (jSONArray == null) {
            return new ArrayList();
        }
        ArrayList arrayList = new ArrayList(jSONArray.length());
        for (int i = 0; i < jSONArray.length(); i++) {
            arrayList.add(jSONArray.getInt(i));
        }
        return arrayList;
    }

    public static List<String> parseJSONStringArray(JSONArray jSONArray) throws JSONException {
        ArrayList arrayList = new ArrayList();
        if (jSONArray == null) {
            return arrayList;
        }
        for (int i = 0; i < jSONArray.length(); i++) {
            arrayList.add(jSONArray.getString(i));
        }
        return arrayList;
    }

    public static TypeSafeJSON newTypeSafeJson(String str) {
        return new TypeSafeJSON(str);
    }

    /**
     * The wrapped JSONObject is never null, because a failed parse falls back to an empty object.
     */
    public static class TypeSafeJSON {
        JSONObject jsonObject;

        public TypeSafeJSON(String str) {
            if (str == null) {
                this.jsonObject = new JSONObject();
                return;
            }
            try {
                this.jsonObject = new JSONObject(str);
            } catch (JSONException e) {
                // Unparseable text goes to throwExceptionIfDebug. If that call returns, the
                // wrapper starts empty.
                ExceptionUtils.throwExceptionIfDebug(e);
                this.jsonObject = new JSONObject();
            }
        }

        public boolean getBoolean(String str) throws JSONException {
            return this.jsonObject.getBoolean(str);
        }

        public double getFloat(String str) throws JSONException {
            return this.jsonObject.getDouble(str);
        }

        public int getInt(String str) throws JSONException {
            return this.jsonObject.getInt(str);
        }

        public long getLong(String str) throws JSONException {
            return this.jsonObject.getLong(str);
        }

        public String getString(String str) throws JSONException {
            return this.jsonObject.getString(str);
        }

        public boolean optBoolean(String str, boolean z) {
            return this.jsonObject.optBoolean(str, z);
        }

        public double optDouble(String str, long j) {
            return this.jsonObject.optDouble(str, (double) j);
        }

        public int optInt(String str, int i) {
            return this.jsonObject.optInt(str, i);
        }

        public long optLong(String str, long j) {
            return this.jsonObject.optLong(str, j);
        }

        public String optString(String str, String str2) {
            return this.jsonObject.optString(str, str2);
        }

        /**
         * Returns this for chaining. A put that org.json rejects goes to throwExceptionIfDebug
         * instead of reaching the caller.
         */
        public TypeSafeJSON put(String str, Object obj) {
            try {
                this.jsonObject.put(str, obj);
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
