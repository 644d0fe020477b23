/*
 * Install mode type adding two integer mode constants to ElderInstallMode.
 */
package com.xiaomi.appuniverse.util

class OuterInstallMode : ElderInstallMode() {
    companion object {
        const val SHOW_DIALOG_PREDAY_CLOSE_AUTO = 2
        const val NO_DIALOG_CLOSE_AUTO = 3
    }
}
