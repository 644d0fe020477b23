/*
 * Picks one shortcut strategy per process and exposes it as CloudGameIconHelper.instance. Loading
 * the companion reads Holder.helper, so the platform version is checked once and the result is
 * reused for every later call. On API 26 and above, requests go to HelperV26, which pins
 * shortcuts; below that, HelperV25 uses launcher broadcasts. The private constructor means callers
 * only ever use the shared Helper.
 */
package com.xiaomi.appuniverse.util.cloudgameicon

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build

class CloudGameIconHelper private constructor() {
    /**
     * 适配各版本的创建云游戏快捷方式
     */
    interface Helper {
        fun createCloudGameIcon(
            context: Context?,
            label: String?,
            iconId: Int,
            bitmap: Bitmap?,
            cloudGameIconId: String?,
            launcherIntent: Intent?
        ): Boolean

        fun updateCloudGameIcon(
            context: Context?,
            label: String?,
            iconId: Int,
            bitmap: Bitmap?,
            cloudGameIconId: String?,
            launcherIntent: Intent?
        ): Boolean

        fun deleteCloudGameIcon(
            context: Context?,
            label: String?,
            cloudGameIconId: String?,
            intent: Intent?
        ): Boolean

        /**
         * Here intent is a String rather than an Intent, because HelperV25 uses it as a prefix to
         * match launcher rows.
         */
        fun isCloudGameIconExist(context: Context?, cloudGameIconId: String?, intent: String?): Boolean
    }

    private object Holder {
        /**
         * Because Holder is a nested object, this branch runs only when Holder is first touched.
         */
        val helper: Helper = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            HelperV26()
        } else {
            HelperV25()
        }
    }

    companion object {
        val instance: Helper = Holder.helper

        const val TAG: String = "CloudGameIconHelper"
        const val MIUI_LAUNCHER_SETTING_AUTHORITY: String = "com.miui.home.launcher.settings"
    }
}
