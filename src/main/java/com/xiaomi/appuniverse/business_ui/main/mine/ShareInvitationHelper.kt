/*
 * Runs the invitation-sharing flow of the mine screen. A tap on the share entry is limited to once
 * a minute and to ten dialogs per calendar day. When both checks pass, the invitation code and
 * download link are fetched on a background coroutine and shown in a popup that can copy them to
 * the clipboard. The daily count is stored in preferences under a key built from the current date,
 * and doShareDialog increments it. isEnableShareInvitation, the remaining-times texts and the
 * dimming of the entry all read that same counter. A one-time guide popup can also open the
 * dialog, and each step reports click or expose analytics events.
 */
package com.xiaomi.appuniverse.business_ui.main.mine

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.mine.view.MineServiceView
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackManager
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.widget.CommonPopWindow
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Being an object, its fields are process-wide state shared by every screen that calls it.
 */
object ShareInvitationHelper {
    private const val TAG = "ShareInvitationHelper"
    private const val PREF_IS_SHOW_INVITATION_TIP = "pref_is_show_invitation_tip"
    private const val PREF_CLICK_SHARE_BTN_COUNT = "pref_click_share_btn_count"

    /**
     * Daily cap on share dialogs. The remaining count is this value minus the stored count, e.g.
     * 10 - 3 = 7 after three dialogs today.
     */
    private const val CLICK_SHARE_BTN_COUNT_INTERVAL = 10

    private const val RESULT = "result"

    /**
     * Used only to build the previous day's count key so that key can be removed from preferences.
     */
    private const val ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000  // 24小时毫秒数
    private const val NATIVE_MARKET_LAUNCH_INVITATION_CODE = "native_market_launch_invitation_code"
    private const val MARKET_LAUNCH = "native_market_home"
    private const val EXPLORE_NOW_BTN = "explore_now_btn"
    private const val SHARE_INVITATION_CODE_BTN = "share_invitation_code_btn"
    private const val ONE_CLICK_COPY_BTN = "one_click_copy_btn"
    private const val SHARE_INVITATION_CODE_POPUP = "share_invitation_code_popup"
    private const val MINE = "mine"
    private const val PARAM_APK_DOWNLOAD_URL = "apkDownloadUrl"
    private const val PARAM_TZ_INVITATION_CODE = "id"
    private const val INVITATION_CODE = "invitation_code"
    private const val ERROR_MESSAGE = "error_message"

    /**
     * Outcome of an explore-now click; its value is sent as the result parameter by
     * trackExploreNowBtnClickEvent.
     */
    enum class Result(val value: String) {
        InvitationCodePassed("invitation_code_passed"),
        InvitationCodeUsed("invitation_code_used"),
        InvitationCodeFailed("invitation_code_failed");
    }

    /**
     * Held in memory only, so the explore-now expose event is reported at most once per process,
     * not once per install.
     */
    private var isExploreNowBtnExposeTracked = false

    /**
     * Set when a dialog is built in doShareDialog, not when the entry is tapped. Starting at 0
     * lets the first tap pass the one-minute check.
     */
    private var lastInvitationViewClickTime:Long =  0L

    // 60秒（1分钟）的毫秒数
    private const val CLICK_SHARE_BTN_TIME_INTERVAL = 60 * 1000

    /**
     * Inflates and shows views, so it runs on the main thread; showShareDialog switches to
     * Dispatchers.Main before calling it. Each call uses one unit of today's quota.
     */
    fun doShareDialog(
        context: Context,
        anchor: LinearLayout,
        invitationCode: String,
        apkDownloadUrl: String,
        tvInvitationRemainingTimes: TextView?
    ) {
        val shareView = LayoutInflater.from(context).inflate(R.layout.dialog_share_invitation, null)
        val tvShareCode = shareView.findViewById<TextView>(R.id.share_invitation_code)
        val tvShareTip = shareView.findViewById<TextView>(R.id.share_invitation_tip)
        val tvShareDownUrl = shareView.findViewById<TextView>(R.id.share_invitation_download_url)
        val viewCopy: View = shareView.findViewById<View>(R.id.share_invitation_copy)
        val shareClose: View = shareView.findViewById<View>(R.id.share_invitation_close)
        tvShareCode.text = invitationCode
        tvShareDownUrl.text = apkDownloadUrl
        // Incrementing before the texts below are filled means both remaining-times texts already
        // exclude this dialog, e.g. the fourth dialog of the day shows 6.
        setTodayClickCount(anchor)
        tvInvitationRemainingTimes?.text = getRemainingTimesText(context)
        tvInvitationRemainingTimes?.invalidate() // 强制更新视图内容
        val shareTipFormat = context.resources.getString(R.string.share_invitation_tip_remaining_times)
        val shareTip = String.format(shareTipFormat, getTodayRemainingClickCount())
        tvShareTip.text = shareTip
        // Starts the one-minute window that onShareInvitationClick checks.
        lastInvitationViewClickTime = System.currentTimeMillis()  // 记录点击时间

        tvShareDownUrl.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(apkDownloadUrl)
            )
            context.startActivity(intent)
        }

        // Popup with a fixed size taken from dimension resources. It is built focusable with
        // outside touch turned off, and the copy and close buttons below dismiss it.
        val popupWindow = CommonPopWindow.PopupWindowBuilder(context).setView(shareView)
            .enableBackgroundDark(true) //屏幕背景是否变暗
            .setFocusable(true)
            .setOutsideTouchable(false).setClippingEnable(false)
            .size(context.resources.getDimensionPixelOffset(R.dimen.px_920), context.resources.getDimensionPixelOffset(R.dimen.px_1282))
            .create()
        // Copying also closes the popup and reports the click with the code that was copied.
        viewCopy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                saveShareToClipboard(context, invitationCode, apkDownloadUrl)
                popupWindow.dissmiss()
                trackOneClickCopyBtnClickEvent(invitationCode)
            }
        })
        shareClose.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                popupWindow.dissmiss()
            }
        })
        if (popupWindow != null && popupWindow.popupWindow != null && popupWindow.popupWindow.contentView != null) {
            popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0)
        }
        // These three events fire right after the show request. The entry click is reported here
        // with an empty error message, so no error_message key is added.
        trackShareInvitationCodePopupExposeEvent(invitationCode)
        trackOneClickCopyBtnExposeEvent(invitationCode)
        trackInvitationBtnClickEvent(invitationCode, "")
    }

    /**
     * Builds the per-day key: the count prefix followed by the year, month and day digits in the
     * default time zone, so the counter starts fresh at local midnight.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getCurrentTimeClickCountKey(dateMillis: Long): String {
        val dateFormat = SimpleDateFormat("yyyyMMdd")
        val date = Date(dateMillis)
        val formattedDate = dateFormat.format(date)
        return PREF_CLICK_SHARE_BTN_COUNT + formattedDate
    }

    private fun getTodayRemainingClickCount(): Int {
        // Reads today's count with a default of 0 when no key exists, so the first call on a new
        // day yields 10.
        return CLICK_SHARE_BTN_COUNT_INTERVAL - PrefUtils.getInt(
            getCurrentTimeClickCountKey(
                System.currentTimeMillis()
            ), 0
        )
    }

    fun saveShareToClipboard(
        context: Context, shareCode: String,
        apkDownloadUrl: String
    ) {
        val clipboard = MarketUtils.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val copyContentFormat = context.resources.getString(R.string.share_invitation_clip_board_content)
        // The clipboard text comes from a format resource filled with the code first and the URL
        // second; the clip label is fixed.
        val copyContent = String.format(copyContentFormat, shareCode, apkDownloadUrl )
        val clip: ClipData = ClipData.newPlainText(
            "invitation_text",
            copyContent
        )
        clipboard.setPrimaryClip(clip)
    }

    private fun setTodayClickCount(llShareInvitation: LinearLayout) {
        val currentTimeClickCountKey = getCurrentTimeClickCountKey(System.currentTimeMillis())
        val curDayCount = PrefUtils.getInt(currentTimeClickCountKey, 0) + 1
        PrefUtils.setInt(currentTimeClickCountKey, curDayCount)
        // Dims the entry only when the count equals the cap exactly, e.g. on the tenth dialog of
        // the day. The stored value is incremented before this comparison.
        if (curDayCount == CLICK_SHARE_BTN_COUNT_INTERVAL) {
            setEnableLlShareInvitation(llShareInvitation, false)
        }
    }

    /**
     * 显示分享弹框
     */
    fun showShareDialog(
        baseFragment: BaseFragment?,
        anchor: LinearLayout?,
        tvInvitationRemainingTimes: TextView?
    ) {
        val context = baseFragment?.context
        // Returns without a request when the anchor is null or the fragment has no context, so no
        // quota is used in that case.
        if (anchor != null && context != null) {
            baseFragment?.let {
                // The request uses the blocking execute call, so it is launched on
                // Dispatchers.Default to keep it off the main thread.
                it.launch(Dispatchers.Default) {
                    // 发起网络请求
                    val parameters = Parameter.getBaseParameters()
                    parameters["appUniverseApkChannel"] = OneTrackManager.getInstance().channel
                    val invitationCodeCall =
                        DefaultRepository().commonServiceApi.getInvitationCode(parameters)
                    try {
                        val response = invitationCodeCall.execute()
                        val responseJsonObject: JSONObject?
                        // 检查响应是否成功
                        if (response.isSuccessful) {
                            // 这是返回的整体对象
                            responseJsonObject = response.body()
                        } else {
                            // 处理请求失败的情况
                            MarketApp.showToast("分享失败，请稍候重试", Toast.LENGTH_SHORT)
                            // A non-2xx response ends the flow here, before doShareDialog counts
                            // anything.
                            return@launch
                        }
                        // 获取到data对象
                        val responseData = responseJsonObject?.getJSONObject("data")
                        if (responseData == null) {
                            // 处理请求失败的情况
                            MarketApp.showToast("分享失败，请稍候重试", Toast.LENGTH_SHORT)
                            return@launch
                        }
                        // optString returns an empty string for absent fields, so the dialog still
                        // opens, with a blank code or URL.
                        val invitationCode =
                            responseData.optString(PARAM_TZ_INVITATION_CODE)
                        val apkDownloadUrl =
                            responseData.optString(PARAM_APK_DOWNLOAD_URL)
                        // 使用 withContext 切换回主线程更新 UI
                        withContext(Dispatchers.Main) {
                            doShareDialog(
                                context,
                                anchor,
                                invitationCode,
                                apkDownloadUrl,
                                tvInvitationRemainingTimes
                            )
                        }
                    } catch (e: Exception) {
                        // 处理异常
                        MarketApp.showToast("分享失败，请稍候重试", Toast.LENGTH_SHORT)
                        // Network and JSON failures both end here with the same toast as the
                        // failed-response paths, plus a logged stack trace.
                        Log.e(TAG, "getInvitationCode error:" + e.message, e)
                    }
                }
            }
        }
    }

    /**
     * 冲洗邀请入口点击事件
     */
    private fun trackInvitationBtnClickEvent(invitationCode: String, errorMessage: String) {
        val params: MutableMap<String, Any> = HashMap()
        params["ref"] = MINE
        params["item_type"] = "button"
        params["item_name"] = SHARE_INVITATION_CODE_BTN
        params[INVITATION_CODE] = invitationCode
        // error_message is sent only when non-empty. The limit path in onShareInvitationClick uses
        // this to report a message with an empty code.
        if (errorMessage.isNotEmpty()) {
            params[ERROR_MESSAGE] = errorMessage
        }
        OneTrackAnalyticUtils.trackEvent("click", params)
    }

    /**
     * 冲洗一键复制链接点击事件
     */
    fun trackOneClickCopyBtnClickEvent(invitationCode: String) {
        val params: MutableMap<String, Any> = HashMap()
        params["ref"] = MINE
        params["item_type"] = "button"
        params["item_name"] = ONE_CLICK_COPY_BTN
        params[INVITATION_CODE] = invitationCode
        OneTrackAnalyticUtils.trackEvent("click", params)
    }

    /**
     * 冲洗一键复制连接曝光事件
     */
    private fun trackOneClickCopyBtnExposeEvent(invitationCode: String) {
        val params: MutableMap<String, Any> = HashMap()
        params["ref"] = MINE
        params["item_type"] = "button"
        params["item_name"] = ONE_CLICK_COPY_BTN
        params[INVITATION_CODE] = invitationCode
        OneTrackAnalyticUtils.trackEvent("expose", params)
    }

    /**
     * 冲洗分享邀请码弹框曝光事件
     */
    private fun trackShareInvitationCodePopupExposeEvent(invitationCode: String) {
        val params: MutableMap<String, Any> = HashMap()
        params["ref"] = MINE
        params["item_type"] = "popup"
        params["item_name"] = SHARE_INVITATION_CODE_POPUP
        params[INVITATION_CODE] = invitationCode
        OneTrackAnalyticUtils.trackEvent("expose", params)
    }

    fun getRemainingTimesText(context: Context):String {
        val shareTimeFormat = context.resources.getString(R.string.share_invitation_remaining_times)
        // Same remaining count as the dialog tip, formatted with a different string resource for
        // the entry's label.
        return  String.format(shareTimeFormat, getTodayRemainingClickCount())
    }

    /**
     * 当天入口点击次数是否未达上限
     */
    fun isEnableShareInvitation(): Boolean {
        // True while today's stored count is below 10; a missing key reads as 0.
        return PrefUtils.getInt(
            getCurrentTimeClickCountKey(
                System.currentTimeMillis()
            ), 0
        ) < CLICK_SHARE_BTN_COUNT_INTERVAL
    }

    fun onShareInvitationClick(
        baseFragment: BaseFragment?,
        shareInvitationView: LinearLayout,
        tvInvitationRemainingTimes: TextView?
    ) {
        // First guard is the throttle, measured from the last dialog built. For example, a tap 30
        // 000 ms after that is refused with a toast and nothing else happens.
        if ((System.currentTimeMillis() - lastInvitationViewClickTime < CLICK_SHARE_BTN_TIME_INTERVAL)) {
            MarketApp.showToast("分享操作过于频繁，请于1分钟后重试", Toast.LENGTH_SHORT)
            return
        }
        if (!ShareInvitationHelper.isEnableShareInvitation()) {
            // Second guard is the daily cap. At the cap no dialog is requested; only a click event
            // with an empty code and an error message is reported.
            trackInvitationBtnClickEvent("", "次数达到上限时上报")
            return
        }
        ShareInvitationHelper.showShareDialog(
            baseFragment,
            shareInvitationView,
            tvInvitationRemainingTimes
        )
        // Removes the key for the date 24 hours ago. This runs right after the request is
        // launched, not after it finishes, and clears only that one earlier day.
        PrefUtils.remove(
            getCurrentTimeClickCountKey(
                System.currentTimeMillis() - ONE_DAY_IN_MILLIS
            )
        )
    }

    fun setEnableLlShareInvitation(shareInvitationView: LinearLayout?, isEnabled: Boolean) {
        if (shareInvitationView != null) {
            // Changes only the alpha of direct children: 1.0 when enabled, 0.5 otherwise.
            // Clickability is left alone, so taps are still stopped by the cap check in
            // onShareInvitationClick.
            val alpha = if (isEnabled) 1.0f else 0.5f
            val childCount = shareInvitationView.childCount
            for (i in 0 until childCount) {
                val childView = shareInvitationView.getChildAt(i)
                childView.alpha = alpha
            }
        }
    }

    fun showShareInvitationTip(
        context: Context,
        mineServiceView: MineServiceView,
        anchor: LinearLayout?,
        tvInvitationRemainingTimes: TextView?
    ) {
        // The guide is offered at most once per install, guarded by this stored flag.
        if (PrefUtils.getBoolean(PREF_IS_SHOW_INVITATION_TIP, false)) {
            return
        }
        // Returning here comes before the flag is set below, so a later call can try again.
        if (anchor == null) {
            return
        }
        val shareTipView = LayoutInflater.from(context).inflate(R.layout.share_invitation_tip, null)

        tvInvitationRemainingTimes?.text = getRemainingTimesText(context)


        val popupWindow = CommonPopWindow.PopupWindowBuilder(context).setView(shareTipView)
            .enableBackgroundDark(true) //屏幕背景是否变暗
            .setFocusable(true)
            .setOutsideTouchable(false).setClippingEnable(false)
            .size(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            .create()
        val shareStartBtn = shareTipView.findViewById<TextView>(R.id.mine_share_tip_start_btn)
        shareStartBtn.setOnClickListener (object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The start button goes straight to showShareDialog, so the one-minute and
                // daily-cap checks of onShareInvitationClick are not applied on this path.
                val baseFragment = mineServiceView.fragmentContext?.getUIContext()
                showShareDialog(baseFragment, anchor, tvInvitationRemainingTimes)
                popupWindow.dissmiss()
            }
        })
        // Posting delays showing until the anchor has been laid out, so anchor.height holds its
        // measured value.
        anchor.post(object : Runnable {
            override fun run() {
                if (popupWindow != null && popupWindow.popupWindow != null && popupWindow.popupWindow.contentView != null) {
                    val location = IntArray(2)
                    anchor.getLocationInWindow(location)
                    // The vertical offset is minus the anchor's height plus the px_30 dimension,
                    // which moves the guide up from below the anchor to above it.
                    popupWindow.showAsDropDown(
                        anchor, 0,
                        -(anchor.height + context.resources.getDimensionPixelOffset(R.dimen.px_30))
                    )
                }
            }
        })
        // Set as soon as the show is scheduled, before the posted runnable runs.
        PrefUtils.setBoolean(PREF_IS_SHOW_INVITATION_TIP, true)
    }

    /**
     * Reported under the launch page with the invitation-code sub reference, carrying the entered
     * code and the Result value.
     */
    fun trackExploreNowBtnClickEvent(invitationCode: String, result: Result) {
        val params: MutableMap<String, Any> = HashMap()
        params["ref"] = MARKET_LAUNCH
        params["sub_ref"] = NATIVE_MARKET_LAUNCH_INVITATION_CODE
        params["item_type"] = "button"
        params["item_name"] = EXPLORE_NOW_BTN
        params[INVITATION_CODE] = invitationCode
        params[RESULT] = result.value
        OneTrackAnalyticUtils.trackEvent("click", params)
    }

    fun trackExploreNowBtnExposeEvent() {
        // Once the flag is set, later calls in the same process report nothing.
        if (!isExploreNowBtnExposeTracked) {
            val params: MutableMap<String, Any> = HashMap()
            params["ref"] = MARKET_LAUNCH
            params["sub_ref"] = NATIVE_MARKET_LAUNCH_INVITATION_CODE
            params["item_type"] = "button"
            params["item_name"] = EXPLORE_NOW_BTN
            OneTrackAnalyticUtils.trackEvent("expose", params)
            isExploreNowBtnExposeTracked = true
        }
    }

    /**
     * Unlike the explore-now expose, this event has no once-only guard and carries no invitation
     * code.
     */
    fun trackInvitationBtnExposeEvent() {
        val params: MutableMap<String, Any> = HashMap()
        params["ref"] = MINE
        params["item_type"] = "button"
        params["item_name"] = SHARE_INVITATION_CODE_BTN
        OneTrackAnalyticUtils.trackEvent("expose", params)
    }
}
