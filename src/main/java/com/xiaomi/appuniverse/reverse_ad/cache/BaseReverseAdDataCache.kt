/*
 * Abstract base for reverse-ad data caches; subclasses must still provide preload().
 */
package com.xiaomi.appuniverse.reverse_ad.cache

abstract class BaseReverseAdDataCache : IReverseAdDataCache {

    override fun cache() {
        if (!supportCache()) return

    }

    companion object {
        private const val TAG = "BaseReverseAdDataCache"
    }
}
