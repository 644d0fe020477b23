/*
 * Holds experiment settings as nullable fields, and saveData copies some of them into PrefUtils
 * preferences or, for the ongoing notification, into OngoingNotificationManager. Each private save
 * method reads ExperimentManager.getExperimentList() rather than this instance's own fields, so
 * what gets stored is whatever list the manager returns at the moment saveData runs. The steps
 * treat absent values differently: some write a default, one removes its key, and some leave the
 * stored value untouched.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import com.xiaomi.appuniverse.common.utils.OngoingNotificationManager
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils

/**
 * removeRepeatExposure is the only constructor parameter without a default, so every construction
 * must pass it explicitly, even as null.
 */
data class ExperimentList(

    // Pop-up prompt configuration
    var downloadPopUpBoxRemind: String? = null,

    // Red dot prompt configuration
    var downloadRedDotRemind: String? = null,

    // Swipe switch of the sub tabs in the leaderboard
    var enableRankSubTabSwipe: String? = null,

    // whitelist of enabling the ability to push AppId
    var pushAppIdWhiteList: MutableList<String>? = null,

    var subscribeExperiment: String? = null,

    // subscribe show desktop
    var subscribeShowDesktop: String? = null,

    // active pop
    var activePopSwitch: Boolean? = false,
    var activePopParams: ActivePopParams? = null,
    var windowPriority: List<String>? = null,
    var removeRepeatExposure: String?,

    // home search box style
    var homeSearchBoxStyle: Int? = null,

    // temp level config
    var updateLevelsV3: MutableList<TempLevelConfig>? = null,


    // limit speed param
    var limitSpeedParam: LimitSpeedParams? = null,

    // Glide parameter optimization
    var glideOptimize: GlideOptimize? = null,

    // Select the tab on click
    var enableClickSelectTab: String? = null,

    var reportUrlList: MutableList<String>? = null,

    var refreshAfterSearch: MutableList<String>? = null,

    // msa dp expiration time
    var msaDpExpiredTime: String? = null,

    var enableUseIpV6: String? = null,

    // Whether a blank page uses the cache
    var blankPageUseCache: String? = null,

    // analytic params
    var trackingStrategy: String? = null,

    // Ongoing notification parameters
    var ongoingNotificationConfig: OngoingNotificationParams? = null,

    // Whether the widget has a middle page
    var widgetHasMidPage: String? = null,

    // Widget wait time in milliseconds
    var widgetWaitTimeMillis: Long? = null,

    // Cloud Game Parameters
    var cloudGameParams: CloudGameParams? = null,

    // White list for network strength
    var netStrengthWhiteList: List<String>? = null,

    var gameCloseTestSubscribeType: Int? = null,
    var closeTestSubscribe:  String? = null,

    var explorerShareInvitationSwitch: String? = null,
    var explorerInterestPreference: String? = null,
    var explorerMyPageInterestPreference: String? = null,

    var supportVerifyAssemble: String? = null
) {
    private fun saveAnalyticStrategy() {
        val trackingStrategy = ExperimentManager.getExperimentList()?.trackingStrategy
        // A null strategy stores an empty string instead of keeping the previously saved value.
        trackingStrategy?.let {
            PrefUtils.setString("trackingStrategy", it)
            Log.i("ExperimentManager", "save trackingStrategy=$trackingStrategy")
        } ?: run {
            PrefUtils.setString("trackingStrategy", "")
            Log.i("ExperimentManager", "save trackingStrategy=null")
        }
    }

    private fun saveEnablePreDownloadCloudGame() {
        PrefUtils.setBoolean(
            "enablePreDownloadCloudGame",
            ExperimentManager.getExperimentList()?.cloudGameParams?.enablePreDownload == true
        )
    }

    private fun saveGlideOptimize() {
        // Missing values fall back to false and 0L, so both keys are always rewritten on each
        // save.
        val useMarketOkHttp = ExperimentManager.getExperimentList()?.glideOptimize?.useMarketOkHttp ?: false
        val delayStopLimitSpeedTime = ExperimentManager.getExperimentList()?.glideOptimize?.delayStopLimitSpeedTime ?: 0L

        run {
            PrefUtils.setBoolean("glideUseMarketOkHttp", useMarketOkHttp)
            PrefUtils.setLong("delayStopLimitSpeedTime", delayStopLimitSpeedTime)
        }
    }

    private fun saveOngoingNotificationParams() {
        // The config is passed on even when null, so how a missing config is handled is left to
        // OngoingNotificationManager.
        OngoingNotificationManager.getInstance()
            .updateOngoingNotificationParams(ExperimentManager.getExperimentList()?.ongoingNotificationConfig)
    }

    private fun saveBlankPageUseCache() {
        // Only the exact string "true" stores true; null or any other text stores false.
        PrefUtils.setBoolean("blankPageUseCache", ExperimentManager.getExperimentList()?.blankPageUseCache == "true")
    }

    private fun saveEnableUseIpv6() {
        // This default runs the other way: null or any text other than "false" stores true, so
        // IPv6 stays on unless the experiment sends exactly "false".
        PrefUtils.setBoolean("enableUseIpv6", ExperimentManager.getExperimentList()?.enableUseIpV6 != "false")
    }

    private fun saveMsaDpExpiredTime() {
        // Null falls back to 72. A non-numeric string makes toInt throw NumberFormatException,
        // which leaves saveData before any later step runs.
        PrefUtils.setInt("msa_dp_expired_time", ExperimentManager.getExperimentList()?.msaDpExpiredTime?.toInt() ?: 72)
    }

    private fun saveDownloadRedDotRemind() {
        // When the field is null the stored flag is left as it was; otherwise "true" stores true
        // and anything else stores false.
        ExperimentManager.getExperimentList()?.downloadRedDotRemind?.let {
            PrefUtils.setBoolean("downloadRedDotRemind", it == "true")
        }
    }

    private fun saveHomeSearchBoxStyle() {
        // Negative and null styles both remove the key; for example, -1 clears it while 2 stores
        // 2.
        ExperimentManager.getExperimentList()?.homeSearchBoxStyle?.takeIf { it >= 0 }?.let {
            PrefUtils.setInt("home_search_box_style", it)
        } ?: run {
            PrefUtils.remove("home_search_box_style")
        }
    }

    private fun saveBetaTestParams() {
        // Each of the two values is written only when present, independently of the other, and
        // older values are kept otherwise.
        ExperimentManager.getExperimentList()?.closeTestSubscribe?.let {
            PrefUtils.setString("closeTestSubscribe", it)
        }
        ExperimentManager.getExperimentList()?.gameCloseTestSubscribeType?.let {
            PrefUtils.setInt("gameCloseTestSubscribeType", it)
        }
    }

    private fun saveShareInvitationSwitch() {
        // Stored as the raw string, with no conversion to a boolean.
        ExperimentManager.getExperimentList()?.explorerShareInvitationSwitch?.let {
            PrefUtils.setString("shareInvitationSwitch", it)
        }
    }

    private fun saveVideoHobbyChooseSwitch() {
        // As with the red dot flag, null keeps the previous preference and any value other than
        // "true" stores false.
        ExperimentManager.getExperimentList()?.explorerInterestPreference?.let {
            PrefUtils.setBoolean("videoHobbyChooseSwitch", it == "true")
        }
    }

    private fun saveMineHobbyChooser() {
        ExperimentManager.getExperimentList()?.explorerMyPageInterestPreference?.let {
            PrefUtils.setBoolean("mineHobbyChooseSwitch", it == "true")
        }
    }


    // Runs the steps in this fixed order, and an exception in one stops all later steps. A bad
    // msaDpExpiredTime therefore leaves only saveHomeSearchBoxStyle applied.
    fun saveData() {
        saveHomeSearchBoxStyle()
        saveMsaDpExpiredTime()
        saveEnableUseIpv6()
        saveDownloadRedDotRemind()
        saveAnalyticStrategy()
        saveBlankPageUseCache()
        saveOngoingNotificationParams()
        saveGlideOptimize()
        saveEnablePreDownloadCloudGame()
        saveBetaTestParams()
        saveShareInvitationSwitch()
        saveVideoHobbyChooseSwitch()
        saveMineHobbyChooser()
    }
}
