/*
 * Checks a URL against the client config's black and white pattern sets.
 */
package com.xiaomi.appuniverse.data.networkstats

import com.xiaomi.appuniverse.model.ClientConfig

fun shouldMerge(url: String): Boolean {
    val urlPatternBlackSet = ClientConfig.get().urlPatternBlackSet
    val urlPatternWhiteSet = ClientConfig.get().urlPatternWhiteSet
    // True only when the URL contains at least one black-set pattern and at least one white-set
    // pattern is absent from it; an empty set on either side gives false.
    return urlPatternBlackSet.any { url.contains(it) } and urlPatternWhiteSet.any { !url.contains(it) }
}
