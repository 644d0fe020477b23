/*
 * Decides whether each app tool in the mine page can be offered on this device, and maps tool keys
 * to their icon drawables.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.MineAppToolsBean
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.MarketUtils

class CheckVersionUtils {
    companion object {
        /**
         * Keys are tool names and values are drawable resource ids; getResourcesMap returns this
         * same map.
         */
        private val resourcesMap = mapOf(
                "appLock" to R.drawable.native_mine_apptools_applock,
                "gameSpeed" to R.drawable.native_mine_apptools_gamespeed,
                "appPermissionManager" to R.drawable.native_mine_apptools_apppermissionmanager,
                "appDoubleOpen" to R.drawable.native_mine_apptools_appdoubleopen,
                "appSmartPowerSaving" to R.drawable.native_mine_apptools_appsmartpowersaving,
                "appNetworkControl" to R.drawable.native_mine_apptools_appnetworkcontrol,
                "bootstrapManagement" to R.drawable.native_mine_apptools_bootstrapmanagement
        )



        /**
         * 工具5依据MIUI大版本号判断（大于8可用），其余工具依据链接能否解析到导出的Activity判断
         */
        fun isPackageAvaliable(toolsBean: MineAppToolsBean): Boolean {
            // Tool 5 is judged by the system's major version number; every other id is judged by
            // whether its link resolves to an activity.
            return when (toolsBean.toolId) {
                5 -> {
                    // 取"-"前的部分并去掉首字符后作为版本号
                    val versionName = Client.getMiuiBigVersionName().split("-")[0]
                    try {
                        // For example, "V12-abc" splits to "V12", drops its first character to
                        // give 12, and 12 > 8 yields true; a non-numeric remainder yields false
                        // instead of throwing.
                        versionName.substring(1).toInt() > 8
                    } catch (e: NumberFormatException) {
                        false
                    }
                }
                else -> isIntentAvaliable(toolsBean)
            }
        }

        private fun isIntentAvaliable(toolsBean: MineAppToolsBean): Boolean {
            // A link that fails to parse, or that matches no activity, yields null and therefore
            // false.
            val intent = MarketUtils.parseUrlIntoIntent(toolsBean.link)
            val info = intent?.resolveActivityInfo(AppGlobals.getPackageManager(), 0)

            // Only exported activities count, because other apps cannot start activities that are
            // not exported.
            return info?.exported ?: false
        }

        fun getResourcesMap(): Map<String, Int> {
            return resourcesMap
        }
    }
}
