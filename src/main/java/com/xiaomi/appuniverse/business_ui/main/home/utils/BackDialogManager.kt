/*
 * Decides which dialog to show when the user backs out of home, caching the key in companion
 * state. On the first call it walks the experiment's windowPriority list in order and stops at the
 * first entry whose controller reports its dialog should show. If none does, it falls back to
 * REFRESH_HOME. That fallback is never empty, so every later call returns the cached key without
 * re-checking.
 */
package com.xiaomi.appuniverse.business_ui.main.home.utils

import com.xiaomi.appuniverse.business_core.downloadinstall.ContinueDownloadController
import com.xiaomi.appuniverse.business_ui.popup.active.ActivePopManager
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager

class BackDialogManager {
    companion object{
        const val ACTIVE_WINDOW = "activeWindow"
        const val CONTINUE_DOWNLOAD = "continueDownload"
        const val REFRESH_HOME = "refreshHome"
        /**
         * An empty value means the key has not been chosen yet; once set, it is never cleared
         * here.
         */
        private var dialogKey = ""

        private fun initDialogKey() {
            val experimentList = ExperimentManager.getExperimentList()
            experimentList?.windowPriority?.forEach {
                when(it){
                    CONTINUE_DOWNLOAD -> {
                        if (shouldShowDialog(ContinueDownloadController.controller.shouldShowContinueDownloadDialog(), it)) return
                    }
                    ACTIVE_WINDOW -> {
                        if (shouldShowDialog(ActivePopManager.getInstance().shouldShowActiveDialog(), it)) return
                    }
                }
            }
            if (dialogKey.isEmpty()){
                dialogKey = REFRESH_HOME
            }
        }

        /**
         * Records backDialogKey only when the flag is true and echoes the flag back. This lets
         * initDialogKey return at the first matching entry, so lower-priority controllers are not
         * consulted.
         */
        private fun shouldShowDialog(shouldShowDialog: Boolean, backDialogKey : String) : Boolean{
            if (shouldShowDialog) {
                dialogKey = backDialogKey
            }
            return shouldShowDialog
        }

        fun getShowBackDialog() : String{
            if (dialogKey.isEmpty()){
                initDialogKey()
            }
            return dialogKey
        }
    }

}
