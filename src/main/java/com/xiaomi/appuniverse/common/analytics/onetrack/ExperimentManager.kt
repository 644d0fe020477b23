/*
 * Keeps one process-wide experiment configuration and answers feature-flag and parameter questions
 * from it. resetExperimentList installs the configuration and calls saveData on it. Most accessors
 * read a field from that object and treat a string flag as on only when it equals "true". When the
 * object or field is missing, they fall back to a fixed default or a PrefUtils value. The
 * active-popup methods share per-day counters kept in preferences: getWindowType checks the
 * remaining daily quota, and increaseTimesOfEnter or increaseTimesOfExit must run after each popup
 * is shown so the quota shrinks.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import com.xiaomi.appuniverse.business_core.update.auto.UpdateLevelManager
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TimeUtils

/**
 * 实验参数管理类，将读取接口下发的数据进行管理，并提供对外接口
 */
class ExperimentManager {

    /**
     * Every member is static. experimentList is shared by all callers, and every accessor reads it
     * again on each call, so a reset takes effect right away.
     */
    companion object {
        const val TAG = "ExperimentManager"

        const val PREF_KEY_TRACKING_STRATEGY = "trackingStrategy"

        const val PREF_KEY_MINE_HOBBY_CHOOSE_SWITCH = "mineHobbyChooseSwitch"
        const val PREF_KEY_VIDEO_HOBBY_CHOOSE_SWITCH = "videoHobbyChooseSwitch"

        /**
         * Written only by recordLastOpenDownloadPageTime and read only by isExceedOneDay.
         */
        private const val PREF_KEY_LAST_OPEN_DOWNLOAD_LIST_TIME = "open_download_list_time"
        const val PREF_KEY_DOWNLOAD_RED_DOT_REMIND = "downloadRedDotRemind"

        // 分享邀请开关
        const val PREF_KEY_SHARE_INVITATION_SWITCH = "shareInvitationSwitch"

        const val PREF_KEY_ENABLE_USE_IPV6 = "enableUseIpv6"
        const val PREF_KEY_HOME_SEARCH_BOX_STYLE = "home_search_box_style"
        const val PREF_KEY_CLOSE_TEST_SUBSCRIBE = "closeTestSubscribe"
        const val PREF_KEY_GAME_CLOSE_TEST_SUBSCRIBE_TYPE = "gameCloseTestSubscribeType"
        const val PREF_KEY_ENABLE_PRE_DOWNLOAD_CLOUD_GAME = "enablePreDownloadCloudGame"

        //停止限速延时时间
        const val PREF_VALUE_DELAY_STOP_LIMIT_SPEED_TIME = "delayStopLimitSpeedTime"

        const val PREF_KEY_MSA_DP_EXPIRED_TIME = "msa_dp_expired_time"
        /**
         * Stored as a string and parsed with toInt in getMsaDpExpiredTime, where it is the default
         * hour count when the preference is absent.
         */
        const val PREF_VALUE_MSA_DP_EXPIRED_TIME = "72" //默认值72H

        // blank page use cache
        const val PREF_KEY_BLANK_PAGE_USE_CACHE = "blankPageUseCache"
        /**
         * These four keys hold the shown-count and last-show timestamp for the enter and exit
         * popups, and only hasRemainsTimes and increaseTimes touch them.
         */
        private const val PREF_KEY_ACTIVE_POPUP_ENTER_LAST_SHOW_TIME = "active_popup_enter_last_show_time"
        private const val PREF_KEY_ACTIVE_POPUP_ENTER_SHOW_TIMES = "active_popup_enter_show_times"
        private const val PREF_KEY_ACTIVE_POPUP_EXIT_LAST_SHOW_TIME = "active_popup_exit_last_show_time"
        private const val PREF_KEY_ACTIVE_POPUP_EXIT_SHOW_TIMES = "active_popup_exit_show_times"

        //glide是否使用网络库
        const val PREF_VALUE_GLIDE_USE_MARKET_OKHTTP = "glideUseMarketOkHttp"

        //常驻通知栏配置
        const val PREF_KEY_ONGOING_NOTIFICATION_CONFIG = "ongoingNotificationConfig"

        /**
         * String flags are compared against VALUE_TRUE, so null, "false" or any other text counts
         * as off.
         */
        const val VALUE_TRUE = "true"
        const val VALUE_FALSE = "false"

        /**
         * The cloudGameType value that isPlayWhileDownload checks for.
         */
        private const val PLAY_WHILE_DOWNLOAD = 2

        /**
         * Null until a list is assigned; assigning this public var directly skips the saveData
         * call that resetExperimentList makes.
         */
        var experimentList: ExperimentList? = null

        /**
         * The JvmName avoids a JVM signature clash with the getter generated for the
         * experimentList property, so Java callers use experimentListOf().
         */
        @JvmName("experimentListOf")
        fun getExperimentList(): ExperimentList? = experimentList

        /**
         * Passing null clears the configuration without saving, after which every accessor returns
         * its fallback.
         */
        @JvmStatic
        fun resetExperimentList(experimentList: ExperimentList?) {
            this.experimentList = experimentList
            this.experimentList?.saveData()
        }

        /**
         * 获取是否支持父子发布
         */
        @JvmStatic
        val isSupportVerifyAssemble: Boolean
            get() = experimentList
                ?.supportVerifyAssemble == VALUE_TRUE

        /**
         * 切换 tab 时是否触发 viewpager listener
         */
        @JvmStatic
        val isEnableClickSelectTab: Boolean
            get() = experimentList
                ?.enableClickSelectTab == VALUE_TRUE

        /**
         * 排行页一级 tab 是否支持 swipe 切换
         */
        @JvmStatic
        val isEnableRankSubTabSwipe: Boolean
            get() = experimentList
                ?.enableRankSubTabSwipe == VALUE_TRUE

        /**
         * Builds a new list on each call, copying nine fields from each updateLevelsV3 entry into
         * a LevelConfig; the list is empty when the configuration or updateLevelsV3 is null.
         */
        @JvmStatic
        val updateLevelConfig: ArrayList<UpdateLevelManager.LevelConfig>
            get() {
                val list = arrayListOf<UpdateLevelManager.LevelConfig>()
                experimentList?.let {
                    it.updateLevelsV3?.forEach { source ->
                        val target = UpdateLevelManager.LevelConfig()
                        target.end = source.end
                        target.start = source.start
                        target.sinceLastStart = source.sinceLastStart
                        target.sinceLastCompleteAll = source.sinceLastCompleteAll
                        target.triggerTime = source.triggerTime
                        target.startMinute = source.startMinute
                        target.endMinute = source.endMinute
                        target.condition = source.condition
                        target.chance = source.chance
                        list.add(target)
                    }
                }
                return list
            }

        /**
         * 是否使用ipv6接口
         */
        @JvmStatic
        fun enableUseIpV6(): Boolean {
            // Reads only from preferences and defaults to true when the key is absent.
            return PrefUtils.getBoolean(PREF_KEY_ENABLE_USE_IPV6, true)
        }

        /**
         * 是否自动删除桌面图标
         */
        @JvmStatic
        fun needAutoRemoveDesktopIcon(): Boolean {
            // Defaults to true when there is no configuration or cloudGameParams, while
            // needAutoAddCloudGameIcon defaults to false.
            return experimentList?.cloudGameParams?.isAutoRemoveDesktopIcon ?: true
        }

        /**
         * 是否自动添加云游戏图标
         */
        @JvmStatic
        fun needAutoAddCloudGameIcon(): Boolean {
            return experimentList?.cloudGameParams?.isAddDesktopIcon ?: false
        }

        @JvmStatic
        fun isRefreshAfterSearch(pageRef: String): Boolean {
            // True only when some entry equals pageRef exactly. Because pageRef is non-null, a
            // match is never null, so this behaves as a contains check.
            return experimentList?.refreshAfterSearch?.firstOrNull { it == pageRef } != null
        }

        // 分享邀请开关 默认打开
        @JvmStatic
        fun getShareInvitationSwitch(): String {
            // The experiment value wins; the preference, default "true", is read only when the
            // configuration or the field is null.
            return experimentList?.explorerShareInvitationSwitch
                ?: PrefUtils.getString(PREF_KEY_SHARE_INVITATION_SWITCH, "true")
        }

        // 我的殿堂页 兴趣标签开关 默认关闭
        fun getMinePageHobbyEntrance(): Boolean {
            // run always yields a non-null Boolean here, so the preference is consulted only when
            // experimentList itself is null; a loaded list with a null field gives false.
            return experimentList?.run {
                explorerMyPageInterestPreference == VALUE_TRUE
            } ?: PrefUtils.getBoolean(PREF_KEY_MINE_HOBBY_CHOOSE_SWITCH, false)
        }

        /**
         * 推送免疫app列表
         */
        @JvmStatic
        fun isInPushAppWhiteList(appId: String?): Boolean {
            // False when there is no configuration or whitelist; a null appId matches only if the
            // whitelist contains null.
            return experimentList?.pushAppIdWhiteList?.contains(appId) ?: false
        }

        // 云游戏安装中的文案
        @JvmStatic
        fun getInstallCloudGameText(): CloudGameContent? {
            return experimentList?.cloudGameParams?.installText
        }

        // 云游戏更新文案
        @JvmStatic
        fun getUpdateCloudGameText(): CloudGameContent? {
            return experimentList?.cloudGameParams?.updateText
        }

        //云游戏弱网检测提示语
        @JvmStatic
        fun getWeakNetWorkTips(): String? {
            return experimentList?.cloudGameParams?.weakNetWorkTips
        }

        // 云游戏低存储空间提示语
        @JvmStatic
        fun getLowStorageTips(): String? {
            return experimentList?.cloudGameParams?.lowStorageTips
        }

        @JvmStatic
        fun needTestSpeed(): Boolean {
            val cloudGameType = experimentList?.cloudGameParams?.cloudGameType

            // Any non-zero type needs a speed test, including 2 (play while downloading); null or
            // 0 does not.
            if (cloudGameType != null && cloudGameType != 0) {
                return true
            }
            return false
        }

        @JvmStatic
        fun getNetStrengthWhiteList(): List<String> {
            // The fallback is a new empty list on each call.
            return experimentList?.netStrengthWhiteList ?: mutableListOf()
        }

        @JvmStatic
        fun getLimitSpeedSampleRatio(): Int {
            return experimentList?.limitSpeedParam?.limitSpeedReportRatio ?: 0
        }

        @JvmStatic
        fun isLimitSpeedHit(): Boolean {
            // Reports a hit (true) when the configuration or limitSpeedParam is missing.
            return experimentList?.limitSpeedParam?.limitSpeedHit ?: true
        }

        @JvmStatic
        fun getLimitSpeedWhiteList(): List<String> {
            // The fallback is a single-entry list holding "FULL_ALL".
            return experimentList?.limitSpeedParam?.limitSpeedWhiteList ?: mutableListOf("FULL_ALL")
        }

        //限速接口请求周期
        @JvmStatic
        fun getSpeedLimitInterval(): Long {
            // Defaults to 30,000 ms (30 seconds).
            return experimentList?.cloudGameParams?.speedLimitInterval ?: (30 * 1000L)
        }

        //是否关闭限速
        @JvmStatic
        fun isSpeedLimitDisable(): Boolean {
            return experimentList?.cloudGameParams?.isSpeedLimitDisable ?: false
        }

        //获取高限速值
        @JvmStatic
        fun getCloudMaxSpeedValue(): Float {
            // The defaults are 2f for the high limit and 1f for the low limit in
            // getCloudMinSpeedValue.
            return experimentList?.cloudGameParams?.maxSpeedValue ?: 2f
        }

        //获取低限速值
        @JvmStatic
        fun getCloudMinSpeedValue(): Float {
            return experimentList?.cloudGameParams?.minSpeedValue ?: 1f
        }

        @JvmStatic
        private fun hasRemainsTimesOfEnter(): Boolean {
            // Resolves to 0 when the configuration, activePopParams or the field is missing, which
            // makes hasRemainsTimes return false.
            val popUpEveryDayForEnter = experimentList
                ?.run { activePopParams?.let { it.popUpEveryDayForEnter } } ?: 0
            return hasRemainsTimes(
                popUpEveryDayForEnter,
                PREF_KEY_ACTIVE_POPUP_ENTER_LAST_SHOW_TIME,
                PREF_KEY_ACTIVE_POPUP_ENTER_SHOW_TIMES
            )
        }

        @JvmStatic
        private fun hasRemainsTimesOfExit(): Boolean {
            val popUpEveryDayForExit = experimentList
                ?.run { activePopParams?.let { it.popUpEveryDayForExit } } ?: 0
            return hasRemainsTimes(
                popUpEveryDayForExit,
                PREF_KEY_ACTIVE_POPUP_EXIT_LAST_SHOW_TIME,
                PREF_KEY_ACTIVE_POPUP_EXIT_SHOW_TIMES
            )
        }

        /**
         * Same-day case: shown-count 2 with maxTimes 2 gives false, and count 1 gives true.
         * Otherwise, including when nothing has been recorded (timestamp 0), both values are reset
         * to 0 and true is returned. Because the timestamp is reset to 0, later calls take the
         * reset branch again until increaseTimes stores the current time.
         */
        private fun hasRemainsTimes(
            maxTimes: Int,
            lastShowTimeKey: String,
            showTimesKey: String
        ): Boolean {
            // 默认关闭，或配置为 0，则不展示。
            if (maxTimes <= 0) {
                return false
            }
            val lastShowTime = PrefUtils.getLong(lastShowTimeKey, 0L)
            val now = System.currentTimeMillis()
            // Uses calendar days, so the quota renews after midnight rather than 24 hours after
            // the last show.
            return if (TimeUtils.isInSameDay(now, lastShowTime)) {
                PrefUtils.getInt(showTimesKey, 0) < maxTimes
            } else {
                PrefUtils.setInt(showTimesKey, 0)
                PrefUtils.setLong(lastShowTimeKey, 0L)
                true
            }
        }

        // 获取活动弹窗车尾 or 车头
        @JvmStatic
        fun getWindowType(): String? {
            // Both checks always run, and either may reset its counters as a side effect.
            val hasRemainsTimesOfEnter = hasRemainsTimesOfEnter()
            val hasRemainsTimesOfExit = hasRemainsTimesOfExit()
            // For example, enter quota left but exit used up gives "enter"; null means neither
            // popup may be shown today.
            return if (hasRemainsTimesOfEnter && hasRemainsTimesOfExit) {
                "all"
            } else if (hasRemainsTimesOfEnter) {
                "enter"
            } else if (hasRemainsTimesOfExit) {
                "exit"
            } else {
                null
            }
        }

        @JvmStatic
        fun increaseTimesOfEnter() {
            increaseTimes(
                PREF_KEY_ACTIVE_POPUP_ENTER_SHOW_TIMES,
                PREF_KEY_ACTIVE_POPUP_ENTER_LAST_SHOW_TIME
            )
        }

        @JvmStatic
        fun increaseTimesOfExit() {
            increaseTimes(
                PREF_KEY_ACTIVE_POPUP_EXIT_SHOW_TIMES,
                PREF_KEY_ACTIVE_POPUP_EXIT_LAST_SHOW_TIME
            )
        }

        /**
         * Adds one to the stored count and stamps the current time, so the next hasRemainsTimes
         * sees the same day and compares the count against the limit.
         */
        private fun increaseTimes(showTimes: String, lastShowTime: String) {
            PrefUtils.setInt(showTimes, PrefUtils.getInt(showTimes, 0) + 1)
            PrefUtils.setLong(lastShowTime, System.currentTimeMillis())
        }

        /**
         * 是否展示活动入口
         */
        @JvmStatic
        fun isShowActivePop(): Boolean {
            // activePopSwitch is used as a Boolean directly; the result is false only when the
            // configuration is null or the switch is false.
            return experimentList?.run { activePopSwitch } ?: false
        }

        // 是否展示订阅实验下载
        @JvmStatic
        fun isShowSubscribeExperimentDownload(): Boolean {
            return experimentList?.run { subscribeExperiment == VALUE_TRUE } ?: false
        }

        @JvmStatic
        fun getCloseTestSubscribe(): String? {
                // The experiment value wins; the preference fallback defaults to null.
                return experimentList?.closeTestSubscribe
                    ?: PrefUtils.getString(PREF_KEY_CLOSE_TEST_SUBSCRIBE, null)
            }
        @JvmStatic
        fun getGameBetaTestSubscribeType(): Int {
                // The preference fallback defaults to 0.
                return experimentList?.gameCloseTestSubscribeType
                    ?: PrefUtils.getInt(PREF_KEY_GAME_CLOSE_TEST_SUBSCRIBE_TYPE, 0)
            }


        /**
         * 是否展示桌面icon
         */
        @JvmStatic
        fun isShowSubscribeExperimentShowDesktop(): Boolean {
            return experimentList?.run { subscribeShowDesktop == VALUE_TRUE } ?: false
        }

        /**
         * 边下边玩实验
         */
        @JvmStatic
        fun isPlayWhileDownload(): Boolean {
            // True only when the type equals PLAY_WHILE_DOWNLOAD (2); null or any other value
            // gives false.
            val cloudGameType = experimentList?.run { cloudGameParams?.let { it.cloudGameType } }
            return cloudGameType != null && cloudGameType == PLAY_WHILE_DOWNLOAD
        }

        @JvmStatic
        fun needRemoveRepeatExposure(): Boolean {
            // False when there is no configuration, with no preference fallback.
            return experimentList?.removeRepeatExposure == VALUE_TRUE
        }

        @JvmStatic
        val trackingStrategy: String
            get() {
                // Read only from preferences, never from the experiment list, and defaults to an
                // empty string.
                return PrefUtils.getString(PREF_KEY_TRACKING_STRATEGY, "")
            }

        /**
         * 是否展示下载界面“继续下载”对话框
         */
        @JvmStatic
        fun isShowContinueDownloadDialog(): Boolean {
            // False when the configuration is null; there is no preference fallback.
            return experimentList?.downloadPopUpBoxRemind == VALUE_TRUE
        }

        /**
         * 下载页继续下载是否展示红点
         */
        @JvmStatic
        fun isShowContinueDownloadRedDot(): Boolean {
            // When the configuration is null, falls back to the preference with default true.
            return experimentList?.run { downloadRedDotRemind == VALUE_TRUE }
                ?: PrefUtils.getBoolean(PREF_KEY_DOWNLOAD_RED_DOT_REMIND, true)
        }

        /**
         * 下载页继续下载红点展示时机: 距离上次打开已过一天
         */
        private fun isExceedOneDay(): Boolean {
            val lastTime = PrefUtils.getLong(PREF_KEY_LAST_OPEN_DOWNLOAD_LIST_TIME, 0)
            // Needs strictly more than 86,400,000 ms since the last recorded open; with nothing
            // recorded lastTime is 0, so this is true.
            return System.currentTimeMillis() - lastTime > 24 * 60 * 60 * 1000
        }

        /**
         * 下载页继续下载是否展示 paused dot
         */
        @JvmStatic
        fun isShowDownloadPauseDot(): Boolean {
            // The red dot flag is checked first, so the timestamp is read only when that flag is
            // on.
            return isShowContinueDownloadRedDot() && isExceedOneDay()
        }

        /**
         * 游戏预下载实验 true： 实验组 false：对照组
         */
        @JvmStatic
        fun enablePreDownloadCloudGame(): Boolean {
            // A null enablePreDownload gives false through == true; the preference is read only
            // when experimentList is null.
            return experimentList?.run { cloudGameParams?.enablePreDownload == true }
                ?: PrefUtils.getBoolean(PREF_KEY_ENABLE_PRE_DOWNLOAD_CLOUD_GAME, false)
        }

        /**
         * 记录下载页面打开时间
         */
        @JvmStatic
        fun recordLastOpenDownloadPageTime() {
            PrefUtils.setLong(PREF_KEY_LAST_OPEN_DOWNLOAD_LIST_TIME, System.currentTimeMillis())
        }

        /**
         * 视频兴趣标签开关
         */
        @JvmStatic
        val isEnableVideoHobbyChoose: Boolean
            get() = experimentList?.run {
                // Same pattern as getMinePageHobbyEntrance: the preference applies only when
                // experimentList is null.
                explorerInterestPreference == VALUE_TRUE
            } ?: PrefUtils.getBoolean(PREF_KEY_VIDEO_HOBBY_CHOOSE_SWITCH, false)

        @JvmStatic
        fun getDelayStopLimitSpeedTime(): Long {
            // Read only from preferences, defaulting to 0.
            return PrefUtils.getLong(PREF_VALUE_DELAY_STOP_LIMIT_SPEED_TIME, 0L)
        }

        /**
         * 获取 MSA DP 过期时间（毫秒）
         */
        @JvmStatic
        fun getMsaDpExpiredTime(): Long {
            // The stored value is in hours. For example, the default 72 times 3,600,000 gives
            // 259,200,000 ms, and the Long literal keeps the product from overflowing Int.
            val delay =
                PrefUtils.getInt(PREF_KEY_MSA_DP_EXPIRED_TIME, PREF_VALUE_MSA_DP_EXPIRED_TIME.toInt())
            return delay * 3600000L
        }

        @JvmStatic
        fun isBlankPageUseCache(): Boolean {
            // When the configuration is loaded the field decides, and a null field gives false;
            // otherwise the preference defaults to false.
            return experimentList?.run { blankPageUseCache == VALUE_TRUE }
                ?: PrefUtils.getBoolean(PREF_KEY_BLANK_PAGE_USE_CACHE, false)
        }

        @JvmStatic
        fun glideUseMarketOkHttp(): Boolean {
            // Read only from preferences, defaulting to false.
            return PrefUtils.getBoolean(PREF_VALUE_GLIDE_USE_MARKET_OKHTTP, false)
        }

    }
}
