package com.xiaomi.appuniverse.business_ui.today.view

/**
 * Implementers expose a single String, rId.
 */
interface TodayView {
    val rId: String
}
