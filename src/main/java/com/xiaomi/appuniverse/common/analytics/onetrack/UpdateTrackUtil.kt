/*
 * Sends analytics events about app updates through OneTrackAnalyticUtils. These cover uninstalls,
 * the empty-state button, push notifications and a per-category count of the update list.
 * handleUpdateListTrackInfo puts each update app into exactly one category and sends one "expose"
 * event per category. All five events share one parameter map built from the page.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.NotificationUtils
import com.xiaomi.appuniverse.util.SettingsUtils

class UpdateTrackUtil {
    companion object{
        /**
         * The page parameters are taken from uiContext.context(), and "upgrade_list" is added so
         * each list-exposure event carries the same item type.
         */
        private fun getCommonParams(uiContext: UIContext<*>): HashMap<String, Any?> {
            val pageName = uiContext.context()
            val param = OneTrackAnalyticUtils.getPageParams(pageName)
            param["item_type"] = "upgrade_list"
            return param
        }

        @JvmStatic
        fun trackUninstall(pageRefInfo: RefInfo, packageName: String) {
            val oneTrackParams: HashMap<String, Any> = HashMap()
            oneTrackParams["package_name"] = packageName
            OneTrackAnalyticUtils.trackEvent("uninstall", oneTrackParams, pageRefInfo)
        }

        @JvmStatic
        fun trackEmptyView(iNativeFragmentContext: INativeFragmentContext<BaseFragment>, eventType: String) {
            val oneTrackParams: HashMap<String, Any> = HashMap()
            oneTrackParams["item_name"] =
                iNativeFragmentContext.uiContext.getString(R.string.launch_home)
            oneTrackParams["item_type"] = "button"
            OneTrackAnalyticUtils.trackEvent(eventType, oneTrackParams, iNativeFragmentContext.pageRefInfo)
        }

        @JvmStatic
        fun trackPush(eventType: String, oneTrackParams: HashMap<String, Any>) {
            oneTrackParams["item_type"] = "push"
            if ("receive" == eventType) {
                oneTrackParams["market_update_notification_status"] =
                    SettingsUtils.shouldNotifyUpdate()
                oneTrackParams["system_push_notification_status"] =
                    NotificationUtils.isNotificationEnabled(NotificationUtils.DEFAULT_CHANNEL_ID)
            }
            OneTrackAnalyticUtils.trackEvent(eventType, oneTrackParams)
        }

        private fun isMajorUpdateApp(appInfo: AppInfo, isMajorUpdateState: Boolean): Boolean {
            return appInfo.isMajorUpdate && isMajorUpdateState
        }

        private fun isManualUpdateApp(appInfo: AppInfo): Boolean {
            return appInfo.shouldNotAutoUpdate() && !appInfo.shouldHideAutoUpdate()
        }

        private fun isSystemApp(localAppInfo: LocalAppInfo): Boolean {
            // A system app counts here only when the local app manager has no update tips for its
            // package.
            return localAppInfo.isSystem && !LocalAppManager.getManager().hasUpdateTips(localAppInfo.packageName)
        }

        /**
         * item_name and item_num are overwritten in the shared map on each call. Each event
         * therefore carries only the current category's values, as long as the calls run one after
         * another.
         */
        private fun trackUpdateListInfo(oneTrackParams: HashMap<String, Any?>, size: Int, itemName: String) {
            if (size > 0 || itemName.isEmpty()) {
                oneTrackParams["item_name"] = itemName
                oneTrackParams["item_num"] = size
                OneTrackAnalyticUtils.trackEvent("expose", oneTrackParams)
            }
        }

        /**
         * Picks the label for the remaining apps. For example, with 3 such apps,
         * isMajorUpdateState false and 0 system apps, the result is "应用升级". With 0 remaining apps
         * the result is an empty string.
         */
        private fun getNormalTitle(autoUpdateAppSize: Int, isMajorUpdateState: Boolean, systemAppSize: Int): String {
            return if (autoUpdateAppSize > 0) {
                when {
                    isMajorUpdateState -> {
                        "普通升级"
                    }
                    systemAppSize == 0 -> {
                        "应用升级"
                    }
                    else -> {
                        "非系统应用升级"
                    }
                }
            } else {
                ""
            }
        }

        fun handleUpdateListTrackInfo(updateApps: List<LocalAppInfo>, uiContext: UIContext<*>, isMajorUpdateState: Boolean) {
            var notCompatibleListSize = 0
            var systemAppListSize = 0
            var manualAppListSize = 0
            var majorUpdateListSize = 0
            var otherListSize = 0
            // The checks run in a fixed order: signature mismatch, system app, manual update,
            // major update, then the rest. An app that fits several checks is counted only in the
            // first. Apps with no detail info are not counted anywhere.
            for (updateApp in updateApps) {
                val appInfo = LocalAppManager.getManager().getDetailAppInfo(updateApp.packageName)
                if (appInfo != null) {
                    if (appInfo.isSignatureInconsistent()) {
                        notCompatibleListSize++
                    } else if (isSystemApp(updateApp)) {
                        systemAppListSize++
                    } else if (isManualUpdateApp(appInfo)) {
                        manualAppListSize++
                    } else if (isMajorUpdateApp(appInfo, isMajorUpdateState)) {
                        majorUpdateListSize++
                    } else {
                        otherListSize++
                    }
                }
            }
            // The map is built once and reused for all five category events below.
            val oneTrackParams = getCommonParams(uiContext)
            trackUpdateListInfo(oneTrackParams, notCompatibleListSize, "版本不兼容")
            trackUpdateListInfo(oneTrackParams, systemAppListSize, "系统应用升级")
            trackUpdateListInfo(oneTrackParams, manualAppListSize, "手动升级")
            trackUpdateListInfo(oneTrackParams, majorUpdateListSize, "重大升级")
            // The label for the remaining apps depends on the system-app count from the same loop,
            // so it must be computed after the loop finishes.
            trackUpdateListInfo(
                oneTrackParams,
                otherListSize,
                getNormalTitle(otherListSize, isMajorUpdateState, systemAppListSize),
            )
        }

        @JvmStatic
        fun getActivatedPos(type: Int): String {
            var activatedPos = "update_all_button"
            when (type) {
                1 -> activatedPos = "notification"
                2 -> activatedPos = "page_enter"
            }
            return activatedPos
        }
    }
}
