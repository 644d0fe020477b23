/*
 * Static factories and converters for collections, JSON objects and Bundles. Each factory and
 * converter returns a new container, never one it was given, so callers may change the result
 * freely. Where the source collection, map, JSONObject or Bundle may be null, a null one gives an
 * empty result rather than null. Converting a map of strings to a Bundle and back gives equal
 * entries as long as no key or value is null.
 */
package com.xiaomi.appuniverse.util;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class CollectionUtils {
    private static final String TAG = "CollectionUtils";

    /**
     * An ArrayList that marks a list left empty on purpose (for example no dependencies came with
     * the data), so that a merge can tell it from a list that was filled in.
     */
    public static class EmptyArrayList<E> extends ArrayList<E> {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * A null array and a zero-length array both count as empty.
     */
    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<>();
    }

    @SafeVarargs
    public static <T> ArrayList<T> newArrayList(T... elements) {
        // Presized to the element count; a null varargs array throws NullPointerException on
        // elements.length.
        ArrayList<T> list = new ArrayList<>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }

    /**
     * A null collection gives an empty list.
     */
    public static <T> ArrayList<T> newArrayList(Collection<? extends T> collection) {
        return collection == null ? new ArrayList<T>() : new ArrayList<T>(collection);
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    public static <K, V> HashMap<K, V> newHashMap(Map<? extends K, ? extends V> map) {
        // The copy is shallow: the new map holds the same key and value objects as the source.
        return map == null ? new HashMap<K, V>() : new HashMap<K, V>(map);
    }

    public static <K, V> TreeMap<K, V> newTreeMap() {
        return new TreeMap<>();
    }

    /**
     * The name keeps its old spelling; callers use it as it is.
     */
    public static <K, V> ConcurrentHashMap<K, V> newConconrrentHashMap() {
        return new ConcurrentHashMap<>();
    }

    public static <T> HashSet<T> newHashSet() {
        return new HashSet<>();
    }

    public static <T> HashSet<T> newHashSet(Collection<? extends T> collection) {
        return collection == null ? new HashSet<T>() : new HashSet<T>(collection);
    }

    @SafeVarargs
    public static <T> HashSet<T> newHashSet(T... elements) {
        // Duplicate elements collapse into one, and the set's order need not follow the argument
        // order.
        return new HashSet<>(Arrays.asList(elements));
    }

    public static <T> CopyOnWriteArrayList<T> newCopyOnWriteArrayList() {
        return new CopyOnWriteArrayList<>();
    }

    public static <T> CopyOnWriteArrayList<T> newCopyOnWriteArrayList(Collection<? extends T> collection) {
        return collection == null ? new CopyOnWriteArrayList<T>() : new CopyOnWriteArrayList<T>(collection);
    }

    public static <T> CopyOnWriteArraySet<T> newCopyOnWriteArraySet() {
        return new CopyOnWriteArraySet<>();
    }

    public static <T> ConcurrentLinkedQueue<T> newConcurrentLinkedQueue() {
        return new ConcurrentLinkedQueue<>();
    }

    public static JSONObject emptyJSON() {
        return new JSONObject();
    }

    /**
     * Null keys are skipped and null values are written as JSON null. A null map gives {}.
     */
    public static JSONObject map2Json(Map<String, ?> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        // JSONObject.put throws JSONException for a value it rejects, such as a NaN or infinite
        // double; that entry is logged and left out while the loop goes on.
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            try {
                // JSONObject.NULL is needed because putting a Java null removes the key instead of
                // storing a JSON null.
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return json;
    }

    /**
     * Each value is turned into its string form; a null object gives an empty map.
     */
    public static Map<String, String> json2Map(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString gives the text form of any value: the number 3 becomes "3", true becomes
            // "true", and a nested object becomes its JSON text.
            map.put(key, json.optString(key));
        }
        return map;
    }

    /**
     * Entries with a null key or value are left out, as a ConcurrentHashMap can't hold them.
     */
    public static Map<String, String> convertBundleToStringMap(Bundle bundle) {
        // A ConcurrentHashMap, so callers may share the result between threads.
        Map<String, String> map = new ConcurrentHashMap<>();
        if (bundle == null) {
            return map;
        }
        for (String key : bundle.keySet()) {
            // getString returns null for a key whose value isn't a String, so such entries are
            // dropped by the check below.
            String value = bundle.getString(key);
            if (key != null && value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    public static Bundle convertMapToStringBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        if (map == null) {
            return bundle;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Each entry is copied as is, so a null value is stored in the Bundle rather than
            // skipped.
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
