/*
 * Writes pass through put, which filters them, while every other member hands the call to the
 * wrapped map, whose key, value and entry views are returned as they are.
 */
package com.xiaomi.appuniverse.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A view of another map that refuses null keys and values: putting one leaves the map as it was.
 * Reads and removals go straight to the wrapped map, and unwrap hands that map back.
 */
public class NonNullMap<K, V> implements Map<K, V> {
    /**
     * The only state the wrapper holds.
     */
    private final Map<K, V> mMap;

    public NonNullMap(Map<K, V> map) {
        mMap = map;
    }

    public Map<K, V> unwrap() {
        return mMap;
    }

    @Override
    public V put(K key, V value) {
        // A refused pair returns null, the same result put gives for a new key, so callers can't
        // tell the two apart; put("a", null) keeps an existing "a" mapping.
        if (key == null || value == null) {
            return null;
        }
        return mMap.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // A null map is ignored instead of thrown on.
        if (map == null) {
            return;
        }
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            // Routed through put, so each null pair is skipped alone while the remaining pairs are
            // still stored.
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return mMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return mMap.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return mMap.get(key);
    }

    @Override
    public V remove(Object key) {
        return mMap.remove(key);
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public Set<K> keySet() {
        return mMap.keySet();
    }

    @Override
    public Collection<V> values() {
        return mMap.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return mMap.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash come from the wrapped map, so the wrapper equals any map holding the
        // same mappings.
        return o == this || mMap.equals(o);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
