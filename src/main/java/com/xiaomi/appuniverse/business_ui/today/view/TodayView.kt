package com.xiaomi.appuniverse.business_ui.today.view

/**
 * Implementers expose a single String, rId; null when the item has none.
 */
interface TodayView {
    fun getRId(): String?
}
