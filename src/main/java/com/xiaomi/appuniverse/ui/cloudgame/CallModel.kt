/*
 * Keeps a process-wide registry of result callbacks under increasing ids: add stores a callback
 * and returns its id, isExist checks an id, and pop removes and returns the callback so each id is
 * taken once.
 */
package com.xiaomi.appuniverse.ui.cloudgame

import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * @Description: 回调注册
 */
class CallModel {
    companion object {
        @JvmStatic
        private val value = AtomicLong()

        @JvmStatic
        private val map: MutableMap<Long, ResultCallback> =
            Collections.synchronizedMap(HashMap<Long, ResultCallback>())

        fun add(callback: ResultCallback?): Long {
            if (callback == null) {
                // Zero marks a null callback; real ids start at 1 because the counter is
                // incremented before use.
                return 0
            }
            val id: Long = value.incrementAndGet()
            map[id] = callback
            return id
        }

        fun isExist(callId: Long): Boolean =
            map.containsKey(callId)

        fun pop(callId: Long): ResultCallback? {
            return map.remove(callId)
        }
    }
}
