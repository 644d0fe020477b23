/*
 * Contract shared by reverse-ad caches; supportCache() is true unless an implementation overrides
 * it.
 */
package com.xiaomi.appuniverse.reverse_ad.cache

interface IReverseAdDataCache {
    fun cache()
    fun preload()

    fun supportCache(): Boolean {
        return true
    }
}
