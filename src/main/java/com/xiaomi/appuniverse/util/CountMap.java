package com.xiaomi.appuniverse.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts occurrences per key. Safe to use from several threads.
 */
public class CountMap<K> {
    private final Map<K, Integer> mCounts = new HashMap<>();

    public synchronized void increase(K key) {
        Integer count = mCounts.get(key);
        mCounts.put(key, count == null ? 1 : count + 1);
    }

    /**
     * 0 for a key never increased.
     */
    public synchronized int get(K key) {
        Integer count = mCounts.get(key);
        return count == null ? 0 : count;
    }
}
