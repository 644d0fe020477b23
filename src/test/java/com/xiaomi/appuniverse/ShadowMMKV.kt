/*
 * Gives MMKV an in-memory backing on the JVM: each store ID gets a numeric handle, and each handle
 * owns a map from key to value. Static calls hand out handles, and instance calls read or write
 * the map of the handle they are given, or of the real object's nativeHandle field. Both tables
 * are shared by every MMKV object and emptied by the resetter, so stored values last for one test
 * only.
 */
package com.xiaomi.appuniverse

import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers

/**
 * MMKV keeps its stores in native code built for devices only. On the JVM host each store's values
 * live in memory here, behind MMKV's own Java methods (its native calls are what this replaces).
 */
@Implements(MMKV::class)
class ShadowMMKV {
    companion object {
        /**
         * Handles are numbered in order of first request, so the first ID gets 1 and the second
         * gets 2. Asking again for a known ID returns the handle it already has.
         */
        private val handles = HashMap<String, Long>()
        private val stores = HashMap<Long, MutableMap<String, Any>>()

        /**
         * A handle's map is made on first use, so reading from a handle that was never written
         * gives defaults rather than failing.
         */
        private fun store(handle: Long) = stores.getOrPut(handle) { LinkedHashMap() }

        @Resetter
        @JvmStatic
        fun reset() {
            handles.clear()
            stores.clear()
        }

        @Implementation
        @JvmStatic
        fun doInitialize(rootDir: String, cacheDir: String, loader: MMKV.LibLoader?, logLevel: MMKVLogLevel?): String {
            // MMKV's static rootDir field is set here by reflection, since the native
            // initialisation that would fill it in does not run.
            ReflectionHelpers.setStaticField(MMKV::class.java, "rootDir", rootDir)
            return rootDir
        }

        @Implementation
        @JvmStatic
        fun getMMKVWithID(id: String, mode: Int, cryptKey: String?, rootPath: String?): Long =
            handles.getOrPut(id) { handles.size + 1L }

        @Implementation
        @JvmStatic
        fun getDefaultMMKV(mode: Int, cryptKey: String?): Long = getMMKVWithID("mmkv.default", mode, cryptKey, null)

        @Implementation
        @JvmStatic
        fun checkProcessMode(handle: Long): Boolean = true
    }

    @Implementation fun encodeBool(h: Long, key: String, v: Boolean) = put(h, key, v)
    @Implementation fun encodeInt(h: Long, key: String, v: Int) = put(h, key, v)
    @Implementation fun encodeLong(h: Long, key: String, v: Long) = put(h, key, v)
    @Implementation fun encodeFloat(h: Long, key: String, v: Float) = put(h, key, v)
    @Implementation fun encodeDouble(h: Long, key: String, v: Double) = put(h, key, v)
    @Implementation fun encodeString(h: Long, key: String, v: String?) = put(h, key, v)
    /**
     * Arrays are copied on the way in, and byte arrays on the way out too, so later changes to a
     * caller's array never reach the stored value.
     */
    @Implementation fun encodeSet(h: Long, key: String, v: Array<String>?) = put(h, key, v?.copyOf())
    @Implementation fun encodeBytes(h: Long, key: String, v: ByteArray?) = put(h, key, v?.copyOf())

    /**
     * A stored value of another type counts as missing. For example, a key written by encodeInt
     * and then read by decodeLong fails the Long cast and returns def.
     */
    @Implementation fun decodeBool(h: Long, key: String, def: Boolean) = store(h)[key] as? Boolean ?: def
    @Implementation fun decodeInt(h: Long, key: String, def: Int) = store(h)[key] as? Int ?: def
    @Implementation fun decodeLong(h: Long, key: String, def: Long) = store(h)[key] as? Long ?: def
    @Implementation fun decodeFloat(h: Long, key: String, def: Float) = store(h)[key] as? Float ?: def
    @Implementation fun decodeDouble(h: Long, key: String, def: Double) = store(h)[key] as? Double ?: def
    @Implementation fun decodeString(h: Long, key: String, def: String?) = store(h)[key] as? String ?: def
    @Implementation fun decodeStringSet(h: Long, key: String) = (store(h)[key] as? Array<*>)?.map { it as String }?.toTypedArray()
    @Implementation fun decodeBytes(h: Long, key: String) = (store(h)[key] as? ByteArray)?.copyOf()

    @Implementation fun containsKey(h: Long, key: String) = store(h).containsKey(key)
    @Implementation fun count(h: Long) = store(h).size.toLong()
    @Implementation fun removeValueForKey(h: Long, key: String) { store(h).remove(key) }
    /**
     * These methods take no handle argument, so they find their store through the real object's
     * nativeHandle field.
     */
    @Implementation fun allKeys(): Array<String> = store(handle()).keys.toTypedArray()
    @Implementation fun removeValuesForKeys(keys: Array<String>) { keys.forEach { store(handle()).remove(it) } }
    @Implementation fun clearAll() = store(handle()).clear()
    @Implementation fun lock() {}
    @Implementation fun unlock() {}
    @Implementation fun tryLock() = true
    @Implementation fun sync(blocking: Boolean) {}
    @Implementation fun trim() {}
    @Implementation fun close() {}
    @Implementation fun clearMemoryCache() {}
    @Implementation fun checkContentChangedByOuterProcess() {}

    @org.robolectric.annotation.RealObject
    private lateinit var realMMKV: MMKV

    private fun handle(): Long = ReflectionHelpers.getField(realMMKV, "nativeHandle")

    /**
     * A null value removes the key, so a later decode returns its default. Every write reports
     * success.
     */
    private fun put(h: Long, key: String, v: Any?): Boolean {
        if (v == null) store(h).remove(key) else store(h)[key] = v
        return true
    }
}
