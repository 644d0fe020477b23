package com.xiaomi.httpdns

import android.content.Context
import com.tencent.mmkv.MMKV
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * MMKV's store is native code built for devices only; on the JVM host this keeps each store's
 * values in memory, for the calls the DNS layer makes.
 */
@Implements(MMKV::class)
class ShadowMMKV {
    private val values = HashMap<String, Any>()

    @Implementation
    fun encode(key: String, value: Boolean): Boolean {
        values[key] = value
        return true
    }

    @Implementation
    fun encode(key: String, value: Int): Boolean {
        values[key] = value
        return true
    }

    @Implementation
    fun encode(key: String, value: Long): Boolean {
        values[key] = value
        return true
    }

    @Implementation
    fun encode(key: String, value: String): Boolean {
        values[key] = value
        return true
    }

    @Implementation
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    @Implementation
    fun decodeInt(key: String, defaultValue: Int): Int = values[key] as? Int ?: defaultValue

    @Implementation
    fun decodeLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

    @Implementation
    fun decodeString(key: String, defaultValue: String?): String? = values[key] as? String ?: defaultValue

    companion object {
        private val stores = HashMap<String, MMKV>()

        @JvmStatic
        @Implementation
        fun initialize(context: Context): String = context.filesDir.absolutePath + "/mmkv"

        @JvmStatic
        @Implementation
        fun mmkvWithID(id: String, mode: Int): MMKV = stores.getOrPut(id) {
            ReflectionHelpers.callConstructor(MMKV::class.java, ClassParameter.from(Long::class.javaPrimitiveType, stores.size.toLong()))
        }
    }
}
