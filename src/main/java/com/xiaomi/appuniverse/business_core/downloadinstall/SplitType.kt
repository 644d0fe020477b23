package com.xiaomi.appuniverse.business_core.downloadinstall

/**
 * A kind of split within a module: splitName is the type the server sends, priority its place in
 * the download order (lower first).
 */
interface SplitType {
    val splitName: String
    val priority: Int
}
