/*
 * Coordinates subscribing to and unsubscribing from apps. It sends each request through a
 * DefaultRepository, updates local records and the subscription count, tells weakly held status
 * tasks about the new state, and reports analytics events. After a subscription succeeds,
 * handleSubScribeSuccess either asks for calendar permissions or shows a success dialog or toast,
 * depending on a stored preference. handleCalendarPermissionResult later reports the permission
 * choice and gives the same feedback. One shared instance holds the dialog tracking params and a
 * clickable-link flag, which setDialogParamsAndClickState sets and resetDialogParamsAndClickState
 * clears. The class also offers confirmation dialogs, auto-subscribe checks and an upload of
 * installed subscribed games.
 */
package com.xiaomi.appuniverse.common.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_ui.detail.view.screenshot.DetailGameNodeToastConfig
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.main.mine.view.checkLoginAction
import com.xiaomi.appuniverse.common.analytics.check.CheckAnalyticsUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.componentbeans.GameNodeSubscribeType
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeButton
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DmGrantResult
import com.xiaomi.appuniverse.business_ui.main.mine.vm.MineViewState
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.AutoDownloadList
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SubscribeGameRecord
import com.xiaomi.appuniverse.model.SubscribeInstalledGame
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Algorithms
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PermissionUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.xmsf.account.LoginManager
import miuix.appcompat.app.AlertDialog
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

class SubscribeAppManager {

    /**
     * Link span placed over the "my subscriptions" phrase in the success dialog. A click first
     * passes a login check, then opens the subscribed-games page, records the click together with
     * the checkbox state, and dismisses the dialog that owns the span.
     */
    class ClickableText(
        val activity: Activity,
        val checkBox: CheckBox,
        val dialog: AlertDialog,
        val toastConfig: DetailGameNodeToastConfig? = null
    ) : ClickableSpan() {
        /**
         * Built on the first click and reused on later clicks of the same span, so the page JSON
         * is created at most once per dialog.
         */
        private var reservationJumpJson: JSONObject? = null

        override fun onClick(widget: View) {
            // Everything below runs inside the login-check callback, so nothing opens, is tracked
            // or is dismissed unless that callback runs.
            LoginManager.getManager().checkLoginAction(activity) {
                if (reservationJumpJson == null) {
                    reservationJumpJson = JSONObject().apply {
                        put(
                            "title",
                            activity.resources.getString(R.string.mine_subscribed_title)
                        )
                        put("url", "file://mine-subscribed.html?ad=0&sid=&refs=mine_subscribed&newUser=&activedTimeInterval=8361930432&bottomTab=true&feReload=false&loadingViewTimeout=10000000")
                    }
                }
                MarketApi.loadPage(reservationJumpJson, activity)
                // Sends the "don't remind" checkbox state with the click, because the dialog is
                // dismissed here and its positive-button handler never sees this path.
                manager.trackButtonClickEvent(
                    activity,
                    this.checkBox.isChecked,
                    SUBSCRIBE_SUCCESS_DIALOG_MYSUBSCRIBE_BTN,
                    toastConfig?.localParams
                )
                dialog.dismiss()
            }
        }

        /**
         * Drops the default link underline and paints the span text in the same fixed color as the
         * link color, so it reads as colored text.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
            ds.linkColor = AppGlobals.getResources().getColor(R.color.color_0D84FF)
            ds.color = ds.linkColor
        }

    }

    /**
     * Registered status listeners, held weakly so that registering here does not keep a task
     * reachable. The copy-on-write set lets callers add or remove tasks while a status update is
     * iterating over it.
     */
    val taskArraySet = CopyOnWriteArraySet<WeakReference<SubscribeStatusUpdateTask>>()
    /**
     * Tracking values ("ref" and "from_ref") for the next success dialog. They stay set until
     * resetDialogParamsAndClickState clears them. While the map is empty, createOneTrackParams
     * falls back to the current from-ref.
     */
    private val params = HashMap<String, Any>()
    /**
     * Controls whether the success dialog turns the "my subscriptions" phrase into a link. A false
     * value applies to one dialog only: showSubscribeSuccessDialog sets it back to true after
     * showing plain text.
     */
    private var isNeedClick: Boolean = true

    companion object {

        const val TAG = "SubscribeAppManager"
        const val REMIND_KEY = "remind_key"
        const val UNSUBSCRIBE_CONFIRM_DIALOG = "unsubscribe_confirm_dialog"
        const val UNSUBSCRIBE_CANCEL = "unsubscribe_cancel"
        const val UNSUBSCRIBE_CONFIRM = "unsubscribe_confirm"
        const val IS_NO_PROMPT = "is_no_prompt"
        const val SUBSCRIBE_SUCCESS_DIALOG = "subscribe_success_dialog"
        const val SUBSCRIBE_SUCCESS_DIALOG_KNOW_BTN = "subscribe_success_dialog_know_btn"
        const val SUBSCRIBE_SUCCESS_DIALOG_MYSUBSCRIBE_BTN =
            "subscribe_success_dialog_mysubscribe_btn"
        const val CALENDAR_PERMISSION = "calendar_permission"
        const val CALENDAR_PERMISSION_ALLOW = "calendar_permission_allow"
        const val CALENDAR_PERMISSION_CANCEL = "calendar_permission_cancel"
        const val UPDATE_SUBSCRIBE_BUTTON = "update_subscribe_button"
        const val UPDATE_SUBSCRIBE_BUTTON_CANCEL = "update_subscribe_button_cancel"

        @JvmStatic
        val manager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SubscribeAppManager() }

        @JvmName("managerOf")
        fun getManager(): SubscribeAppManager = manager

        /**
         * An app counts as a subscription app when either the auto-download flag or the
         * push-download flag is set on its RefInfo.
         */
        fun iSubscribeApp(refInfo: RefInfo) = refInfo.isAutoDownloadApps || refInfo.isPushDownloadApps
    }

    fun isShowSubscribeDownload(refInfo: RefInfo) = iSubscribeApp(refInfo) && ExperimentManager.isShowSubscribeExperimentDownload()
    fun isShowSubscribeShowDesktop(refInfo: RefInfo) = iSubscribeApp(refInfo) && ExperimentManager.isShowSubscribeExperimentShowDesktop()
    /**
     * True when download is not shown for this app under the experiment and the client config also
     * turns the subscribe notification off. For example, a subscription app outside the download
     * experiment with notifications off gives true.
     */
    fun isSubScribeHideDownload(refInfo: RefInfo) = !isShowSubscribeDownload(refInfo) && !ClientConfig.get().showSubscribeNotification
    /**
     * Wi-Fi only applies when neither the download experiment nor the show-desktop experiment is
     * enabled, whatever the app.
     */
    fun isSubScribeDownloadWifiOnly() = !ExperimentManager.isShowSubscribeExperimentDownload() && !ExperimentManager.isShowSubscribeExperimentShowDesktop()

    fun resetDialogParamsAndClickState() {
        params.clear()
        isNeedClick = true
    }

    /**
     * Missing keys read as empty strings, and a missing "needClick" keeps the link clickable.
     */
    fun setDialogParamsAndClickState(jsonObject: JSONObject) {
        params["ref"] = jsonObject.optString("ref")
        params["from_ref"] = jsonObject.optString("from_ref")
        isNeedClick = jsonObject.optBoolean("needClick", true)
    }

    /**
     * Saves the installed game as a pending row first, then uploads every pending package name as
     * a comma-separated list. The rows are deleted only after an OK response, so a failed upload
     * leaves them in place to be sent again with the next call. A null info does nothing.
     */
    fun upload(info: DownloadInstallInfo?, type: Int?, error: Int? = 0) {
        if (info == null) {
            return
        }
        Db.MAIN.saveSync(SubscribeInstalledGame(info.packageName, info.appId, info.displayName))
        val installedPackages = SubscribeInstalledGame.getInstalledPackages()
        // Uses a POST request through a login connection.
        val connection = ConnectionBuilder.newBuilder(Constants.SUBSCRIBE_INSTALLED_GAME_UPLOAD_URL)
            .setUseGet(false).newLoginConnection()
        with(connection.parameter) {
            add("packageNames", android.text.TextUtils.join(",", installedPackages))
            add("type", type)
            add("installError", error)
            add("cancelType", info.cancelType)
            add("ref", info.refInfo.getDownloadRef())
        }
        if (connection.requestString() == Connection.NetworkError.OK) {
            Db.MAIN.deleteAll(SubscribeInstalledGame::class.java)
            Log.i(TAG, "upload success $installedPackages")
        }
    }

    /**
     * Builds the base analytics map from the activity's page params. With no dialog params set, it
     * only adds the current from_ref. Otherwise the stored ref goes to oneTrackSubRef, and also to
     * oneTrackRef unless the activity is MarketTabActivity. The stored from_ref then replaces the
     * page value.
     */
    private fun createOneTrackParams(activity: Activity): HashMap<String, Any?> {
        val pageParams: HashMap<String, Any?> = OneTrackAnalyticUtils.getPageParams(activity)
        if (params.isEmpty()) {
            pageParams["from_ref"] = FromDataManager.getCurFromRef()
        } else {
            if (activity is MarketTabActivity) {
                pageParams["oneTrackSubRef"] = params["ref"]
            } else {
                pageParams["oneTrackRef"] = params["ref"]
                pageParams["oneTrackSubRef"] = params["ref"]
            }
            pageParams["from_ref"] = params["from_ref"]
        }
        return pageParams
    }

    /**
     * Shows the success dialog until the user has ticked "don't remind". After that, only a long
     * toast is shown.
     */
    private fun handleRemindShow(
        activity: Activity,
        isFollowType: Boolean,
        toastConfig: DetailGameNodeToastConfig? = null
    ) {
        if (!PrefUtils.getBoolean(REMIND_KEY, false)) {
            manager.showSubscribeSuccessDialog(activity, isFollowType, toastConfig)
        } else {
            MarketApp.showToast(subscribeSuccessTips3(isFollowType), Toast.LENGTH_LONG)
        }
    }

    /**
     * Inflates the tip layout, builds the dialog, chooses the tip text and optionally makes part
     * of it a link. The checkbox state is saved to REMIND_KEY on both the positive button and a
     * cancel, so either way of closing the dialog records the choice.
     */
    private fun showSubscribeSuccessDialog(
        activity: Activity,
        isFollowType: Boolean,
        toastConfig: DetailGameNodeToastConfig? = null
    ) {
        var layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.subscribe_tip_layout, null, false)
        val checkBox = view.findViewById<CheckBox>(R.id.ignore_checkbox)
        val subscribeSuccessTv = view.findViewById<TextView>(R.id.subscribe_success_tips)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(subscribeDialogTitle(isFollowType))
        builder.setPositiveButton(
            R.string.known
        ) { dialog, which ->
            PrefUtils.setBoolean(REMIND_KEY, checkBox.isChecked)
            trackButtonClickEvent(
                activity,
                checkBox.isChecked,
                SUBSCRIBE_SUCCESS_DIALOG_KNOW_BTN,
                toastConfig?.localParams
            )
        }
        // A cancel (back press or tapping outside) saves the preference but sends no click event.
        builder.setOnCancelListener { PrefUtils.setBoolean(REMIND_KEY, checkBox.isChecked) }
        builder.setOnShowListener {
            trackExposeEvent(
                activity,
                "dialog",
                SUBSCRIBE_SUCCESS_DIALOG,
                toastConfig?.localParams
            )
        }
        // The dialog is created before the span so that ClickableText can dismiss this exact
        // instance.
        val dialog = builder.create()
        val builderInfo: String = activity.resources.getString(R.string.mine_subscribe)
        // Chooses the tip text. No toast config gives the generic text. A version-type config
        // gives the game text. Otherwise the installed flag picks the installed or uninstalled
        // activity text, and a null flag counts as uninstalled.
        val subscribeSuccessTipsStringRes = when {
            toastConfig == null -> R.string.subscribe_success_tips2
            GameNodeSubscribeType.isVersion(toastConfig?.type) -> R.string.subscribe_success_tips2_game
            toastConfig.isInstalledApp == true -> R.string.subscribe_success_tips2_activity_installed
            else -> R.string.subscribe_success_tips2_activity_uninstalled
        }
        val subscribeSuccessTips = activity.resources.getString(subscribeSuccessTipsStringRes)
        val remindTips = activity.getString(R.string.remind_tips, builderInfo)
        val totalTips = subscribeSuccessTips + remindTips
        // Finds where the link phrase sits inside totalTips: its offset within remindTips, moved
        // by the length of the prefix. For example, a 10-character success tip and the phrase at
        // index 4 of remindTips give a span starting at 14 and ending at 14 plus the phrase
        // length.
        val subscribeSuccessTipsInfoStartIndex =
            (remindTips.indexOf(builderInfo) + subscribeSuccessTips.length)

        if (isNeedClick) {
            val spanBuilder = SpannableStringBuilder().apply {
                append(totalTips)
                setSpan(
                    ClickableText(activity, checkBox, dialog, toastConfig),
                    subscribeSuccessTipsInfoStartIndex,
                    (subscribeSuccessTipsInfoStartIndex + builderInfo.length),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            subscribeSuccessTv.text = spanBuilder
            // Without LinkMovementMethod the TextView would not send touches to the ClickableSpan.
            subscribeSuccessTv.movementMethod = LinkMovementMethod.getInstance()
            // The link button's exposure is reported when the span is set up, not when the dialog
            // appears.
            trackExposeEvent(
                activity,
                "button",
                SUBSCRIBE_SUCCESS_DIALOG_MYSUBSCRIBE_BTN,
                toastConfig?.localParams
            )
        } else {
            subscribeSuccessTv.text = totalTips
            // Restores the default so that only this one dialog goes without the link.
            isNeedClick = true
        }

        dialog.setView(view)
        // Shows the dialog only while the activity is still active, so a finishing activity does
        // not try to attach a window.
        if (ActivityMonitor.isActive(activity)) {
            dialog.show()
        }
    }

    /**
     * Adds the item type and name to the base params, then copies localParams in last, so a local
     * key with the same name replaces any earlier value.
     */
    private fun trackExposeEvent(activity: Activity, type: String, name: String, localParams: HashMap<String, Any?>?) {
        val map = createOneTrackParams(activity)
        map["item_type"] = type
        map["item_name"] = name
        localParams?.forEach {
            map[it.key] = it.value
        }
        OneTrackAnalyticUtils.trackEvent("expose", map)
    }

    /**
     * Same shape as the exposure event, plus is_no_prompt carrying the checkbox state. Local
     * params are merged last and win on key clashes.
     */
    fun trackButtonClickEvent(activity: Activity, isChecked: Boolean, itemName: String, localParams: Map<String, Any?>?) {
        val map = createOneTrackParams(activity)
        map["is_no_prompt"] = isChecked
        map["item_type"] = "button"
        map["item_name"] = itemName
        localParams?.forEach {
            map[it.key] = it.value
        }
        OneTrackAnalyticUtils.trackEvent("click", map)
    }

    fun addTask(task: SubscribeStatusUpdateTask) {
        // Registration goes through a weak reference into taskArraySet. Callers that no longer
        // want updates should call removeTask.
        Algorithms.addWeakReference(taskArraySet, task)
    }

    fun removeTask(task: SubscribeStatusUpdateTask) {
        Algorithms.removeWeakReference(taskArraySet, task)
    }

    /**
     * Sends the status to every task that is still alive and skips references that have been
     * cleared. An empty package name is logged and nothing is sent.
     */
    fun updateSubscribeStatus(packageName: String, status: Int) {
        if (TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "updateSubscribeStatus error, packageName should not be null")
            return
        }
        for (taskWeakRef in taskArraySet) {
            val task = taskWeakRef.get()
            task?.onSubscribeStatusUpdate(packageName, status)
        }
    }

    /**
     * The message comes from the game-node template when a toast config is given, otherwise from
     * the follow or subscribe template, with the app's display name filled in. The negative button
     * and a cancel both track UNSUBSCRIBE_CANCEL but call different callback methods.
     */
    fun showUnsubscribeConfirmDialog(activity: BaseActivity, appInfo: AppInfo, refInfo: RefInfo, callback: OnUnsubscribeConfirmListener, toastConfig: DetailGameNodeToastConfig? = null) {
        val message = if (toastConfig != null) {
            String.format(unsubscribeDialogMsgGameNode(toastConfig), appInfo.displayName)
        } else {
            String.format(unsubscribeDialogMsg(appInfo.isFollowTextType), appInfo.displayName)
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(unsubscribeDialogTitle(appInfo.isFollowTextType))
        builder.setMessage(message)
        builder.setNegativeButton(
            R.string.dialog_cancel
        ) { dialogInterface: DialogInterface?, i: Int ->
            callback.onNegative()
            trackDialogClick(appInfo, refInfo, UNSUBSCRIBE_CANCEL, toastConfig)
        }
        builder.setPositiveButton(
            R.string.dialog_confirm
        ) { dialogInterface: DialogInterface?, i: Int ->
            callback.onPositive()
            trackDialogClick(appInfo, refInfo, UNSUBSCRIBE_CONFIRM, toastConfig)
        }
        builder.setOnCancelListener { dialogInterface: DialogInterface? ->
            callback.onCancel()
            trackDialogClick(appInfo, refInfo, UNSUBSCRIBE_CANCEL, toastConfig)
        }
        val dialog = builder.create()
        dialog.show()
        // Exposure is reported right after show() is called.
        trackDialogExpose(appInfo, refInfo, toastConfig)
    }

    /**
     * The overload without shouldShowSuccess always asks for success feedback.
     */
    fun handleSubScribeSuccess(
        activity: Activity,
        isFollowTextType: Boolean = false,
        toastConfig: DetailGameNodeToastConfig? = null
    ) {
        handleSubScribeSuccess(activity, isFollowTextType, toastConfig, true)
    }

    /**
     * When both calendar permissions are granted, it shows the success dialog or toast if asked
     * to. Otherwise it reports the permission prompt and requests both permissions, with no
     * feedback shown here.
     */
    fun handleSubScribeSuccess(
        activity: Activity,
        isFollowTextType: Boolean = false,
        toastConfig: DetailGameNodeToastConfig? = null,
        shouldShowSuccess: Boolean = true
    ) {
        if (PermissionUtils.isGranted(Manifest.permission.READ_CALENDAR) &&
            PermissionUtils.isGranted(Manifest.permission.WRITE_CALENDAR)
        ) {
            if (shouldShowSuccess) {
                handleRemindShow(activity, isFollowTextType, toastConfig)
            }
        } else {
            trackCalendarPermissionExpose()
            val dialogTitle = subscribeCalenderPermissionDesc(isFollowTextType)
            // The request code tells the result handler the text type and whether to show the success dialog
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                when {
                    // For example, a non-follow subscription that should show success uses 1001,
                    // and a follow one that should not uses 1007.
                    isFollowTextType && shouldShowSuccess -> 1004
                    isFollowTextType && !shouldShowSuccess -> 1007
                    !isFollowTextType && shouldShowSuccess -> 1001
                    else -> 1006
                }
            )
        }
    }

    /**
     * Reports allow or cancel first. The success feedback below then follows the REMIND_KEY
     * preference whether or not the permission was granted. No toast config is passed on, so the
     * dialog uses the generic tip text.
     */
    fun handleCalendarPermissionResult(    baseActivity: BaseActivity,
                                           isGranted: Boolean,
                                           isFollowType: Boolean,
                                           shouldShowSuccess: Boolean) {
        if (isGranted) {
            trackCalendarPermissionClick(CALENDAR_PERMISSION_ALLOW)
        } else {
            trackCalendarPermissionClick(CALENDAR_PERMISSION_CANCEL)
        }

        if (!shouldShowSuccess) return

        if (!PrefUtils.getBoolean(REMIND_KEY, false)) {
            manager.showSubscribeSuccessDialog(baseActivity, isFollowType)
        } else {
            MarketApp.showToast(subscribeSuccessTips3(isFollowType), Toast.LENGTH_LONG)
        }
    }

    /**
     * Calendar events are built without page params, unlike the dialog events above.
     */
    private fun trackCalendarPermissionExpose() {
        val map = HashMap<String, Any>()
        map["item_type"] = "dialog"
        map["item_name"] = CALENDAR_PERMISSION
        OneTrackAnalyticUtils.trackEvent("expose", map)
    }

    private fun trackCalendarPermissionClick(itemName: String) {
        val map = HashMap<String, Any>()
        map["item_type"] = "button"
        map["item_name"] = itemName
        OneTrackAnalyticUtils.trackEvent("click", map)
    }

    /**
     * A null appInfo skips tracking. Source params go in first, then item_type and item_name
     * overwrite them, and then toast-config local params overwrite everything.
     */
    private fun trackDialogExpose(appInfo: AppInfo?, refInfo: RefInfo, toastConfig: DetailGameNodeToastConfig? = null) {
        appInfo?.let {
            val map = HashMap<String, Any?>().apply {
                refInfo.sourceOneTrackParamsAsMap?.let { putAll(it) }
                this["item_type"] = "dialog"
                this["item_name"] = UNSUBSCRIBE_CONFIRM_DIALOG
                toastConfig?.localParams?.forEach {
                    this[it.key] = it.value
                }
            }
            OneTrackAnalyticUtils.trackEvent("expose", map, refInfo)
        }
    }

    private fun trackDialogClick(
        appInfo: AppInfo?,
        refInfo: RefInfo,
        itemName: String,
        toastConfig: DetailGameNodeToastConfig? = null
    ) {
        appInfo?.let {
            val map = HashMap<String, Any?>().apply {
                refInfo.sourceOneTrackParamsAsMap?.let { putAll(it) }
                this["item_type"] = "button"
                this["item_name"] = itemName
                toastConfig?.localParams?.forEach {
                    this[it.key] = it.value
                }
            }
            OneTrackAnalyticUtils.trackEvent("click", map, refInfo)
        }
    }

    /**
     * Overload for the closed-test dialogs. It takes an explicit item name and merges no
     * toast-config params.
     */
    private fun trackDialogExpose(appInfo: AppInfo?, refInfo: RefInfo, itemName: String) {
        appInfo?.let {
            val map = HashMap<String, Any>().apply {
                refInfo.sourceOneTrackParamsAsMap?.let { putAll(it) }
                this["item_type"] = "dialog"
                this["item_name"] = itemName
            }
            OneTrackAnalyticUtils.trackEvent("expose", map, refInfo)
        }
    }

    /**
     * Checks the item action's type before casting, so other action views are ignored.
     * Auto-subscribe starts only when canAutoSubscribe agrees and the button has a helper.
     */
    fun handleAutoSubscibe(actionContainer: ActionContainer, subscribeState: Int, authCode: Int) {
        if (actionContainer.getItemAction() !is SubscribeButton) return
        if (canAutoSubscribe(subscribeState, authCode)) {
            (actionContainer.getItemAction() as SubscribeButton).helper?.handleAutoSubscribe()
        }
    }

    /**
     * Both conditions must hold: the state must equal CAN_SUBSCRIBE and the grant code must be
     * exactly 3. For example, CAN_SUBSCRIBE with code 2 is logged and returns false.
     */
    fun canAutoSubscribe(subscribeState: Int, grantCode: Int): Boolean {
        if (subscribeState != AppInfo.AppSubscribeState.CAN_SUBSCRIBE.state) {
            Log.d(TAG, "SubscribeState is not proper,state = $subscribeState")
            return false
        } else if (grantCode != 3) {
            Log.d(TAG, "Not Permitted,authCode = $grantCode")
            return false
        } else {
            return true
        }
    }

    /**
     * Returns true only when the auto-subscribe check has data whose autoSubscribe is true. A null
     * result, check or data gives false, and the logging above has no effect on the result.
     */
    fun canAutoSubscribeDm(dmGrantResult: DmGrantResult?): Boolean {
        if (dmGrantResult == null) {
            return false
        }
        dmGrantResult.autoSubscribeCheck?.let {
            Log.i(TAG, "AutoSubscribe CheckCode: ${it.checkCode}")
            it.data?.let { data ->
                Log.i(TAG, "AutoSubscribe CheckResult: ${data.autoSubscribe}")
            }

        }

        var canAutoSubscribe = false
        dmGrantResult.autoSubscribeCheck?.data.let {
            if (it?.autoSubscribe == true) {
                canAutoSubscribe = true
            }
        }
        return canAutoSubscribe
    }


    /**
     * The record lookup runs in a background task. The record's ext is added to the ref's extra
     * params before the request, so the server sees it. With an activity, the request's disposable
     * is added to that activity's composite disposable. Without one, a fresh repository is used
     * and nothing holds the disposable.
     */
    fun unsubscribe(activity: BaseActivity?, appInfo: AppInfo, refInfo: RefInfo, callback: RequestSubscribeCallback? = null) {
        ThreadUtils.runInAsyncTask {
            val subscribeGameRecord = SubscribeGameRecord.get(appInfo.packageName)
            if (subscribeGameRecord != null && !TextUtils.isEmpty(subscribeGameRecord.ext)) {
                refInfo.addExtraParam("", subscribeGameRecord.ext)
            }
            Log.i(TAG, "unsubscribeApp ${subscribeGameRecord?.toString()}")
            if (activity != null) {
                activity.compositeDisposable.add(unsubscribeApp(activity.defaultRepository, appInfo, refInfo, callback))
            } else {
                unsubscribeApp(DefaultRepository(), appInfo, refInfo, callback)
            }
        }
    }

    /**
     * On code 0 it decrements the recorded subscription count, clears the auto-download entry and
     * the stored record in a background task, calls onSuccess, tells tasks the status is 2 and
     * tracks the unsubscription. The callback can run before the background cleanup has finished.
     * A non-zero code is passed to onError, and a stream error becomes -1.
     */
    private fun unsubscribeApp(
        repository: DefaultRepository,
        appInfo: AppInfo,
        refInfo: RefInfo,
        callback: RequestSubscribeCallback?
    ) = repository.unsubscribeApp(
        appInfo.packageName,
        refInfo.getRef(),
        refInfo.getRefs(),
        refInfo.getRefPosition().toString(),
        refInfo.getExtraParams()
    ).subscribe({
        val (code, _) = it
        if (code == 0) {
            MineViewState.recordSubscribe(-1)
            ThreadUtils.runInAsyncTask {
                AutoDownloadList.getInstance().remove(appInfo.packageName)
                SubscribeGameRecord.remove(appInfo.packageName)
                CheckAnalyticsUtil.checkSubscribeParams(
                    refInfo,
                    ""
                )
            }
            callback?.onSuccess()
            for (taskWeakRef in taskArraySet) {
                taskWeakRef.get()?.onSubscribeStatusUpdate(appInfo.packageName, 2)
            }
            OneTrackAnalyticUtils.trackUnsubscribe(appInfo, refInfo)
        } else {
            callback?.onError(code)
        }
    }, {
        callback?.onError(-1)
    })

    /**
     * On code 0 it calls onSuccess, tells tasks the status is 1 and increments the recorded count.
     * It then stores the record in the background, falling back to the ref's tag_id when the app
     * has no ads tag. A non-zero code goes to onError, and a stream error becomes -1.
     */
    private fun subscribeApp(
        repository: DefaultRepository,
        appInfo: AppInfo,
        refInfo: RefInfo,
        autoSubscribe: Boolean,
        callback: RequestSubscribeCallback?
    ) = repository.subscribeApp(
        appInfo.packageName,
        refInfo.getRef(),
        refInfo.getRefs(),
        refInfo.getRefPosition().toString(),
        refInfo.getExtraParams()
    ).subscribe({
        if (it.code == 0) {
            callback?.onSuccess()
            for (taskWeakRef in taskArraySet) {
                taskWeakRef.get()?.onSubscribeStatusUpdate(appInfo.packageName, 1)
            }
            MineViewState.recordSubscribe(1)
            ThreadUtils.runInAsyncTask {
                if (TextUtils.isEmpty(appInfo.adsTagId)) {
                    appInfo.adsTagId = refInfo.getLocalOneTrackParam("tag_id")
                }
                Log.i(TAG, "subscribeApp  ${appInfo.displayName}  ${appInfo.packageName}   ${appInfo.ext}")
                SubscribeGameRecord.add(appInfo)
                CheckAnalyticsUtil.checkSubscribeParams(
                    refInfo,
                    ""
                )
            }

            // Stored as elapsed time since boot, so the value is only comparable with other
            // readings taken before the next reboot.
            PrefUtils.setLong("last_subscribe_game_time", SystemClock.elapsedRealtime())
            OneTrackAnalyticUtils.trackSubscribe(appInfo, refInfo, autoSubscribe)
        } else {
            callback?.onError(it.code)
        }
    }, {
        callback?.onError(-1)
    })

    /**
     * Offers "not now" or "subscribe" and reports each choice with its own item name. No cancel
     * listener is set, so dismissing the dialog any other way calls no callback method.
     */
    fun showCloseTextSubscribeConfirmDialog(
        appInfo: AppInfo,
        refInfo: RefInfo,
        activity: BaseActivity,
        callback: OnUnsubscribeConfirmListener
    ) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.closed_test_download_hint_subscribe_title)
        builder.setMessage(R.string.closed_test_download_hint_subscribe_message)
        builder.setNegativeButton(
            R.string.dialog_btn_not_now
        ) { dialogInterface: DialogInterface?, i: Int ->
            callback.onNegative()
            trackDialogClick(
                appInfo,
                refInfo,
                "request_subscribe_dialog_cancel_btn"
            )
        }
        builder.setPositiveButton(
            R.string.subscribe_btn_text
        ) { dialogInterface: DialogInterface?, i: Int ->
            callback.onPositive()
            trackDialogClick(
                appInfo,
                refInfo,
                "request_subscribe_dialog_subscribe_btn"
            )
        }
        builder.create().show()
        trackDialogExpose(appInfo, refInfo, "request_subscribe_dialog")
    }

    /**
     * Only a positive button is offered. A cancel calls onCancel and sends no click event.
     */
    fun showBetaTestHintDialog(appInfo: AppInfo, refInfo: RefInfo, activity: BaseActivity, callback: OnUnsubscribeConfirmListener) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.closed_test_download_auto_subscribe_title)
        builder.setMessage(R.string.closed_test_download_auto_subscribe_message)
        builder.setPositiveButton(
            R.string.known
        ) { dialogInterface: DialogInterface?, i: Int ->
            callback.onPositive()
            trackDialogClick(
                appInfo,
                refInfo,
                "have_subscribed_dialog_have_know_btn"
            )
        }

        builder.setOnCancelListener { dialogInterface: DialogInterface? ->
            callback.onCancel()
        }
        builder.create().show()
        trackDialogExpose(appInfo, refInfo, "have_subscribed_dialog")
    }

    /**
     * Logs the refs and then sends the request. The activity only decides which repository is used
     * and where the disposable is kept, as in unsubscribe, but no background record lookup happens
     * here.
     */
    fun subscribe(activity: BaseActivity? = null, appInfo: AppInfo, refInfo: RefInfo, autoSubscribe: Boolean = false, callback: RequestSubscribeCallback? = null) {
        Log.i(TAG, "handle subscribe refs: ${refInfo.getRefs()}")
        if (activity != null) {
            activity.compositeDisposable.add(subscribeApp(activity.defaultRepository, appInfo, refInfo, autoSubscribe, callback))
        } else {
            subscribeApp(DefaultRepository(), appInfo, refInfo, autoSubscribe, callback)
        }
    }


}
