package com.xiaomi.appuniverse.ui

/**
 * What the new check-in entry shows: the gold coin icon or the points text.
 */
enum class NewCheckInStatus {
    GOLD,
    TEXT,
}
