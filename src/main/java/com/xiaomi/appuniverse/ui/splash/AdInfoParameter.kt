/*
 * Holds mutable splash ad flags; only splashBtnAllClickable defaults to true.
 */
package com.xiaomi.appuniverse.ui.splash

data class AdInfoParameter(
    var adActionTips: Boolean = false,
    var splashBtnDisplay: Boolean = false,
    var splashBtnAllClickable: Boolean = true,
)
