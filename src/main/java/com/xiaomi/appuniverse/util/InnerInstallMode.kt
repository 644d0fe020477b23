package com.xiaomi.appuniverse.util

/**
 * Subclass of ElderInstallMode that adds only two integer mode constants.
 */
class InnerInstallMode : ElderInstallMode() {
    companion object {
        const val SHOW_DIALOG_WITHOUT_DETAIL: Int = 2
        const val SHOW_DIALOG_PRE_DAY: Int = 3
    }
}
