/*
 * Shows and reports a feedback dialog for video feed items. A long-press listener installed by
 * `initVideoFeedbackDialog` tracks the click and opens the dialog through the single lazily
 * created `FeedbackManager`. Each popup inflates a fresh layout, rebinds the `lateinit` checkbox
 * and text fields, and rebuilds `checkBoxList`, which is why `initFeedbackContentView` must run
 * before `initEvent` and before any confirm handling. The checkboxes act as a single choice. On
 * confirm, a check that some reason was given comes first, then tracking, then an IO coroutine
 * that sends the chosen type with ids taken from the item's `RefInfo`.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.content.Context
import android.view.View
import com.xiaomi.appuniverse.business_core.debug.enableAndOpenDebugMode
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import android.content.res.Resources
import android.text.Editable
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.feedvideo.BaseVideoFeedView
import com.xiaomi.appuniverse.common.component.firstfeed.HomeFirstFeatureView
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import miuix.appcompat.app.AlertDialog

/**
 * Opens the feedback dialog when a video view is long-pressed
 */


fun View.initVideoFeedbackDialog(appInfoNative: BaseNativeBean?) {
    // When debug mode is enabled, no long-press listener is installed at all.
    if (enableAndOpenDebugMode()) return

    val context: Context? = context
    if (context == null || appInfoNative == null) return
    // Returning `true` consumes the long press. The click is tracked even when the context is not
    // a `MarketTabActivity` and no dialog opens.
    setOnLongClickListener {
        FeedbackManager.getManager().trackFeedbackClick(appInfoNative.itemRefInfo)

        (context as? MarketTabActivity)?.let {
            FeedbackManager.getManager().popupFeedbackDialog(it, appInfoNative.itemRefInfo)
        }
        true
    }
}

class FeedbackManager private constructor() {
    var currentBrowsingVideoInfo: CurrentBrowsingVideoInfo? = null
    /**
     * The most recently shown dialog, dismissed before the next one is built.
     */
    private var mAlertDialog: AlertDialog? = null
    /**
     * The order set in `initFeedbackContentView` fixes the report type. Index 0 (like) gives type
     * 1, and index 5 (other comments) gives type 6.
     */
    private var checkBoxList: MutableList<CheckBox> = ArrayList()
    /**
     * These are bound in `initFeedbackContentView`. Reading them before the first popup throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var likeCb: CheckBox
    private lateinit var notInterestedGameCb: CheckBox
    private lateinit var notInterestedContentCb: CheckBox
    private lateinit var uncomfortableImageCb: CheckBox
    private lateinit var canNotPlayVideoCb: CheckBox
    private lateinit var otherCommentsCb: CheckBox
    private lateinit var otherCommentsEditText: EditText
    private lateinit var mEditText: EditText

    /**
     * `toJson` serializes the two fields with Gson, which omits null fields by default.
     */
    class CurrentBrowsingVideoInfo() {
        var recommendPackageName: String? = null
        var contentId: String? = null

        fun toJson(): String {
            return Gson().toJson(this)
        }
    }

    fun popupFeedbackDialog(context: Context, refInfo: RefInfo?) {
        // dialog显示前dismiss掉已显示的dialog
        if (mAlertDialog != null) {
            mAlertDialog!!.dismiss()
        }

        val builder = AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight)
        builder.setTitle(DIALOG_TITLE)
        builder.setCancelable(true)
        builder.setPositiveButton(
            POSITIVE_BUTTON
        ) { _, _ ->
            if (hasContentFeedBack().not()) {
                MarketApp.showToast("请选择或填写反馈理由~", Toast.LENGTH_SHORT)
                return@setPositiveButton
            }
            // Tracking happens before reporting and sends the assembled reason text.
            trackFeedbackButtonClick(refInfo)
            val type = reportFeedbackType()
            // type is index + 1, so it runs 1..6 for a checked box and -1 for none.
            if ((type > 0) && type <= checkBoxList.size) {
                // With a null `refInfo` nothing is sent to the server, but the success toast still
                // shows.
                refInfo?.let { reportFeedback(type, it) }
            }
            Toast.makeText(context, "反馈成功", Toast.LENGTH_SHORT).show()
        }
        builder.setView(initFeedbackContentView(context))
        // Must follow `setView`, because `initFeedbackContentView` is what fills `checkBoxList`.
        initEvent()

        mAlertDialog = builder.create()
        trackFeedbackDialogExpose(refInfo)
        mAlertDialog?.setCanceledOnTouchOutside(true)
        mAlertDialog?.show()
    }

    /**
     * Returns a view only when exactly one item is visible. For example, first = last = 3 gives
     * the view at 3, while first = 3 and last = 4 gives null. The cast throws for a layout manager
     * other than `LinearLayoutManager`.
     */
    fun getCurrentView(mLayoutManager: RecyclerView.LayoutManager): View? {
        val linearLayoutManager = mLayoutManager as LinearLayoutManager
        val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
        if (firstVisibleItemPosition != lastVisibleItemPosition) {
            return null
        }
        return mLayoutManager.findViewByPosition(firstVisibleItemPosition)
    }

    private fun setCheckChangedListener(index: Int) {
        // Checking one box unchecks the others. Their listeners then see `isChecked` false and do
        // nothing. Only index 5 shows the other-comments field, and checking any other box hides
        // it. Unchecking changes nothing.
        checkBoxList[index].setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                for (i in checkBoxList.indices) {
                    if (i != index && checkBoxList[i].isChecked) {
                        checkBoxList[i].isChecked = false;
                    }
                }
                if (index == 5) {
                    otherCommentsEditText.visibility = View.VISIBLE
                } else {
                    otherCommentsEditText.visibility = View.GONE
                }
            }
        }
    }

    private fun initEvent() {
        for (i in checkBoxList.indices) {
            setCheckChangedListener(i)
        }
    }
    /**
     * Inflated with no parent, because the dialog hosts it. `checkBoxList` is cleared so that
     * repeated popups do not pile up stale boxes.
     */
    private fun initFeedbackContentView(context: Context): View {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.home_video_feedback_layout, null)
        likeCb = view.findViewById(R.id.like_cb)
        notInterestedGameCb = view.findViewById(R.id.not_interested_game_cb)
        notInterestedContentCb = view.findViewById(R.id.not_interested_content_cb)
        uncomfortableImageCb = view.findViewById(R.id.uncomfortable_image_cb)
        canNotPlayVideoCb = view.findViewById(R.id.can_not_play_video_cb)
        otherCommentsCb = view.findViewById(R.id.other_comments_cb)
        otherCommentsEditText = view.findViewById(R.id.other_comments_edit_text)
        mEditText = view.findViewById(R.id.else_reason)
        checkBoxList.clear()
        checkBoxList.add(likeCb)
        checkBoxList.add(notInterestedGameCb)
        checkBoxList.add(notInterestedContentCb)
        checkBoxList.add(uncomfortableImageCb)
        checkBoxList.add(canNotPlayVideoCb)
        checkBoxList.add(otherCommentsCb)
        return view
    }

    /**
     * Keys are localized labels, and the other-comments box is left out. `HashMap` iteration order
     * is not fixed, so the joined label order in `appendUserFeedbackContent` can vary.
     */
    private fun feedbackMap():HashMap<String, Boolean> {
        val context = AppGlobals.getContext()
        val res: Resources = context.resources
        val map = HashMap<String, Boolean>()
        map[res.getString(R.string.like)] = dealWithFeedbackCheckBoxState(likeCb)
        map[res.getString(R.string.not_interested_game)] = dealWithFeedbackCheckBoxState(notInterestedGameCb)
        map[res.getString(R.string.not_interested_content)] = dealWithFeedbackCheckBoxState(notInterestedContentCb)
        map[res.getString(R.string.uncomfortable_image)] = dealWithFeedbackCheckBoxState(uncomfortableImageCb)
        map[res.getString(R.string.can_not_play_video)] = dealWithFeedbackCheckBoxState(canNotPlayVideoCb)
        return map
    }

    /**
     * Any of the first five boxes checked is enough. If the other-comments box is checked but its
     * text is empty, the chain falls through to the suggestion field. For example, other checked
     * with "" and suggestion "x" returns true, and both empty returns false.
     */
    private fun hasContentFeedBack(): Boolean {
        if(dealWithFeedbackCheckBoxState(likeCb)) {
            return true
        } else if (dealWithFeedbackCheckBoxState(notInterestedGameCb)) {
            return true
        } else if (dealWithFeedbackCheckBoxState(notInterestedContentCb)) {
            return true
        } else if (dealWithFeedbackCheckBoxState(uncomfortableImageCb)) {
            return true
        } else if (dealWithFeedbackCheckBoxState(canNotPlayVideoCb)) {
            return true
        } else if (dealWithFeedbackCheckBoxState(otherCommentsCb)){
            if (otherCommentsEditText.text.isNullOrEmpty().not()){
                return true
            }
        }
        // 检查反馈编辑框
        if (mEditText.text.isNullOrEmpty().not()) {
            return true
        }

        return false
    }

    /**
     * Checked labels are joined with `|`. Other-comments text is added after its prefix whenever
     * it is non-empty, even if that box is unchecked. The suggestion text comes last with no
     * trailing `|`.
     */
    private fun appendUserFeedbackContent(): String {
        val sb = StringBuilder()
        feedbackMap().forEach { (k,v) ->
            if (v) {
                sb.append(k).append("|")
            }
        }
        val inputText: Editable? = mEditText.text
        val otherComments = otherCommentsEditText.text
        if (otherComments.isNullOrEmpty().not()) {
            sb.append("其他:")
            sb.append(otherComments.toString() + "|")
        }
        if (inputText.isNullOrEmpty().not()) {
            sb.append("建议:")
            sb.append(inputText)
        }
        return sb.toString()
    }
    private fun dealWithFeedbackCheckBoxState(checkBox: CheckBox): Boolean {
        return checkBox.isChecked
    }

    /**
     * Returns the first checked index plus one. The single-choice listeners keep at most one box
     * checked.
     */
    private fun reportFeedbackType(): Int {
        for (i in checkBoxList.indices) {
            if (checkBoxList[i].isChecked) {
                return i + 1
            }
        }
        return -1
    }

    /**
     * `HomeFirstFeatureView` and `BaseVideoFeedView` supply their own `RefInfo`. Any other view,
     * or no single visible view, gives null.
     */
    fun getViewRefInfo(mLayoutManager: RecyclerView.LayoutManager): RefInfo? {
        var refInfo: RefInfo? = null
        val view = getCurrentView(mLayoutManager)
        if (view != null) {
            if (view is HomeFirstFeatureView) {
                refInfo = view.getRefInfo()
            } else if (view is BaseVideoFeedView) {
                refInfo = view.getFeedViewRefInfo()
            }
        }
        return refInfo
    }

    /**
     * Overload for callers that have only the list's layout manager. It resolves the `RefInfo`
     * from the single visible item.
     */
    fun popupFeedbackDialog(context: Context , mLayoutManager: RecyclerView.LayoutManager) {
        val refInfo = getViewRefInfo(mLayoutManager)
        popupFeedbackDialog(context, refInfo)
    }

    fun trackFeedbackClick(mLayoutManager: RecyclerView.LayoutManager) {
        val refInfo = getViewRefInfo(mLayoutManager)
        trackFeedbackClick(refInfo)
    }

    /**
     * Nothing is tracked when `refInfo` is null. The same rule holds for the two tracking methods
     * below.
     */
    fun trackFeedbackClick(refInfo: RefInfo?) {
        if (refInfo != null) {
            val extraParams: HashMap<String, Any> = HashMap()
            extraParams["item_type"] = "button"
            extraParams["item_name"] = "feedback_btn"
            OneTrackAnalyticUtils.trackEvent("click", extraParams, refInfo)
        }
    }

    private fun trackFeedbackDialogExpose(refInfo: RefInfo?) {
        if (refInfo != null) {
            val extraParams: HashMap<String, Any> = HashMap()
            extraParams["item_type"] = "dialog"
            extraParams["item_name"] = "feedback_dialog"
            OneTrackAnalyticUtils.trackEvent("expose", extraParams, refInfo)
        }
    }

    private fun trackFeedbackButtonClick(refInfo: RefInfo?) {
        if (refInfo != null) {
            val extraParams: HashMap<String, Any> = HashMap()
            extraParams[FEEDBACK_SUBMIT_OPTION] = appendUserFeedbackContent()
            extraParams["item_type"] = "button"
            extraParams["item_name"] = DIALOG_BTN
            OneTrackAnalyticUtils.trackEvent("click", extraParams, refInfo)
        }
    }

    private fun reportFeedback(type: Int, refInfo: RefInfo) {
        // Runs on the IO dispatcher in a new scope that is not tied to any lifecycle. Absent ids
        // are sent as empty strings. Any exception, including a failed cast of the response, is
        // caught and logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val params: MutableMap<String, Any> = HashMap()
                params["type"] = type
                params["videoId"] = refInfo.getLocalOneTrackParam("content_id") ?: ""
                params["packageName"] = refInfo.getExtraParam("packageName") ?: ""
                params["subCategory"] = refInfo.getLocalOneTrackParam("video_subcategory") ?: ""

                val json: JSONObject = CoroutineRepository.getVideoFeedbackResponse(params) as JSONObject

                val code = json.opt("code")
                val msg = json.opt("msg")
                Log.i(TAG, "code: $code, msg: $msg")
            } catch (e: Exception) {
                Log.e(TAG, "exception: $e")
            }
        }
    }


    companion object {
        private const val TAG = "FeedbackManager"
        private const val DIALOG_TITLE = "意见反馈"
        private const val DIALOG_BTN = "feedback_dialog_confirm_btn"
        private const val FEEDBACK_SUBMIT_OPTION = "submit_option"
        private const val POSITIVE_BUTTON = "确认"

        internal var appInfoTime: Long = 3000L

        @JvmStatic
        fun getAppInfoTime(): Long = appInfoTime

        @JvmStatic
        fun setAppInfoTime(appInfoTime: Long) {
            this.appInfoTime = appInfoTime
        }

        /**
         * Created on the first `getManager` call. `SYNCHRONIZED` makes the initializer run once
         * even under concurrent first access, and the private constructor leaves this as the only
         * instance.
         */
        private val manager = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED){
            FeedbackManager()
        }

        @JvmStatic
        fun getManager(): FeedbackManager = manager.value
    }
}
