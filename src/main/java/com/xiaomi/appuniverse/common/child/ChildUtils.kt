/*
 * Tracks the device's child-account and download-restriction state and reacts when it changes
 * while the app runs. initData reads the state from global system settings, caches it in
 * childBean, compares it with the copy saved in preferences, and records home-screen tip types for
 * any change since the last launch. checkStatusChange later reads the settings again and compares
 * them with the cached snapshot. If they differ, it schedules a dialog whose dismissal kills the
 * process, so the next launch starts again from initData. Every public getter returns a neutral
 * default until initData has run with the feature enabled in ClientConfig.
 */
package com.xiaomi.appuniverse.common.child

import android.app.Activity
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.SettingsCompat
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.BaseActivityLifecycleCallbacks
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.xmsf.account.LoginManager
import miuix.appcompat.app.AlertDialog
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.HashMap
import kotlin.system.exitProcess

object ChildUtils {
    private const val TAG = "ChildUtils"
    /**
     * Only ever the default read from preferences: it marks that no state has been saved yet,
     * which is how a first launch is told apart from a real change.
     */
    private const val CHILD_MODE_NOT_INIT = -1
    private const val CHILD_MODE_YES = 1

    const val CHILD_MODE_NO = 0
    const val DOWNLOAD_RESTRICTION_NO = 0
    private const val DOWNLOAD_RESTRICTION_YES = 1
    const val DOWNLOAD_RESTRICTION_MODE_AGE = 0
    private const val DOWNLOAD_RESTRICTION_MODE_ALL = 1

    /**
     * Holds the lifecycle hook for the change dialog that is showing, so the callback stays
     * referenced while it is registered.
     */
    private var activityStopCallback: ActivityStopCallback? = null
    /**
     * Tip types found at startup that are waiting to be shown as a toast. showChildToast and
     * showChangeDialog clear both, so each tip is used at most once.
     */
    private var homeChildTipType: ChildStatusChangeType? = null
    private var homeLimitTipType: ChildStatusChangeType? = null

    private var isInit = false
    private var defaultChildInfoJson: String? = null
    /**
     * JSON of the snapshot taken in initData. getChildInfoJson prefers it over the all-zero
     * default.
     */
    private var childInfoJson: String? = null
    private var childBean: ChildBean? = null

    /**
     * Set to true once a change dialog has been scheduled, before the delayed show has run.
     */
    var hasChangeDialog = false

    /**
     * Called only when a saved snapshot exists and differs from the current one. A child-mode
     * change and a limit change are computed separately, so both tips can be pending at once.
     */
    private fun checkHomeTipType(childBean: ChildBean, lastChildBean: ChildBean) {
        Log.i(
            TAG, "onInitData()  :  childMode = ${childBean.childMode}" +
                    " ---- downloadRestriction = ${childBean.downloadRestriction}" +
                    " ---- downloadRestrictionMode = ${childBean.downloadRestrictionMode}"
        )
        homeChildTipType = getChildModeChangeType(childBean.childMode, lastChildBean.childMode)
        homeLimitTipType = getDownloadLimitChangeType(childBean, lastChildBean)
        Log.i(
            TAG, "onInitData()  :  homeChildTipType = ${homeChildTipType?.name} " +
                    "---- homeLimitTipType = ${homeLimitTipType?.name}"
        )
    }

    /**
     * Runs on a background task. When the state has changed, it hands the callback a fresh read
     * instead of the stale cache, so forbidden download tasks are pruned against the new limits.
     */
    private fun checkInitData(onCheckEnd: (ChildBean) -> Unit) {
        ThreadUtils.runInAsyncTask {
            val changeType = getChildStatusChangeType()
            if (changeType != null) {
                hasChangeDialog = true
                ThreadUtils.runInAsyncTaskDelayed({
                    showChangeDialog(changeType)
                }, 500L)
            }
            // If childBean were null, getChildStatusChangeType would already have returned null.
            // The elvis then reads fresh settings, so the callback always receives a bean.
            val checkEndBean = if (changeType != null) {
                null
            } else {
                childBean
            } ?: getChildBeanInner()
            onCheckEnd.invoke(checkEndBean)
        }
    }

    /**
     * Used when the app comes back to the foreground. After a 500 ms wait, if no activity is
     * resumed yet, it waits another 500 ms. If there is still none, the dialog is dropped for this
     * check.
     */
    private fun checkStatusChangeOnAgain() {
        ThreadUtils.runInAsyncTask {
            val changeType = getChildStatusChangeType()
            if (changeType != null) {
                hasChangeDialog = true
                ThreadUtils.runInAsyncTaskDelayed({
                    if (ActivityMonitor.getResumedActivity() == null) {
                        ThreadUtils.runInAsyncTaskDelayed({
                            if (ActivityMonitor.getResumedActivity() != null) {
                                showChangeDialog(changeType)
                            }
                        }, 500L)
                    } else {
                        showChangeDialog(changeType)
                    }
                }, 500L)
            }
        }
    }

    /**
     * Builds a flat JSON object with the three state fields, for example (1, 1, 0) gives childMode
     * 1, downloadRestriction 1 and downloadRestrictionMode 0. It returns null if a JSONException
     * is thrown.
     */
    private fun generateChildInfoJson(
        childMode: Int,
        downloadRestriction: Int,
        downloadRestrictionMode: Int
    ): String? {
        return try {
            val jsonObject = JSONObject()
            jsonObject.put("childMode", childMode)
            jsonObject.put("downloadRestriction", downloadRestriction)
            jsonObject.put("downloadRestrictionMode", downloadRestrictionMode)
            jsonObject.toString()
        } catch (e: JSONException) {
            ExceptionUtils.throwExceptionIfDebug(e)
            null
        }
    }

    /**
     * Transitions that start from the age-only limit; staying at age-only gives null.
     */
    private fun getAgeLimitChangeType(currentLimitType: DownloadLimitType): ChildStatusChangeType? {
        return when (currentLimitType) {
            DownloadLimitType.NOT_DOWNLOAD_LIMIT -> ChildStatusChangeType.AGE_TO_NOT_DOWNLOAD_LIMIT
            DownloadLimitType.ONLY_AGE_DOWNLOAD_LIMIT -> null
            DownloadLimitType.ALL_DOWNLOAD_LIMIT -> ChildStatusChangeType.AGE_TO_ALL_DOWNLOAD_LIMIT
        }
    }

    private fun getAllLimitChangeType(currentLimitType: DownloadLimitType): ChildStatusChangeType? {
        return when (currentLimitType) {
            DownloadLimitType.NOT_DOWNLOAD_LIMIT -> ChildStatusChangeType.ALL_TO_NOT_DOWNLOAD_LIMIT
            DownloadLimitType.ONLY_AGE_DOWNLOAD_LIMIT -> ChildStatusChangeType.ALL_TO_AGE_DOWNLOAD_LIMIT
            DownloadLimitType.ALL_DOWNLOAD_LIMIT -> null
        }
    }

    /**
     * Reports child mode as 0 unless network use is allowed and the system account is logged in.
     * Only then is the global setting read, with 0 as its default.
     */
    private fun getChildAccountModeInner(): Int {
        if (UserAgreement.allowConnectNetwork().not()) {
            return 0
        }
        val loginManager = LoginManager.getManager()
        if (loginManager.isSystemLogin().not()) {
            return 0
        }
        return SettingsCompat.Global.getInt("xiaomi_account_is_child", 0)
    }

    /**
     * Reads all three values live from settings. Any exception gives an all-zero bean, which
     * getDownloadLimitType maps to no limit.
     */
    internal fun getChildBeanInner(): ChildBean {
        return try {
            ChildBean().also {
                it.childMode = getChildAccountModeInner()
                it.downloadRestriction = isDownloadRestrictionInner()
                it.downloadRestrictionMode = getDownloadRestrictionModeInner()
            }
        } catch (e: Exception) {
            ExceptionUtils.throwExceptionIfDebug(e)
            ChildBean(0, 0, 0)
        }
    }

    /**
     * Null when the mode is unchanged or when the new mode is neither 0 nor 1.
     */
    private fun getChildModeChangeType(currentChildMode: Int, lastChildMode: Int): ChildStatusChangeType? {
        return if (currentChildMode != lastChildMode) {
            when (currentChildMode) {
                CHILD_MODE_NO -> ChildStatusChangeType.TO_NOT_CHILD
                CHILD_MODE_YES -> ChildStatusChangeType.TO_CHILD
                else -> null
            }
        } else {
            null
        }
    }

    /**
     * Compares the launch-time snapshot with the live settings. A child-mode change wins over a
     * limit change, so moving into child mode and gaining a limit at the same time reports only
     * TO_CHILD.
     */
    internal fun getChildStatusChangeType(): ChildStatusChangeType? {
        val lastChild = childBean ?: return null
        val currentChild = getChildBeanInner()
        if (lastChild.isSame(currentChild)) {
            return null
        }
        return getChildModeChangeType(currentChild.childMode, lastChild.childMode)
            ?: getDownloadLimitChangeType(currentChild, lastChild)
    }

    private fun getDownloadLimitChangeType(currentChildBean: ChildBean, lastChildBean: ChildBean): ChildStatusChangeType? {
        // Limit changes matter only for a child account. A non-child account, or one that just
        // left child mode, yields null here.
        if (currentChildBean.childMode != CHILD_MODE_YES) {
            return null
        }
        val currentDownloadRestriction = currentChildBean.downloadRestriction
        val currentDownloadRestrictionMode = currentChildBean.downloadRestrictionMode
        val lastDownloadRestriction = lastChildBean.downloadRestriction
        val lastDownloadRestrictionMode = lastChildBean.downloadRestrictionMode

        val currentLimitType = getDownloadLimitType(currentDownloadRestriction, currentDownloadRestrictionMode)
        val lastLimitType = getDownloadLimitType(lastDownloadRestriction, lastDownloadRestrictionMode)
        Log.i(TAG, "getDownloadLimitChangeType  :  currentLimitType = ${currentLimitType.name} ---- lastLimitType = ${lastLimitType.name}")
        // For example, last (1, 0) is age-only and current (1, 1) is all-limit, which gives
        // AGE_TO_ALL_DOWNLOAD_LIMIT.
        return getLimitChangeType(lastLimitType, currentLimitType)
    }

    private fun getDownloadRestrictionModeInner(): Int {
        if (UserAgreement.allowConnectNetwork().not()) {
            return 0
        }
        return SettingsCompat.Global.getInt("application_download_restriction_mode", 0)
    }

    /**
     * Rebuilds the snapshot saved by saveChildBean at the previous initData. If nothing was saved,
     * childMode comes back as CHILD_MODE_NOT_INIT.
     */
    private fun getLastChildBean(): ChildBean {
        return ChildBean().also {
            it.childMode = PrefUtils.getInt("pref_is_child_mode", CHILD_MODE_NOT_INIT)
            it.downloadRestriction = PrefUtils.getInt("pref_is_application_download_restriction", 0)
            it.downloadRestrictionMode = PrefUtils.getInt("pref_application_download_restriction_mode", 0)
        }
    }

    /**
     * Dispatches on the previous limit level to one of three tables. Equal levels give null before
     * any table is consulted.
     */
    private fun getLimitChangeType(
        lastLimitType: DownloadLimitType,
        currentLimitType: DownloadLimitType
    ): ChildStatusChangeType? {
        return if (currentLimitType == lastLimitType) {
            null
        } else {
            when (lastLimitType) {
                DownloadLimitType.NOT_DOWNLOAD_LIMIT -> getNotLimitChangeType(currentLimitType)
                DownloadLimitType.ONLY_AGE_DOWNLOAD_LIMIT -> getAgeLimitChangeType(currentLimitType)
                DownloadLimitType.ALL_DOWNLOAD_LIMIT -> getAllLimitChangeType(currentLimitType)
            }
        }
    }

    private fun getNotLimitChangeType(currentLimitType: DownloadLimitType): ChildStatusChangeType? {
        return when (currentLimitType) {
            DownloadLimitType.NOT_DOWNLOAD_LIMIT -> null
            DownloadLimitType.ONLY_AGE_DOWNLOAD_LIMIT -> ChildStatusChangeType.NOT_TO_AGE_DOWNLOAD_LIMIT
            DownloadLimitType.ALL_DOWNLOAD_LIMIT -> ChildStatusChangeType.NOT_TO_ALL_DOWNLOAD_LIMIT
        }
    }

    /**
     * Unlike the other two settings, this switch defaults to 1 (restricted) when the setting is
     * missing. While network use is not allowed, it reports 0.
     */
    private fun isDownloadRestrictionInner(): Int {
        if (UserAgreement.allowConnectNetwork().not()) {
            return 0
        }
        return SettingsCompat.Global.getInt("application_download_restriction_switch", 1)
    }

    /**
     * False until initData has run with child mode enabled in ClientConfig, so every public getter
     * falls back to its default before then.
     */
    private fun isSupport(): Boolean {
        return isInit && ClientConfig.get().enableSupportChildMode
    }

    /**
     * Finishes all tracked activities before exiting, so no activity is left to restore. A
     * RuntimeException from either call is only logged.
     */
    internal fun killProcess() {
        try {
            ActivityUtil.killAllActivities()
            exitProcess(0)
        } catch (e: RuntimeException) {
            Log.e(TAG, "exitProcess with error = $e")
        }
    }

    private fun saveChildBean(childBean: ChildBean) {
        PrefUtils.setInt("pref_is_child_mode", childBean.childMode)
        PrefUtils.setInt("pref_is_application_download_restriction", childBean.downloadRestriction)
        PrefUtils.setInt("pref_application_download_restriction_mode", childBean.downloadRestrictionMode)
    }

    /**
     * Clears the pending home tips first, so a toast cannot repeat what the dialog says. The
     * dialog is built on the main thread and only if a resumed activity is still active.
     */
    internal fun showChangeDialog(changeType: ChildStatusChangeType) {
        homeChildTipType = null
        homeLimitTipType = null
        ThreadUtils.runOnMainThread {
            val resumedActivity = ActivityMonitor.getResumedActivity()
            if (resumedActivity != null) {
                if (!ActivityMonitor.isActive(resumedActivity)) {
                    return@runOnMainThread
                }
                val builder = AlertDialog.Builder(resumedActivity).apply {
                    setTitle(changeType.dialogTitle)
                        .setMessage(changeType.dialogMsg)
                        .setCancelable(true)
                        .setOnCancelListener {
                            // Both cancelling and confirming end the process, so the app always
                            // restarts from a fresh initData after a change.
                            killProcess()
                        }
                        .setPositiveButton(R.string.known) { _, _ ->
                            killProcess()
                        }
                }
                try {
                    val alertDialog = builder.create()
                    // Registered before show() so the dialog is dismissed if its activity stops.
                    activityStopCallback = ActivityStopCallback(
                        resumedActivity,
                        alertDialog
                    )
                    ActivityMonitor.registerCallback(activityStopCallback)
                    alertDialog.show()
                    // The expose event is tracked only for the switch into child mode.
                    if (changeType == ChildStatusChangeType.TO_CHILD) {
                        trackExposeEvent("native_market_home")
                    }
                } catch (e: Exception) {
                    ExceptionUtils.throwExceptionIfDebug(e)
                }
            }
        }
    }

    /**
     * Does nothing until isSupport is true. A return to the foreground only checks for a dialog. A
     * cold start also removes download tasks that the current limit forbids.
     */
    fun checkStatusChange() {
        if (!isSupport()) {
            return
        }
        if (MarketApp.isAppForegroundAgain()) {
            checkStatusChangeOnAgain()
        } else {
            // Pruning is skipped when the bean maps to no limit, including when child mode is 0.
            checkInitData {
                val limitType = getDownloadLimitType(it)
                if (limitType != DownloadLimitType.NOT_DOWNLOAD_LIMIT) {
                    DownloadInstallManager.getManager().removeForbidDownloadTask(limitType)
                }
            }
        }
    }

    /**
     * Returns the snapshot JSON when initData built one. Otherwise it lazily builds an all-zero
     * JSON and caches it in defaultChildInfoJson.
     */
    fun getChildInfoJson(): String? {
        if (!isSupport()) {
            return null
        }
        return childInfoJson ?: if (defaultChildInfoJson.isNullOrEmpty()) {
            defaultChildInfoJson = generateChildInfoJson(0, 0, 0)
            defaultChildInfoJson
        } else {
            defaultChildInfoJson
        }
    }

    fun getChildMode(): Int {
        if (!isSupport()) {
            return 0
        }
        return childBean?.childMode ?: 0
    }

    /**
     * Works on the cached snapshot, not live settings, so it does not change until the next
     * initData.
     */
    fun getDownloadLimitType(): DownloadLimitType {
        if (!isSupport()) {
            return DownloadLimitType.NOT_DOWNLOAD_LIMIT
        }
        return getDownloadLimitType(getDownloadRestriction(), getDownloadRestrictionMode())
    }

    fun getDownloadRestriction(): Int {
        if (!isSupport()) {
            return 0
        }
        return childBean?.downloadRestriction ?: 0
    }

    fun getDownloadRestrictionMode(): Int {
        if (!isSupport()) {
            return 0
        }
        return childBean?.downloadRestrictionMode ?: 0
    }

    /**
     * Runs without the isSupport guard, since it is the step that sets isInit. Saving the current
     * state before comparing it means the next launch compares against this launch.
     */
    fun initData() {
        if (!ClientConfig.get().enableSupportChildMode) {
            return
        }
        Log.i(TAG, "initData() : start")
        childBean = getChildBeanInner()
        isInit = true
        childBean?.let { currentChildBean ->
            val lastChildBean = getLastChildBean()
            childInfoJson = generateChildInfoJson(
                currentChildBean.childMode,
                currentChildBean.downloadRestriction,
                currentChildBean.downloadRestrictionMode
            )
            saveChildBean(currentChildBean)
            // A first launch (nothing saved yet) records state but never produces a tip.
            val isNotInitLastChanged = lastChildBean.childMode != CHILD_MODE_NOT_INIT
            if (isNotInitLastChanged && !currentChildBean.isSame(lastChildBean)) {
                checkHomeTipType(currentChildBean, lastChildBean)
            }
        }
        Log.i(TAG, "initData() : end")
    }

    fun isChildMode(): Boolean {
        if (!isSupport()) {
            return false
        } else {
            return getChildMode() == CHILD_MODE_YES
        }
    }

    /**
     * Shows at most one toast, and only when the caller is the default home package. A child-mode
     * tip takes priority. A limit tip is shown only while the cached state is child mode.
     */
    fun showChildToast(callingPackage: String?) {
        if (!isSupport()) {
            return
        }
        if (homeChildTipType == null && homeLimitTipType == null) {
            return
        }
        if (!TextUtils.equals(callingPackage, Constants.PackageName.DEFAULT_MIUI_HOME_PACKAGE)) {
            return
        }
        Log.i(TAG, "showChildToast()  :  start")
        if (homeChildTipType != null) {
            MarketApp.showToast(AppGlobals.getString(homeChildTipType!!.homeTipText), 0)
        } else {
            if (isChildMode()) {
                homeLimitTipType?.let { type ->
                    MarketApp.showToast(AppGlobals.getString(type.homeTipText), 0)
                }
            }
        }
        // Cleared even when nothing was shown, so a pending limit tip is discarded for a non-child
        // account.
        homeChildTipType = null
        homeLimitTipType = null
    }

    /**
     * Reports a dialog exposure through OneTrackAnalyticUtils, with ref used as both ref and
     * sub_ref.
     */
    fun trackExposeEvent(ref: String) {
        val map = HashMap<String, Any>()
        map["ref"] = ref
        map["sub_ref"] = ref
        map["item_type"] = "dialog"
        map["item_name"] = "child_account_warning_dialog"
        OneTrackAnalyticUtils.trackEvent("expose", map)
    }

    /**
     * A null bean or a child mode of 0 means no limit. Any other mode, including
     * CHILD_MODE_NOT_INIT, falls through to the restriction fields.
     */
    internal fun getDownloadLimitType(childBean: ChildBean?): DownloadLimitType {
        if (childBean != null && childBean.childMode != CHILD_MODE_NO) {
            return getDownloadLimitType(childBean.downloadRestriction, childBean.downloadRestrictionMode)
        }
        return DownloadLimitType.NOT_DOWNLOAD_LIMIT
    }

    /**
     * Only a restriction of 1 limits downloads. The mode then picks age-only (0) or all (1), and
     * any other mode means no limit. For example, (0, 1) gives NOT_DOWNLOAD_LIMIT.
     */
    private fun getDownloadLimitType(downloadRestriction: Int, downloadRestrictionMode: Int): DownloadLimitType {
        return if (downloadRestriction == DOWNLOAD_RESTRICTION_YES) {
            when (downloadRestrictionMode) {
                DOWNLOAD_RESTRICTION_MODE_AGE -> DownloadLimitType.ONLY_AGE_DOWNLOAD_LIMIT
                DOWNLOAD_RESTRICTION_MODE_ALL -> DownloadLimitType.ALL_DOWNLOAD_LIMIT
                else -> DownloadLimitType.NOT_DOWNLOAD_LIMIT
            }
        } else {
            DownloadLimitType.NOT_DOWNLOAD_LIMIT
        }
    }

    /**
     * limitMode holds a short text label for each level.
     */
    enum class DownloadLimitType(val limitMode: String) {
        NOT_DOWNLOAD_LIMIT("no_limit"),
        ONLY_AGE_DOWNLOAD_LIMIT("partial_limit"),
        ALL_DOWNLOAD_LIMIT("all_limit")
    }

    /**
     * Holds the activity and dialog weakly, so this callback keeps neither of them in memory.
     */
    internal class ActivityStopCallback(activity: Activity, dialog: AlertDialog) :
        BaseActivityLifecycleCallbacks() {
        private var activityRef: WeakReference<Activity>? = null
        private var dialogRef: WeakReference<AlertDialog>? = null

        init {
            activityRef = WeakReference(activity)
            dialogRef = WeakReference(dialog)
        }

        /**
         * Dismisses the dialog only if the stopped activity is the one that hosts it and that
         * activity is still active.
         */
        override fun onActivityStopped(activity: Activity) {
            activityRef?.get()?.let { innerActivity ->
                if (ActivityMonitor.isActive(innerActivity) && innerActivity == activity) {
                    dialogRef?.get()?.let { innerDialog ->
                        try {
                            innerDialog.dismiss()
                        } catch (e: Exception) {
                            ExceptionUtils.throwExceptionIfDebug(e)
                        }
                    }
                }
            }
            // Unregisters on the first stop event it receives, whether or not that event was for
            // its own activity.
            ActivityMonitor.unregisterCallback(this)
        }
    }

    /**
     * Each transition carries three string resources: the home toast, the dialog title and the
     * dialog message. All download-limit entries share one dialog title.
     */
    internal enum class ChildStatusChangeType(val homeTipText: Int, val dialogTitle: Int, val dialogMsg: Int) {
        TO_CHILD(
            R.string.child_mode_to_child_home_tips,
            R.string.child_mode_to_child_dialog_title,
            R.string.child_mode_to_child_dialog_message
        ),
        TO_NOT_CHILD(
            R.string.child_mode_to_not_child_home_tips,
            R.string.child_mode_to_not_child_dialog_title,
            R.string.child_mode_to_not_child_dialog_message
        ),
        AGE_TO_NOT_DOWNLOAD_LIMIT(
            R.string.download_limit_to_not_home_tips,
            R.string.download_limit_dialog_title,
            R.string.download_limit_age_to_not_dialog_message
        ),
        ALL_TO_NOT_DOWNLOAD_LIMIT(
            R.string.download_limit_to_not_home_tips,
            R.string.download_limit_dialog_title,
            R.string.download_limit_all_to_not_dialog_message
        ),
        NOT_TO_AGE_DOWNLOAD_LIMIT(
            R.string.download_limit_to_age_home_tips,
            R.string.download_limit_dialog_title,
            R.string.download_limit_not_to_age_dialog_message
        ),
        ALL_TO_AGE_DOWNLOAD_LIMIT(
            R.string.download_limit_to_age_home_tips,
            R.string.download_limit_dialog_title,
            R.string.download_limit_all_to_age_dialog_message
        ),
        NOT_TO_ALL_DOWNLOAD_LIMIT(
            R.string.download_limit_to_all_home_tips,
            R.string.download_limit_dialog_title,
            R.string.download_limit_not_to_all_dialog_message
        ),
        AGE_TO_ALL_DOWNLOAD_LIMIT(
            R.string.download_limit_to_all_home_tips,
            R.string.download_limit_dialog_title,
            R.string.download_limit_age_to_all_dialog_message
        )
    }
}
