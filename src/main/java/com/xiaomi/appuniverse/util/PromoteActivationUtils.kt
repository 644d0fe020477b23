/*
 * Decides how to prompt a user to open an app just installed with referral data, and shows that
 * prompt. The companion parses the referral JSON into a PromoteActivationBean, matches the launch
 * ref for the first, second (recall) or next-day attempt, and schedules the later attempts through
 * PromoteActiveCheckService. The singleton instance either shows a system-alert dialog, when the
 * calling package is in the foreground, or falls back to a floating or push notification. The
 * dialog fields (activationDialog, its item name, timers, exitType) are shared between the main
 * thread, image-load callbacks and a Timer thread, and are reset together in the dismiss listener.
 * Every path ends in activateApp plus OneTrack events.
 */
package com.xiaomi.appuniverse.util

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.Pair
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide as ImageLoader
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.squareup.moshi.Moshi.Builder as MoshiBuilder
import com.squareup.moshi.Types
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.push.market_float_notification.MarketFloatNotification
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.componentbeans.PromoteActivationBean
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils.DownloadTrack
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.data.ActiveAppManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.data.SystemInfoManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.receiver.HomeKeyReceiver
import com.xiaomi.appuniverse.service.AppActiveStatService
import com.xiaomi.appuniverse.service.PromoteActiveCheckService

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import kotlin.LazyThreadSafetyMode

/**
 * A singleton reached only through instance, so the one dialog slot and its timers are shared by
 * all callers.
 */
class PromoteActivationUtils private constructor() {

    /**
     * Reason the dialog closed ("home", "back", "cancel", "unknown" and so on); reported as
     * exit_type by trackActivationEvent and cleared to null on dismiss.
     */
    private var exitType: String? = null
    /**
     * Package that must stay exactly in the foreground while the dialog is up; set by
     * showOpenApkGuide and polled by activationTimer.
     */
    private var currentTopPackage: String? = null
    /**
     * The one activation dialog, or null when none exists; it is also read from the Timer thread
     * through dismissDialog.
     */
    @Volatile private var activationDialog: Dialog? = null
    /**
     * Which dialog kind is current: "cooperation_popup" or "cooperation_media_popup". It doubles
     * as the activation ref and the OneTrack item_name.
     */
    @Volatile private var activationDialogItemName = "cooperation_popup"
    /**
     * Polls the foreground package once a second while the dialog exists; created together with
     * the dialog and cancelled on dismiss.
     */
    @Volatile private var activationTimer: Timer? = null
    /**
     * Optional auto-activation countdown on the OK button; cancelled and cleared on dismiss so it
     * cannot fire after the dialog is gone.
     */
    @Volatile private var countDownTimer: CountDownTimerCopyFromAPI26? = null
    /**
     * The home, recent-task and full-screen-gesture listeners below record why the user left, then
     * close the dialog. They are attached to each HomeKeyReceiver in showDialog and detached on
     * dismiss.
     */
    private val onHomeListener = object : HomeKeyReceiver.OnHomeListener {
        override fun onHomeKeyPressed() {
            exitType = "home"
            dismissDialog()
        }
    }

    private val onRecentTaskListener = object : HomeKeyReceiver.OnRecentTaskListener {
        override fun onRecentTaskPressed() {
            exitType = "recent_task"
            dismissDialog()
        }
    }

    private val onFsGestureListener = object : HomeKeyReceiver.OnFsGestureListener {
        override fun onFsGestureDone() {
            exitType = "fs_gesture"
            dismissDialog()
        }
    }

    companion object {
        const val TAG = "PromoteActivationUtils"
        const val ACTIVE_COUNT_1 = 1
        const val ACTIVE_COUNT_2 = 2
        const val ACTIVE_COUNT_3 = 3
        const val ACTIVE_TYPE_FLOAT = "float"

        /**
         * Created once on first access; the SYNCHRONIZED lazy mode makes concurrent first calls
         * get the same object.
         */
        @JvmStatic
        val instance: PromoteActivationUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PromoteActivationUtils()
        }

        /**
         * Returns (matches, bean). The bean is non-null only when popAfterDownload parses and
         * carries a non-empty launchRef; the Boolean then says whether launchRef fits the field
         * chosen by activeCount.
         */
        fun isAirDropPromoteActivation(
            refInfo: RefInfo?,
            launchRef: String?,
            activeCount: Int
        ): Pair<Boolean, PromoteActivationBean?> {
            // No referral JSON means no promotion. This also covers a null refInfo, since the safe
            // call yields null.
            if (refInfo?.popAfterDownload.isNullOrEmpty()) {
                return Pair(false, null)
            }
            val promoteActivationBean = parsePromoteActivationBean(refInfo?.popAfterDownload)
            // Unparseable JSON gives a null bean, whose null launchRef also lands here.
            if (promoteActivationBean?.launchRef.isNullOrEmpty()) {
                return Pair(false, null)
            }
            // The assertion holds because a null bean was already rejected by the launchRef check
            // above.
            return Pair(isExpectAirDropPromote(launchRef, promoteActivationBean!!, activeCount), promoteActivationBean)
        }

        /**
         * Any parse failure is logged and turned into null, so callers only ever see a bean or
         * null.
         */
        private fun parsePromoteActivationBean(
            popAfterDownload: String?
        ): PromoteActivationBean? {
            if (popAfterDownload == null) {
                return null
            }
            return try {
                // Builds a fresh Moshi instance on each call; no adapter is cached.
                MoshiBuilder().build().adapter(PromoteActivationBean::class.java).fromJson(popAfterDownload)
            } catch (e: Exception) {
                Log.e(TAG, e.message)
                null
            }
        }

        /**
         * Picks the expected launch-ref field for the attempt number and checks whether it
         * contains the actual launch ref. A null launchRef, or any count other than 1 to 3, yields
         * false.
         */
        private fun isExpectAirDropPromote(
            launchRef: String?,
            promoteActivationBean: PromoteActivationBean,
            activeCount: Int
        ): Boolean {
            return launchRef?.let {
                // For example, activeCount 2 checks secondValidityLaunchRef and 3 checks
                // nextDayActiveLaunchRef; any other count gives null, and so false.
                val expectContainRef = when (activeCount) {
                    ACTIVE_COUNT_2 -> {
                        promoteActivationBean.secondValidityLaunchRef
                    }
                    ACTIVE_COUNT_3 -> {
                        promoteActivationBean.nextDayActiveLaunchRef
                    }
                    ACTIVE_COUNT_1 -> {
                        promoteActivationBean.launchRef
                    }
                    else -> {
                        null
                    }
                }
                // This return leaves isExpectAirDropPromote itself, not only the let block; the
                // trailing ?: false is reached only when launchRef is null.
                return expectContainRef?.contains(launchRef) ?: false
            } ?: false
        }

        /**
         * The direct-mail path is enabled by a transmit param equal to "true", compared ignoring
         * case; a missing param counts as false.
         */
        private fun isDirectMailPromoteActivation(info: DownloadInstallInfo): Boolean {
            val promoteActivation = info.refInfo.getTransmitParam("promoteActivation")
            return promoteActivation?.equals("true", true) ?: false
        }

        /**
         * Auto-activation needs this flag and also a positive getAutoCountDown value;
         * showAutoActiveCountDownTimer checks both.
         */
        private fun supportAutoPromoteActivation(refInfo: RefInfo): Boolean {
            val transmitParam = refInfo.getTransmitParam("autoPromoteActivation")
            return transmitParam?.equals("true", true) ?: false
        }

        /**
         * Seconds for the auto-activation countdown. A missing or non-numeric param throws, is
         * logged, and becomes 0, which turns the countdown off.
         */
        private fun getAutoCountDown(refInfo: RefInfo): Int {
            return try {
                refInfo.getTransmitParam("autoActivationCountDown").toInt()
            } catch (e: Exception) {
                Log.e(TAG, "getAutoCountDown ${e.message}")
                0
            }
        }

        /**
         * True only when the referral JSON parses and has a non-empty launchRef; a null refInfo
         * gives false.
         */
        fun isValidPromoteData(refInfo: RefInfo?): Boolean {
            val promoteActivationBean = parsePromoteActivationBean(refInfo?.popAfterDownload)
            return !promoteActivationBean?.launchRef.isNullOrEmpty()
        }

        /**
         * The direct-mail flag wins outright. Otherwise the first-attempt launch ref stored in the
         * local OneTrack params must match the bean's launchRef.
         */
        fun supportPromoteActivation(info: DownloadInstallInfo, appInfo: AppInfo?): Boolean {
            if (isDirectMailPromoteActivation(info)) {
                return true
            }
            val launchRef = info.refInfo.getLocalOneTrackParam("launch_ref")
            return isAirDropPromoteActivation(info.refInfo, launchRef, ACTIVE_COUNT_1).first
        }

        /**
         * Stored on the RefInfo before activateApp, so the following tracking calls carry
         * open_type (manual or auto) and show_type.
         */
        fun addActiveRefInfoParams(refInfo: RefInfo, openType: String, showType: String) {
            refInfo.addLocalOneTrackParams("open_type", openType)
            refInfo.addLocalOneTrackParams("show_type", showType)
        }

        /**
         * Maps the dialog item name to its show_type; any other name gives an empty string.
         */
        fun getActivationDialogShowType(activationDialogItemName: String): String {
            return when (activationDialogItemName) {
                "cooperation_popup" -> "active_push_normal"
                "cooperation_media_popup" -> "active_push_rich_media"
                else -> ""
            }
        }

        /**
         * Returns now plus intervalTime hours, with null meaning 1 hour, pushed out of night
         * hours. For example, 2 gives 7,200,000 ms added.
         */
        private fun getTargetTime(intervalTime: Float?): Long {
            val t = System.currentTimeMillis()
            // The Float is multiplied before the Long conversion, so fractional hours survive: 0.5
            // becomes 1,800,000 ms.
            val targetTime = t + ((intervalTime ?: 1f) * 60 * 60 * 1000).toLong()
            val currentHour = CalendarUtil.getHour(targetTime)
            // 23点及以后或7点及以前，顺延到7点
            var nightDelayHour = 0
            // Target hour 23 adds 24-23+7 = 8 hours, and hour 3 adds 7-3 = 4 hours. Only whole
            // hours are added, so minutes carry over.
            if (currentHour >= 23) {
                nightDelayHour = 24 - currentHour + 7
            } else if (currentHour <= 7) {
                nightDelayHour = 7 - currentHour
            }
            val returnTime = targetTime + nightDelayHour * 60 * 60 * 1000
            Log.i(
                TAG, "startSecondActivePatrolTask time: " +
                    "  ${TextUtils.getTimeString(returnTime)}" +
                    "  intervalTime : $intervalTime" +
                    " currentHour : $currentHour" +
                    "  nightDelayHour : $nightDelayHour"
            )
            return returnTime
        }

        /**
         * 次日激活
         */
        fun startNextDayActivePatrolTask(appInfo: AppInfo?, promoteActivationBean: PromoteActivationBean?) {
            // There is no package to schedule for without appInfo. A missing nextDayActiveType
            // also means no next-day attempt is configured.
            if (appInfo == null) {
                return
            }
            val activeType = promoteActivationBean?.nextDayActiveType
            if (activeType.isNullOrEmpty()) {
                return
            }
            val t = System.currentTimeMillis()
            // This defaults to 10 when the bean or the field is null.
            val nextDayActiveTime = promoteActivationBean?.nextDayActiveTime ?: 10f
            // The time is now plus TimeUtils.remainTimeOfToday(now), plus nextDayActiveTime hours.
            // For example, 10 adds 36,000,000 ms after that point.
            var targetTime = t +
                TimeUtils.remainTimeOfToday(t) + (nextDayActiveTime * 60 * 60 * 1000).toLong()
            // In debug builds the same number is read as minutes instead, so 10 adds 600,000 ms.
            if (MarketUtils.DEBUG) {
                targetTime = t +
                    TimeUtils.remainTimeOfToday(t) + (nextDayActiveTime * 60 * 1000).toLong()
            }
            Log.i(
                TAG, "发送次日激活Job targetTime : " + targetTime + "   " +
                    TextUtils.getTimeString(targetTime) +
                    "  " + appInfo.packageName + "  " + appInfo.displayName
            )
            // ACTIVE_COUNT_3 tells the scheduled check that this is the next-day attempt.
            PromoteActiveCheckService.schedule(targetTime, appInfo.packageName, ACTIVE_COUNT_3)
        }

        /**
         * 二次激活
         */
        fun startSecondActivePatrolTask(info: DownloadInstallInfo, appInfo: AppInfo?) {
            val launchRef = info.refInfo.getLocalOneTrackParam("launch_ref")
            if (appInfo == null) {
                return
            }
            // The second attempt runs only when the launch ref matches secondValidityLaunchRef and
            // a secondActiveType is set.
            val pair = isAirDropPromoteActivation(info.refInfo, launchRef, ACTIVE_COUNT_2)
            if (!pair.first) {
                return
            }
            val promoteActivationBean: PromoteActivationBean? = pair.second
            if (promoteActivationBean?.secondActiveType.isNullOrEmpty()) {
                return
            }
            // A null period falls back to 1 hour inside getTargetTime.
            val intervalTime = promoteActivationBean?.secondValidityPeriodTime
            val targetTime = getTargetTime(intervalTime)
            PromoteActiveCheckService.schedule(targetTime, appInfo.packageName, ACTIVE_COUNT_2)
        }
    }

    /**
     * Opens the app through the deeplink or launch intent and tracks the outcome. Tracking code 0
     * is sent before the attempt, 1 on success and 2 when no activity is found. A null intent
     * stops after the code-0 event.
     */
    fun activateApp(
        refInfo: RefInfo,
        appInfo: AppInfo,
        activationRef: String,
        clickArea: String
    ) {
        // The result's first value says whether the deeplink can be opened; the second is the
        // intent to start, which may be null.
        val deeplinkResult = LocalAppManager.getManager()
            .getDeeplinkLaunchIntent(
                refInfo.extDeeplink,
                appInfo.packageName,
                refInfo.isSupportDelayDeeplink
            )
        val canOpenDeeplink = deeplinkResult.first
        val intent = deeplinkResult.second
        DownloadTrack.onAdClickOpenAnalyticTrack(0, refInfo, appInfo, canOpenDeeplink)
        if (intent != null) {
            var isStartAppSuccess = false
            try {
                // The launch is recorded before startActivity, under a RefInfo built from
                // activationRef, so it is recorded even when the start then fails.
                AppActiveStatService.recordAppLaunch(
                    appInfo.packageName, RefInfo(
                        activationRef, -1
                    )
                )
                AppGlobals.getContext().startActivity(intent)
                Log.d(TAG, "activateApp  startActivity : $intent")
                isStartAppSuccess = true
                // Status 5002 is broadcast to the calling package only after startActivity
                // returned without throwing.
                DirectMailStatus.sendStatusBroadcast(
                    5002, refInfo.callingPackage,
                    appInfo.packageName, DirectMailStatus.canPostBack(refInfo)
                )
                DownloadTrack.onAdClickOpenAnalyticTrack(
                    1,
                    refInfo, appInfo, canOpenDeeplink
                )
            } catch (e: ActivityNotFoundException) {
                // Only ActivityNotFoundException is caught here; other exceptions propagate to the
                // caller.
                Log.e(TAG, e.message)
                DownloadTrack.onAdClickOpenAnalyticTrack(
                    2,
                    refInfo, appInfo, canOpenDeeplink
                )
            }
            // click_area must be on refInfo before the two tracking calls, which copy its OneTrack
            // params.
            refInfo.addLocalOneTrackParams("click_area", clickArea)
            trackActivationEvent(refInfo, "click", activationRef, canOpenDeeplink, isStartAppSuccess, appInfo)
            trackDownloadEvent(refInfo, appInfo, activationRef, canOpenDeeplink, isStartAppSuccess)
        }
    }

    /**
     * This can be called from the Timer thread and from the home and gesture listeners. It does
     * nothing when there is no dialog or it is not showing.
     */
    fun dismissDialog() {
        val dialog = activationDialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * Builds the click broadcast shared by the float and push notifications. isClickButton
     * separates a tap on the body from a tap on the button.
     */
    private fun generateBroadcastIntent(
        refInfo: RefInfo,
        packageName: String,
        appId: String,
        notificationId: Int,
        isClickButton: Boolean = false,
        activationRef: String
    ): Intent {
        val intent = Intent("com.xiaomi.appuniverse.action.CLICK_ACTIVATION_NOTIFICATION")
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(AppGlobals.getPkgName())
        intent.putExtra("packageName", packageName)
        intent.putExtra("appId", appId)
        // The cast makes RefInfo travel as a Parcelable extra.
        intent.putExtra("refInfo", refInfo as Parcelable)
        intent.putExtra("notification_id", notificationId)
        intent.putExtra("notification_button_click", isClickButton)
        intent.putExtra("activationRef", activationRef)
        // ext_deeplink is added only when non-empty, so a receiver sees it absent rather than
        // empty.
        if (!TextUtils.isEmpty(refInfo.extDeeplink)) {
            intent.putExtra("ext_deeplink", refInfo.extDeeplink)
        }
        return intent
    }

    /**
     * Checks whether a second-attempt prompt was already recorded for pkg in the last 7 days. The
     * pref holds a JSON map of package to timestamp in milliseconds.
     */
    private fun hasPushedPkg(pkg: String): Boolean {
        val interval = 7 * DateUtils.DAY_IN_MILLIS
        val t = System.currentTimeMillis() - interval
        val pushedPkg = PrefUtils.getString("recordActiveGuidePkg", null)?.let {
            MoshiBuilder().build().adapter<Map<String, Long>>(Types.newParameterizedType(Map::class.java, String::class.java, java.lang.Long::class.java)).fromJson(it) as? MutableMap<String, Long>
        }
        val pushTime = pushedPkg?.get(pkg)
        // A timestamp exactly 7 days old counts as not pushed, because the comparison is strict.
        return pushTime != null && pushTime > t
    }

    /**
     * 是否显示浮动通知
     */
    private fun isShowFloatNotification(
        pair: Pair<Boolean, PromoteActivationBean?>,
        activeCount: Int
    ): Boolean {
        // Float is allowed only for a matching referral and a screen that is on. The first attempt
        // always floats; attempts 2 and 3 float only when their type is "float".
        if (!pair.first) {
            return false
        }
        if (SystemInfoManager.isScreenOff()) {
            return false
        }
        if (activeCount == ACTIVE_COUNT_1) {
            return true
        }
        if (activeCount == ACTIVE_COUNT_2) {
            if (TextUtils.equals(pair.second?.secondActiveType, ACTIVE_TYPE_FLOAT)) {
                return true
            }
        }

        if (activeCount == ACTIVE_COUNT_3) {
            if (TextUtils.equals(pair.second?.nextDayActiveType, ACTIVE_TYPE_FLOAT)) {
                return true
            }
        }

        return false
    }

    /**
     * Maps the attempt to the float-notification ref; unknown counts fall back to the
     * first-attempt ref.
     */
    private fun getFloatActivationRef(activeCount: Int): String {
        return when (activeCount) {
            ACTIVE_COUNT_1 -> {
                "cooperation_top_toast"
            }
            ACTIVE_COUNT_2 -> {
                "cooperation_top_toast_recall"
            }
            ACTIVE_COUNT_3 -> {
                "cooperation_top_toast_day2"
            }
            else -> {
                "cooperation_top_toast"
            }
        }
    }

    /**
     * Same mapping as getFloatActivationRef, for the push notification refs.
     */
    private fun getPushActivationRef(activeCount: Int): String {
        return when (activeCount) {
            ACTIVE_COUNT_1 -> {
                "cooperation_push"
            }
            ACTIVE_COUNT_2 -> {
                "cooperation_push_recall"
            }
            ACTIVE_COUNT_3 -> {
                "cooperation_push_day2"
            }
            else -> {
                "cooperation_push"
            }
        }
    }

    /**
     * Only second attempts are recorded, which is what hasPushedPkg reads for the 7-day
     * suppression.
     */
    private fun setPushPkg(pkg: String, activeCount: Int) {
        if (activeCount != ACTIVE_COUNT_2) {
            return
        }
        val interval = 7 * DateUtils.DAY_IN_MILLIS
        val t = System.currentTimeMillis() - interval
        // The stored map is reloaded and entries older than 7 days are dropped before the write,
        // so the pref does not grow without bound. No stored data gives an empty map.
        val pushedPkg = PrefUtils.getString("recordActiveGuidePkg", null)?.let {
            MoshiBuilder().build().adapter<Map<String, Long>>(Types.newParameterizedType(Map::class.java, String::class.java, java.lang.Long::class.java)).fromJson(it) as? MutableMap<String, Long>
        }?.filterValues { it > t } as? MutableMap<String, Long> ?: mutableMapOf()
        pushedPkg[pkg] = System.currentTimeMillis()
        // Reads use Moshi and this write uses Gson; both handle the same String-to-Long JSON map.
        PrefUtils.setString("recordActiveGuidePkg", Gson().toJson(pushedPkg))
    }

    /**
     * Shows nothing when AppInfo.get finds no app for appId. A second attempt is also skipped if
     * one was already recorded within 7 days.
     */
    fun showNotification(refInfo: RefInfo, appId: String, activeCount: Int = ACTIVE_COUNT_1) {
        AppInfo.get(appId)?.let { info ->
            if (activeCount == ACTIVE_COUNT_2) {
                // 1.是否已经push过
                if (hasPushedPkg(info.packageName)) {
                    return
                }
            }
            val launchRef = refInfo.getLocalOneTrackParam("launch_ref")
            val pair = isAirDropPromoteActivation(refInfo, launchRef, activeCount)
            // Float is preferred when allowed; in every other case, including a non-matching
            // referral, a push notification is used.
            if (isShowFloatNotification(pair, activeCount)) {
                showFloatNotification(refInfo, info, pair.second, activeCount)
            } else {
                showPushNotification(refInfo, info, activeCount)
            }
        }
    }

    /**
     * This is reached only when the float check passed, and that check already required a bean.
     * The null check simply returns.
     */
    private fun showFloatNotification(
        refInfo: RefInfo,
        appInfo: AppInfo,
        promoteActivationBean: PromoteActivationBean?,
        activeCount: Int
    ) {
        if (promoteActivationBean == null) {
            return
        }
        val activationRef = getFloatActivationRef(activeCount)
        // The next-day attempt uses its own title and subtitle; attempts 1 and 2 share activeTitle
        // and activeSubTitle.
        val title = if (activeCount == ACTIVE_COUNT_3) {
            promoteActivationBean.nextDayActiveTitle
        } else {
            promoteActivationBean.activeTitle
        }
        val content = if (activeCount == ACTIVE_COUNT_3) {
            promoteActivationBean.nextDayActiveSubTitle
        } else {
            promoteActivationBean.activeSubTitle
        }
        // Bean timings are seconds and the builder takes milliseconds. A null value becomes 0, so
        // waitSecond 3 gives 3000.
        MarketFloatNotification.Builder().setTitle(title).setContent(content)
            .setWaitSecond((promoteActivationBean.waitSecond ?: 0) * 1000L)
            .setStaySecond((promoteActivationBean.staySecond ?: 0) * 1000L)
            .setStopSecond((promoteActivationBean.stopSecond ?: 0) * 1000L)
            .setDrawable(LocalAppInfoIconLoader.getInstance().getApplicationDrawable(appInfo.packageName))
            .setIntent(
                generateBroadcastIntent(
                    refInfo, appInfo.packageName,
                    appInfo.appId, appInfo.hashCode(),
                    activationRef = activationRef
                )
            )
            .setNotificationShowListener(object : MarketFloatNotification.OnShowListener {
                // Exposure is tracked when the float actually appears, not when it is built.
                override fun onShow() {
                    trackActivationEvent(refInfo, "expose", activationRef, appInfo = appInfo)
                }
            })
            .setNotificationClickListener(object : MarketFloatNotification.NotificationClickListener {
                // A tap opens the app directly, passing the area the notification reports.
                override fun clickNotification(clickArea: String) {
                    activateApp(refInfo, appInfo, activationRef, clickArea)
                }
            })
            .build().show()
        // This is recorded after show() is requested; setPushPkg ignores every attempt but the
        // second.
        setPushPkg(appInfo.packageName, activeCount)
    }

    /**
     * Builds and shows a push notification off the calling thread, then tracks exposure and
     * records the second attempt.
     */
    private fun showPushNotification(refInfo: RefInfo, appInfo: AppInfo, activeCount: Int) {
        ThreadUtils.runInAsyncTask kt@{
            val activationRef = getPushActivationRef(activeCount)
            // The hashCode of appInfo serves as the notification id and the id in both broadcast
            // intents, so the body and the button refer to the same notification.
            val notificationId = appInfo.hashCode()
            val intent = generateBroadcastIntent(
                refInfo, appInfo.packageName, appInfo.appId,
                notificationId, false, activationRef
            )
            val title = appInfo.displayName ?: ""
            var ntfBuilder = NotificationUtils.newBuilder()
                .setTitle(title)
                .setBody(AppGlobals.getString(R.string.pa_push_content))
                .setBroadcastIntent(intent)
                .setFloat(false)
                .setNotificationId(notificationId)
            // This second intent differs only in notification_button_click = true; it is attached
            // to the custom content's button.
            val buttonIntent = generateBroadcastIntent(
                refInfo, appInfo.packageName,
                appInfo.appId, notificationId, true, activationRef
            )
            ntfBuilder.setContent(
                NotificationUtils.setNotificationContent(
                    AppGlobals.getString(R.string.pa_push_content),
                    AppGlobals.getString(R.string.push_button_text), appInfo, buttonIntent, notificationId
                )
            )
            ntfBuilder.show()
            // Exposure is tracked right after show() is called, with no callback from the
            // notification.
            trackActivationEvent(refInfo, "expose", activationRef, appInfo = appInfo)
            setPushPkg(appInfo.packageName, activeCount)
        }
    }

    /**
     * Sends an APP_INSTALL_OPEN download event. return_result is included only when a deeplink
     * could be opened.
     */
    fun trackDownloadEvent(
        refInfo: RefInfo,
        appInfo: AppInfo,
        activeRef: String,
        canOpenDeeplink: Boolean,
        isStartAppSuccess: Boolean
    ) {
        val params = HashMap<String, Any?>()
        params["action_ref"] = activeRef
        if (canOpenDeeplink) {
            params["return_result"] = isStartAppSuccess
        }
        OneTrackAnalyticUtils.trackDownload(
            appInfo, "APP_INSTALL_OPEN", refInfo, params
        )
    }

    /**
     * Builds one OneTrack event. The base params come from createOneTrackParams, then the source
     * params are applied over them, then the fixed keys below, so later keys win on a clash.
     */
    fun trackActivationEvent(
        refInfo: RefInfo,
        eventName: String,
        oneTrackRef: String,
        canOpenDeeplink: Boolean = false,
        isStartAppSuccess: Boolean = false,
        appInfo: AppInfo
    ) {
        val params = HashMap<String, Any?>()
        OneTrackAnalyticUtils.createOneTrackParams(refInfo)?.let {
            params.putAll(it)
        }
        refInfo.sourceOneTrackParamsAsMap?.let {
            params.putAll(it)
        }

        // Dialog refs take the app's item type, and every push or float ref becomes "push". An
        // unknown ref gives "".
        val type = when (oneTrackRef) {
            "cooperation_popup" -> appInfo.appInfoItemType
            "cooperation_media_popup" -> appInfo.appInfoItemType
            "cooperation_push", "cooperation_push_day2", "cooperation_push_recall" -> "push"
            "cooperation_top_toast", "cooperation_top_toast_day2", "cooperation_top_toast_recall" -> "push"
            else -> ""
        }
        params["item_type"] = type
        params["item_name"] = oneTrackRef
        params["outer_deeplink"] = refInfo.extDeeplink
        // The exit reason is reported only while one is set; it is cleared on dismiss after the
        // "view" event.
        if (!TextUtils.isEmpty(exitType)) {
            params["exit_type"] = exitType!!
        }
        if (canOpenDeeplink) {
            params["return_result"] = isStartAppSuccess
        }

        // Only the two dialog refs get a show_type; other refs send none.
        when (oneTrackRef) {
            "cooperation_popup" ->
                params["show_type"] = "active_push_normal"
            "cooperation_media_popup" ->
                params["show_type"] = "active_push_rich_media"
        }

        OneTrackAnalyticUtils.trackEvent(eventName, params)
    }

    /**
     * Starts a countdown on the OK button when auto-activation is enabled with a positive count.
     * When it finishes, it does what a manual OK press does, but with open_type "auto".
     */
    private fun showAutoActiveCountDownTimer(
        refInfo: RefInfo, appInfo: AppInfo, textView: TextView
    ) {
        val countDown: Int = getAutoCountDown(refInfo)
        if (supportAutoPromoteActivation(refInfo) && countDown > 0) {
            countDownTimer = object : CountDownTimerCopyFromAPI26(countDown * 1000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division then +1 gives the shown number: 2999 ms left becomes 2 + 1
                    // = 3.
                    textView.text = AppGlobals.getContext().getString(R.string.promote_auto_activation_countdown,
                        (Math.round((millisUntilFinished / 1000).toDouble()) + 1).toString())
                    Log.i(TAG, "showAutoActiveCountDownTimer: onTick $millisUntilFinished")
                }

                // The item name is read at finish time, so it reflects whichever dialog kind was
                // shown last.
                override fun onFinish() {
                    addActiveRefInfoParams(
                        refInfo, "auto", getActivationDialogShowType(activationDialogItemName))
                    activateApp(refInfo, appInfo, activationDialogItemName, "button")
                    activationDialog?.dismiss()
                    Log.i(TAG, "showAutoActiveCountDownTimer: onFinish")
                }
            }
            countDownTimer?.start()
        }
    }

    /**
     * Builds the activation dialog. When an image and a title are supplied, it preloads the image
     * and shows the media layout on success or the plain one on failure. Otherwise it shows the
     * plain dialog right away. Listeners and timers are wired on the main thread.
     */
    private fun showDialog(refInfo: RefInfo, appId: String) {
        // Nothing is shown when AppInfo.get finds no app for appId.
        val appInfo = AppInfo.get(appId) ?: return
        val view = LayoutInflater.from(AppGlobals.getContext())
            .inflate(R.layout.dialog_install_completed, null)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        tvContent.text = AppGlobals.getContext().getString(R.string.pa_dialog_content_body, appInfo.displayName)
        val image_app_icon = view.findViewById<ImageView>(R.id.image_app_icon)
        image_app_icon.setImageDrawable(LocalAppInfoIconLoader.getInstance().loadIconByPackageName(appInfo.packageName))
        val promoteActivationImg = refInfo.getTransmitParam("promoteActivationImg")
        val promoteActivationTitle = refInfo.getTransmitParam("promoteActivationTitle")
        var inExperiment = false
        var preloadSuccess = false
        val btn_ok = view.findViewById<TextView>(R.id.btn_ok)
        // Reset on each call, so a previous media dialog does not leave its name behind.
        activationDialogItemName = "cooperation_popup"
        // Both the image and the title params are needed for the media variant.
        if (!TextUtils.isEmpty(promoteActivationImg) && !TextUtils.isEmpty(promoteActivationTitle)) {
            activationDialogItemName = "cooperation_media_popup"
            inExperiment = true
            // High-end devices ask for quality 100, others 80.
            val quality = if (DeviceUtils.isHighendDeviceLevel()) 100 else 80
            // URL layout: thumbnail base + "jpeg/h" + height in px + "q" + quality + "/" + image
            // path.
            var url = refInfo.getTransmitParam("thumbnail") + "jpeg/h" + dp2Px(174.54f) +
                "q" + quality + "/" + promoteActivationImg
            url = MarketGlideUrl.amendUrlBaseParams(
                view.context, url, "IMAGE_LOAD_METHOD_28"
            )
            // The result is cached as source data, and the callback path picks which dialog
            // variant is shown.
            ImageLoader.with(view.context).load(url)
                .diskCacheStrategy(DiskCacheStrategy.DATA).addListener(object : RequestListener<Drawable?> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any,
                        target: Target<Drawable?>, isFirstResource: Boolean
                    ): Boolean {
                        Log.i(TAG, "showDialog: preloadImg onLoadFailed：$e")
                        // A failed load falls back to the plain dialog, which sets the item name
                        // back to "cooperation_popup".
                        showDialogWithoutImg(refInfo, appInfo, btn_ok)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable?>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        Log.i(TAG, "showDialog: preloadImg onResourceReady")
                        // The flag is read later in the main-thread block. If the load finished
                        // first, the dialog is shown there; otherwise showDialogWithImg shows it.
                        preloadSuccess = true
                        showDialogWithImg(refInfo, view, appInfo, resource, promoteActivationTitle, btn_ok)
                        return false
                    }
                }).preload()
        }
        // Cancel sets its exit reason before dismiss, so the dismiss listener reports it.
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { _ ->
            exitType = "cancel"
            activationDialog?.dismiss()
        }
        // A manual press opens the app with the current item name as the ref, then closes the
        // dialog.
        btn_ok.setOnClickListener { _ ->
            addActiveRefInfoParams(refInfo,  "manual", getActivationDialogShowType(activationDialogItemName))
            activateApp(refInfo, appInfo, activationDialogItemName, "button")
            activationDialog?.dismiss()
        }
        // The dialog and its timer are created only when no dialog exists; one that exists already
        // is reused.
        ThreadUtils.runOnMainThread {
            if (activationDialog == null) {
                activationDialog = Dialog(
                    AppGlobals.getContext(), R.style.Theme_Light_Dialog_Activation
                )
                activationTimer = Timer()
            }
            activationDialog?.run {
                // A new receiver is registered each time this block runs and is unregistered in
                // the dismiss listener.
                val receiver = HomeKeyReceiver()
                receiver.addOnHomeListener(onHomeListener)
                receiver.addRecentTaskListener(onRecentTaskListener)
                receiver.addFsGestureListener(onFsGestureListener)
                // The home, recent-task and gesture callbacks are driven by
                // ACTION_CLOSE_SYSTEM_DIALOGS broadcasts.
                val intentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                AppGlobals.getContext().registerReceiver(receiver, intentFilter)

                setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Only the first key event of a back press dismisses, so key repeats do
                        // not dismiss again.
                        if (event.repeatCount == 0) {
                            exitType = "back"
                            dismiss()
                        }
                        // Returning false leaves the back event unconsumed in both branches.
                        return@setOnKeyListener false
                    }
                    return@setOnKeyListener false
                }
                // Tracking must run before exitType is cleared, because trackActivationEvent reads
                // exitType.
                setOnDismissListener { _ ->
                    receiver.removeOnHomeListener(onHomeListener)
                    receiver.removeOnRecentTaskListener(onRecentTaskListener)
                    receiver.removeOnFsGestureListener(onFsGestureListener)
                    AppGlobals.getContext().unregisterReceiver(receiver)
                    trackActivationEvent(
                        refInfo, "view",
                        activationDialogItemName, appInfo = appInfo
                    )
                    DirectMailStatus.sendStatusBroadcast(
                        1003, refInfo.callingPackage,
                        appInfo.packageName, DirectMailStatus.canPostBack(refInfo)
                    )
                    // All shared dialog state is reset here, so the next showDialog creates a
                    // fresh dialog and timer.
                    activationDialog = null
                    exitType = null
                    activationTimer?.cancel()
                    activationTimer = null
                    countDownTimer?.cancel()
                    countDownTimer = null
                }
                // The system-alert window type lets the dialog appear over whatever app is in
                // front.
                window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setContentView(view)
                setTitle(appInfo.displayName)
                setCanceledOnTouchOutside(false)
                // In the media variant the dialog is shown here only if the image is already
                // loaded; otherwise showDialogWithImg shows it later.
                if (inExperiment) {
                    if (preloadSuccess) {
                        window?.setGravity(Gravity.BOTTOM)
                        // The dialog is lifted from the bottom by 22% of the screen height, taken
                        // from getScreenSize index 1. A height of 2400 gives 528.
                        window?.attributes?.y =
                            (ScreenUtils.getScreenSize(view.context)[1] * 0.22).toInt()
                        show()
                        trackActivationEvent(
                            refInfo, "expose",
                            activationDialogItemName, appInfo = appInfo
                        )
                        showAutoActiveCountDownTimer(refInfo, appInfo, btn_ok)
                        Log.i(TAG, "showDialog: image loaded and show dialog")
                    } else {
                        Log.i(TAG, "showDialog: image not loaded yet and delay show dialog")
                    }
                } else {
                    show()
                    Log.i(TAG, "showDialog: isInExperiment = false")
                    trackActivationEvent(
                        refInfo, "expose",
                        activationDialogItemName, appInfo = appInfo
                    )
                    showAutoActiveCountDownTimer(refInfo, appInfo, btn_ok)
                }
                // Starting after 1 s and then every 1 s, the dialog is dismissed with exit reason
                // "unknown" once currentTopPackage is no longer exactly in the foreground.
                activationTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        try {
                            currentTopPackage?.let {
                                if (!ActiveAppManager.isForegroundExactly(it)) {
                                    exitType = "unknown"
                                    dismissDialog()
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }, 1000, 1000)
                // Status 1002 is broadcast whether the dialog was shown now or is waiting for the
                // image.
                DirectMailStatus.sendStatusBroadcast(
                    1002, refInfo.callingPackage,
                    appInfo.packageName, DirectMailStatus.canPostBack(refInfo)
                )
            }
        }
    }

    /**
     * Switches the already-built view to the media layout: image, package title, and the promote
     * text as body. It then shows the dialog if it is not showing yet.
     */
    private fun showDialogWithImg(
        refInfo: RefInfo, view: View, appInfo: AppInfo, resource: Drawable?,
        promoteActivationText: String?,
        btn_ok: TextView
    ) {
        ThreadUtils.runOnMainThread {
            val image_app_media = view.findViewById<ImageView>(R.id.image_app_media)
            image_app_media.visibility = View.VISIBLE
            // A null drawable leaves the image view visible but empty.
            if (resource != null) {
                image_app_media.setImageDrawable(resource)
            }
            val tv_title = view.findViewById<TextView>(R.id.tv_title)
            tv_title.text = AppGlobals.getContext().getString(
                R.string.pa_dialog_content_title_package, appInfo.displayName)
            val tvTitleLayoutParams = tv_title.layoutParams as LinearLayout.LayoutParams
            // The margins are set in dp for the media layout; they change the existing
            // LayoutParams in place.
            tvTitleLayoutParams.topMargin = dp2Px(64.36f)
            val tvContent = view.findViewById<TextView>(R.id.tv_content)
            tvContent.text = promoteActivationText
            val btnOkLayoutParams = btn_ok.layoutParams as LinearLayout.LayoutParams
            btnOkLayoutParams.topMargin = dp2Px(21.82f)

            activationDialog?.run {
                // The isShowing check stops a second show() and a second exposure event when
                // showDialog has already shown the dialog.
                if (!isShowing) {
                    window?.setGravity(Gravity.BOTTOM)
                    window?.attributes?.y =
                        (ScreenUtils.getScreenSize(view.context)[1] * 0.22).toInt()
                    show()
                    Log.i(TAG, "showDialog: showDialogWithImg")
                    // The name is set before tracking, so the exposure and any later click use the
                    // media ref.
                    activationDialogItemName = "cooperation_media_popup"
                    trackActivationEvent(
                        refInfo, "expose",
                        activationDialogItemName, appInfo = appInfo
                    )
                    showAutoActiveCountDownTimer(refInfo, appInfo, btn_ok)
                }
            }
        }
    }

    /**
     * Shows the plain dialog after an image load failure. The content text set in showDialog stays
     * in place.
     */
    private fun showDialogWithoutImg(
        refInfo: RefInfo, appInfo: AppInfo, btn_ok: TextView
    ) {
        ThreadUtils.runOnMainThread {
            // This does nothing when the dialog is not created yet or is already showing.
            activationDialog?.run {
                if (!isShowing) {
                    show()
                    Log.i(TAG, "showDialog: showDialogWithoutImg")
                    activationDialogItemName = "cooperation_popup"
                    trackActivationEvent(
                        refInfo, "expose",
                        activationDialogItemName, appInfo = appInfo
                    )
                    showAutoActiveCountDownTimer(refInfo, appInfo, btn_ok)
                }
            }
        }
    }

    /**
     * Entry point after install. A null refInfo returns false; every other path returns true,
     * whether it led to a dialog or a notification.
     */
    fun showOpenApkGuide(refInfo: RefInfo?, appId: String): Boolean {
        if (refInfo == null) {
            return false
        }
        // The dialog is used only when the calling package is exactly in the foreground and this
        // app's own task is not on top.
        if (ActiveAppManager.isForegroundExactly(refInfo.callingPackage) &&
                !ActiveAppManager.isInSelfTask()) {
            // While a dialog is already up, the new request becomes a first-attempt notification
            // instead of replacing the dialog.
            if (activationDialog != null && activationDialog!!.isShowing) {
                showNotification(refInfo, appId, ACTIVE_COUNT_1)
            } else {
                // This is set before showDialog so the foreground poll watches the calling
                // package.
                currentTopPackage = refInfo.callingPackage
                showDialog(refInfo, appId)
            }
        } else {
            // When the calling app is not in the foreground, only a first-attempt notification is
            // possible.
            showNotification(refInfo, appId, ACTIVE_COUNT_1)
        }
        return true
    }
}
