/*
 * Holds named mode values that ElderChecker compares against the ClientConfig install-control
 * modes.
 */
package com.xiaomi.appuniverse.util

open class ElderInstallMode {
    companion object {
        //展示合法弹窗
        const val SHOW_DIALOG = 1
        //维持现有流程，不做处理
        const val MAINTAIN = 4
    }
}
