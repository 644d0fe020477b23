/*
 * Small static helpers for collections of weak references, JSON-to-map conversion and
 * null-tolerant equality. Weak references are matched by the identity of their referent, never by
 * equals.
 */
package com.xiaomi.appuniverse.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Algorithms {
    /**
     * Adds a reference only if no entry already refers to this exact object; a null collection or
     * object is ignored, and cleared entries stay in place.
     */
    public static <T> void addWeakReference(Collection<WeakReference<T>> collection, T object) {
        if (collection == null || object == null) {
            return;
        }
        for (WeakReference<T> reference : collection) {
            if (object == reference.get()) {
                return;
            }
        }
        collection.add(new WeakReference<>(object));
    }

    /**
     * Copies each key with its value read as a string; a JSONException stops the copy and the
     * entries read so far are returned. Null input gives null.
     */
    public static Map<String, String> convertJsonToMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        try {
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                final String name = names.next();
                params.put(name, json.getString(name));
            }
        } catch (JSONException e) {
        }
        return params;
    }

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Removes the key only when its value is non-null and equal to v, so a null value is never
     * removed.
     */
    public static <K, V> boolean removeKV(Map<K, V> map, K k, V v) {
        V val = map.get(k);
        if (val != null && val.equals(v)) {
            map.remove(k);
            return true;
        }
        return false;
    }

    /**
     * Removes the first reference whose referent is this exact object; returns true only when the
     * collection reports the removal.
     */
    public static <T> boolean removeWeakReference(Collection<? extends WeakReference<T>> collection, T object) {
        if (collection == null || object == null) {
            return false;
        }
        WeakReference<T> ref = null;
        boolean found = false;
        for (WeakReference<T> item : collection) {
            if (object == item.get()) {
                ref = item;
                found = true;
                break;
            }
        }
        if (found) {
            return collection.remove(ref);
        }
        return false;
    }
}
