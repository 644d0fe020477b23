package com.xiaomi.appuniverse.util

/**
 * Fixed enum of three host levels, carrying no extra data.
 */
enum class HostLevel {
    TRUSTED, PRIVILEDGED, LOCAL_WEB_RES
}
