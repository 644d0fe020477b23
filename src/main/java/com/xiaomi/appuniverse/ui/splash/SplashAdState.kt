/*
 * Lists the outcomes a splash ad can report, including clicks, skips, timeouts and errors.
 */
package com.xiaomi.appuniverse.ui.splash

enum class SplashAdState {
    AD_ERROR,
    AD_LOADED,
    TRANSITION_AD_LOADED,
    AD_CLICK,
    AD_SKIP,
    AD_DISMISSED,
    AD_SHOW_ERROR,
    AD_TIMEOUT
}
