/*
 * Lets a user rate an app with a star bar, write a text comment, and submit both through the
 * comment repository. onViewCreated sets things up in order: status bar and dark styling, copying
 * the launch Intent's extras into fields, then the tips layout, the star bar and the editor
 * listeners. Star changes go to refreshText, which swaps the prompt and hint and shows the tips
 * layout only for one or two stars. commitComment checks the input, sends getRequestParams on the
 * IO dispatcher and passes the reply to handleResponse. Every exit path posts a cancel event
 * before finishing the activity.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.connection.TrustZoneSignHelper
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.receiver.HomeKeyReceiver
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.detail.component.CommentTipsLayout
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.KeyboardUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.xmsf.account.LoginManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class CommentEditFragment : NativeBaseFragment(), BaseActivity.OnBackListener, HomeKeyReceiver.OnHomeListener, HomeKeyReceiver.OnRecentTaskListener {
    /**
     * This field and the five after it are filled only by initArgs from the "intent" extras; they
     * stay null if that extra is missing.
     */
    var iNativeContextStr: String? = null
    var itemId: String? = null
    /**
     * Initial star mark from the launch extras, 0 when absent; initStarBar applies it to the bar
     * and the prompt text.
     */
    var score = 0
    var versionCode: String? = null
    var versionName: String? = null
    var displayName: String? = null
    /**
     * Character limit shared by the text watcher: at 300 or more the counter turns to the limit
     * color, and afterTextChanged trims once the text before a change was already longer than 300.
     */
    val maxLength = 300
    /**
     * These six values are matched by refreshText's when branches; zeroStar means no rating yet.
     */
    private var zeroStar = 0
    private val oneStar = 1
    private val twoStars = 2
    private val threeStars = 3
    private val fourStars = 4
    private val fiveStars = 5
    /**
     * Set to true on the main thread before the request starts so that a second tap on submit is
     * refused; cleared by handleResponse only when a non-null response arrives.
     */
    var hasCommit = false

    override fun createRefInfoOfPage(): RefInfo {
        // The fragment needs a "refInfo" parcelable in its arguments; without it the !! throws
        // when the page ref is first built.
        return arguments?.getParcelable<RefInfo>("refInfo")!!
    }

    override fun notifyExposeEvent() {
        // ignored
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_comment
    }

    override fun tryTrackPvEvent() {
        // ignored
    }

    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
        // ignored
    }

    /**
     * Analytics ref built from itemId; a null itemId gives the string "detail/null".
     */
    override fun getOneTrackRef(): String {
        return "detail/$itemId"
    }

    override fun getOneTrackSubRef(): String {
        // Resolves to oneTrackRef, so ref and sub-ref are both "detail/<itemId>".
        return oneTrackRef
    }

    override fun getScreenSize(): JSONObject {
        return JSONObject()
    }

    /**
     * initArgs must run before initCommentTipsLayout and initStarBar, because processUrl reads
     * versionCode and displayName and initStarBar reads score.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adaptStatusBar()
        adaptForceDark()
        initArgs()
        initCommentTipsLayout()
        refreshButton()
        initStarBar()
        initUI()
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(View.OnClickListener {
            KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.commentEdit))
            commitComment()
        })
        requireView().findViewById<ImageView>(R.id.backImg).setOnClickListener(View.OnClickListener {
            KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.commentEdit))
            showExitDialog()
        })

        // The counter starts at zero because the text watcher fires only on change; the host must
        // be a CommentEditActivity, or the cast that follows throws.
        requireView().findViewById<TextView>(R.id.contentLength).text = String.format(context().getString(R.string.detail_comment_content_length), 0)
        (activity as CommentEditActivity).addOnBackPressedListener(this)
    }

    private fun adaptForceDark() {
        var statusIcon: Drawable?
        var iconColor: Int
        // In dark mode the empty-star drawable and the back icon tint switch to the dark variants;
        // otherwise the icon is tinted black.
        if (Client.isEnableDarkMode()) {
            statusIcon = resources.getDrawable(R.drawable.review_ic_star_empty_dark)
            iconColor = ColorUtils.stringToColorInt("D9FFFFFF")
        } else {
            statusIcon = resources.getDrawable(R.drawable.review_ic_star_empty)
            iconColor = ColorUtils.stringToColorInt("#000000")
        }
        requireView().findViewById<StarBar>(R.id.starBar).setStarEmptyDrawable(statusIcon)
        requireView().findViewById<ImageView>(R.id.backImg).setColorFilter(iconColor)
    }

    private fun adaptStatusBar() {
        val statusBarSpace = requireView().findViewById<Space>(R.id.statusBarSpace)
        // Sizes the spacer to the status bar height so the page content starts below the status
        // bar.
        var params: ViewGroup.LayoutParams? = statusBarSpace?.layoutParams
        if (params != null) {
            params.height = MarketUtils.getStatusBarHeight()
        }
        requireView().findViewById<Space>(R.id.statusBarSpace)?.layoutParams = params
    }

    private fun commitComment() {
        val starBar = requireView().findViewById<StarBar>(R.id.starBar)
        // Checks run in order: a rating, then text length, then the duplicate guard. So a
        // zero-star comment is refused even if it was already submitted once.
        if (starBar.totalMark == 0) {
            MarketApp.showToast(context().getString(R.string.detail_comment_score_zero), Toast.LENGTH_LONG)
            return
        }
        val editText = requireView().findViewById<EditText>(R.id.commentEdit)
        // A commentEdit with length of less than 2 cannot be submitted.
        if (editText == null || editText.text.isNullOrBlank() || editText.text.length < 2) {
            MarketApp.showToast(context().getString(R.string.detail_comment_response_11_minus), Toast.LENGTH_LONG)
            return
        }

        if (hasCommit) {
            MarketApp.showToast(context().getString(R.string.detail_comment_has_commit), Toast.LENGTH_LONG)
            return
        }

        (activity as CommentEditActivity).launch(Dispatchers.Main) {
            var response: JSONObject? = null
            this@CommentEditFragment.hasCommit = true
            withContext(Dispatchers.IO) {
                try {
                    // Any exception is logged and leaves response null, which handleResponse
                    // ignores.
                    response = CoroutineRepository.addComment(this@CommentEditFragment.getRequestParams())
                    Log.i(TAG, "send comment: [response: $response]")
                } catch (e: Exception) {
                    Log.e(TAG, "fetch data exception: ", e)
                }
            }
            // The comment text is read again after the network call so that it can go into the
            // success analytics event.
            requireView().findViewById<EditText>(R.id.commentEdit)?.let { commentEdit ->
                handleResponse(response, commentEdit.text.toString())
            }
        }
    }

    /**
     * Maps the server code to a toast and to whether the page closes. A null response returns with
     * no toast and no state change.
     */
    internal fun handleResponse(response: JSONObject?, commentText: String?) {
        if (response == null) {
            return
        }
        this.hasCommit = false
        // optInt gives 0 when "code" is missing, so a reply without a code goes to the success
        // branch. For example, {"code":-9} shows a toast and keeps the page open with hasCommit
        // cleared, so the user can submit again.
        when (response.optInt("code")) {
            -8 -> {
                // Code -8 is the only error that also posts a cancel event and closes the page.
                MarketApp.showToast(context().getString(R.string.detail_comment_response_8_minus), Toast.LENGTH_LONG)
                postCancelEvent()
                activity?.finish()
            }
            -9 -> MarketApp.showToast(context().getString(R.string.detail_comment_response_9_minus), Toast.LENGTH_LONG)
            -10 -> MarketApp.showToast(context().getString(R.string.detail_comment_response_10_minus), Toast.LENGTH_LONG)
            -11 -> MarketApp.showToast(context().getString(R.string.detail_comment_response_11_minus), Toast.LENGTH_LONG)

            else ->  {
                // The analytics event is sent only when the page ref carries source params. They
                // are copied into a new HashMap so that score and comment can be added without
                // changing the source map.
                var commentParams: NonNullMap<String, Any?>? = pageRefInfo.sourceOneTrackParamsAsMap
                if (commentParams != null) {
                    val mutableCommentParams = HashMap<String, Any?>()
                    mutableCommentParams.putAll(commentParams)
                    mutableCommentParams["score"] = requireView().findViewById<StarBar>(R.id.starBar).totalMark
                    mutableCommentParams["comment"] = commentText
                    OneTrackAnalyticUtils.trackEvent("comment", mutableCommentParams)
                }

                // Tells DetailCommentEvent listeners that this item's comment succeeded, before
                // the page finishes.
                EventBusWrapper.post(AppReviewsFragmentHelper.DetailCommentEvent("commentSuccess", 4000L, itemId))

                MarketApp.showToast(context().getString(R.string.detail_comment_response_1), Toast.LENGTH_LONG)
                activity?.finish()
            }
        }
    }

    private fun initArgs() {
        // Extras are read from an Intent stored in the arguments under "intent", not from the
        // arguments bundle itself.
        arguments?.getParcelable<Intent>("intent")?.let { args ->
            iNativeContextStr = args.getStringExtra("iNativeContextStr")
            itemId = args.getStringExtra("itemId")
            score = args.getIntExtra("score", 0)
            versionCode = args.getStringExtra("versionCode")
            versionName = args.getStringExtra("versionName")
            displayName = args.getStringExtra("displayName")
        }
    }

    private fun initCommentTipsLayout() {
        val part1 = context().getString(R.string.detail_comment_layout_part_one)
        val part2 = context().getString(R.string.detail_comment_layout_part_two)
        val text = part1 + part2
        val spannableString = SpannableString(text)
        val styleSpan = StyleSpan(Typeface.BOLD)
        // The bold span and the color span both cover exactly the part2 range. For example, if
        // part1 is 10 chars and part2 is 5, characters 10 to 14 are styled.
        spannableString.setSpan(styleSpan, part1.length, (part1.length + part2.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(context().resources.getColor(R.color.detail_comment_layout_tips_go)),
            part1.length, (part1.length + part2.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The tips layout gets the styled text and the feedback page URL with this app's query
        // parameters appended.
        requireView().findViewById<CommentTipsLayout>(R.id.commentTipsLayout)
            .bindData(this, spannableString, processUrl("https://app.store.example/hd/apm-h5-cdn/cdn-feedbackV1.html"))
        val params = HashMap<String, Any?>()
        params["item_name"] = "app_report_btn"
        params["item_type"] = "button"
        // This exposure event is sent once per view creation, even if the tips layout is then
        // hidden.
        OneTrackAnalyticUtils.trackEvent("expose", params, pageRefInfo)
    }

    private fun initStarBar() {
        // Only onAfterStarChange reacts, so the prompt and hint update once a star change is
        // finished, not during it.
        val listener: StarBar.OnStarChangeListener = object : StarBar.OnStarChangeListener {
            override fun onStarChange(mark: Int) {
                // ignored
            }

            override fun onAfterStarChange(mark: Int) {
                refreshText(mark)
            }
        }
        requireView().findViewById<StarBar>(R.id.starBar).setOnStarChangeListener(listener)
        // Shows the tips layout first; refreshText(score) then sets its final visibility. A launch
        // score of 0 hides it.
        showCommentTips(true)
        requireView().findViewById<StarBar>(R.id.starBar).setScore(score)
        refreshText(score)
    }

    private fun initUI() {
        requireView().findViewById<EditText>(R.id.commentEdit).background =
            context().getDrawable(DarkUtils.adaptDarkRes(R.drawable.shape_detail_comment_edit_bg, R.drawable.shape_detail_comment_edit_bg_dark))
        requireView().findViewById<EditText>(R.id.commentEdit).addTextChangedListener(mTextWatcher)
        // Focuses the editor so the user can type at once.
        requireView().findViewById<EditText>(R.id.commentEdit).requestFocus()
    }

    /**
     * Every system back press goes through the same exit path as the back icon, and the method
     * always returns true.
     */
    override fun onBackPressed(): Boolean {
        showExitDialog()
        return true
    }

    /**
     * Keeps the text as it was before each change so afterTextChanged can tell if the limit was
     * exceeded. The edit positions are only used inside afterTextChanged.
     */
    private val mTextWatcher: TextWatcher = object : TextWatcher {
        private var temp: CharSequence? = null
        private var editStart: kotlin.Int = 0
        private var editEnd: kotlin.Int = 0

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            temp = s
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            requireView().findViewById<TextView>(R.id.contentLength).text = String.format(context().getString(R.string.detail_comment_content_length), s.length)
            // Styling bands by length: under 2 uses the disabled button look, 2 to 299 uses the
            // normal counter color, and 300 or more uses the limit color. For example, 1 char is
            // disabled, 150 is normal and 300 is highlighted.
            if (s.length >= 2) {
                if (s.length >= maxLength) {
                    requireView().findViewById<TextView>(R.id.contentLength)
                        .setTextColor(DarkUtils.adaptDarkRes(context().resources.getColor(R.color.detail_comment_limit_light), context().resources.getColor(R.color.detail_comment_limit_dark)))
                }
                else {
                    requireView().findViewById<TextView>(R.id.contentLength).setTextColor(context().resources.getColor(R.color.color_30_transparent))
                }
                requireView().findViewById<Button>(R.id.btnSubmit).background = context().getDrawable(DarkUtils.adaptDarkRes(R.drawable.shape_detail_comment_btn, R.drawable.shape_detail_comment_btn))
                requireView().findViewById<Button>(R.id.btnSubmit).setTextColor(context().resources.getColor(R.color.white_100_transparent))
            }
            else {
                // Going back under 2 chars restores the disabled button look set at startup.
                refreshButton()
                requireView().findViewById<TextView>(R.id.contentLength).setTextColor(context().resources.getColor(R.color.color_30_transparent))
            }
        }

        // Runs after every edit. beforeTextChanged always precedes it, so temp has been set by
        // this point.
        override fun afterTextChanged(s: Editable) {
            editStart = requireView().findViewById<EditText>(R.id.commentEdit).selectionStart
            editEnd = requireView().findViewById<EditText>(R.id.commentEdit).selectionEnd
            // Intercept without "continuous writing"
            if (temp!!.length > maxLength) {
                KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.commentEdit))
                val tempData = String.format(context().getString(R.string.detail_comment_txt_exceed_limit), maxLength)
                MarketApp.showToast(tempData, Toast.LENGTH_LONG)
                s.delete(editStart - 1, editEnd)
                val tempSelection = editStart
                requireView().findViewById<EditText>(R.id.commentEdit).setText(s)
                requireView().findViewById<EditText>(R.id.commentEdit).setSelection(tempSelection)
            }
        }
    }

    /**
     * Tells DetailCommentEvent listeners that editing for this item was abandoned. Called before
     * every finish except a successful submit.
     */
    private fun postCancelEvent() {
        EventBusWrapper.post(AppReviewsFragmentHelper.DetailCommentEvent("cancel", 4000L, itemId))
    }

    /**
     * Builds the feedback page URL by joining plain strings, so a null versionCode or displayName
     * appears as the text "null" in the query.
     */
    private fun processUrl(originUrl: String): String {
        val url = originUrl +
            "?pName=" + pageRefInfo.getExtraParam("pName") +
            "&appVersionCode=" + versionCode +
            "&appName=" + displayName +
            "&pageRef=" + versionCode +
            "&installSource=com.xiaomi.appuniverse" +
            "&fromRef=write_comment_page&a_hide=true"
        return url
    }

    /**
     * Applies the disabled look only. Clicks still reach commitComment, and its length check does
     * the actual refusing.
     */
    private fun refreshButton() {
        requireView().findViewById<Button>(R.id.btnSubmit).background = context().getDrawable(
            DarkUtils.adaptDarkRes(R.drawable.shape_detail_comment_btn_disable, R.drawable.shape_detail_comment_btn_disable_dark))
        requireView().findViewById<Button>(R.id.btnSubmit).setTextColor(context().resources.getColor(R.color.detail_comment_btn_text))
    }

    /**
     * Sets the prompt and hint for 0 to 5 stars. The poor-rating hint is used for 1 and 2 stars,
     * and the good hint for 0 and 3 to 5. Other values leave the texts as they are.
     */
    private fun refreshText(starNum: Int) {
        when(starNum) {
            zeroStar -> {
                requireView().findViewById<TextView>(R.id.rateApp).text = context().getString(R.string.detail_comment_start_tips)
                requireView().findViewById<EditText>(R.id.commentEdit).hint = context().getString(R.string.detail_comment_edit_hint_good)
            }
            oneStar -> {
                requireView().findViewById<TextView>(R.id.rateApp).text = context().getString(R.string.detail_comment_one_star)
                requireView().findViewById<EditText>(R.id.commentEdit).hint = context().getString(R.string.detail_comment_edit_hint_poor)
            }
            twoStars -> {
                requireView().findViewById<TextView>(R.id.rateApp).text = context().getString(R.string.detail_comment_two_stars)
                requireView().findViewById<EditText>(R.id.commentEdit).hint = context().getString(R.string.detail_comment_edit_hint_poor)
            }
            threeStars -> {
                requireView().findViewById<TextView>(R.id.rateApp).text = context().getString(R.string.detail_comment_three_stars)
                requireView().findViewById<EditText>(R.id.commentEdit).hint = context().getString(R.string.detail_comment_edit_hint_good)
            }
            fourStars -> {
                requireView().findViewById<TextView>(R.id.rateApp).text = context().getString(R.string.detail_comment_four_stars)
                requireView().findViewById<EditText>(R.id.commentEdit).hint = context().getString(R.string.detail_comment_edit_hint_good)
            }
            fiveStars -> {
                requireView().findViewById<TextView>(R.id.rateApp).text = context().getString(R.string.detail_comment_five_stars)
                requireView().findViewById<EditText>(R.id.commentEdit).hint = context().getString(R.string.detail_comment_edit_hint_good)
            }
        }
        // The tips layout is visible only for 1 or 2 stars. For example, 2 shows it, while 0 and 3
        // hide it.
        showCommentTips((starNum < threeStars) && (starNum != zeroStar))
    }

    private fun showCommentTips(show: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.commentTipsLayout).visibility =
            if (show) View.VISIBLE else View.GONE
    }

    /**
     * Empty or whitespace-only text closes the page at once. Otherwise a dialog asks first: the
     * positive button only dismisses it, and the negative button posts the cancel event and closes
     * the page.
     */
    private fun showExitDialog() {
        var commentEdit = requireView().findViewById<EditText>(R.id.commentEdit)
        if (commentEdit.text.isNullOrBlank()) {
            KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.commentEdit))
            postCancelEvent()
            activity?.finish()
        }
        else {
            val builder = miuix.appcompat.app.AlertDialog.Builder(context())
            builder.setTitle(context().getString(R.string.detail_comment_exit_dialog_title))
            builder.setMessage(context().getString(R.string.detail_comment_exit_dialog_message))
            builder.setPositiveButton(context().getString(R.string.detail_comment_exit_dialog_positive), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            builder.setNegativeButton(context().getString(R.string.detail_comment_exit_dialog_negative_button), DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.commentEdit))
                postCancelEvent()
                activity?.finish()
            })
            builder.create().show()
        }
    }

    /**
     * The page refs come straight from the RefInfo passed in the arguments.
     */
    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return pageRefInfo.refs
    }

    /**
     * Hides the keyboard when the home key is pressed, as onRecentTaskPressed does for the
     * recent-tasks key.
     */
    override fun onHomeKeyPressed() {
        KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.commentEdit))
    }

    override fun onRecentTaskPressed() {
        KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.commentEdit))
    }

    /**
     * The listeners are removed here and added again in onResume, so they are registered only
     * while the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        HomeKeyReceiver.getInstance().removeOnHomeListener(this)
        HomeKeyReceiver.getInstance().removeOnRecentTaskListener(this)
    }

    override fun onResume() {
        super.onResume()
        HomeKeyReceiver.getInstance().addOnHomeListener(this)
        HomeKeyReceiver.getInstance().addRecentTaskListener(this)
    }

    /**
     * Starts from the base parameters for the host activity and adds the item, the comment and the
     * score read from the views at call time. The comment value is the editor's Editable object
     * itself, not a String.
     */
    fun getRequestParams(): NonNullMap<String, Any> {
        val params: NonNullMap<String, Any> = Parameter
            .getBaseParametersForH5ToNative(activity as CommentEditActivity)
        params.put("itemId", itemId)
        params.put("comment", requireView().findViewById<EditText>(R.id.commentEdit).text)
        params.put("score", requireView().findViewById<StarBar>(R.id.starBar).totalMark)
        params.put("versionCode", versionCode)
        params.put("versionName", versionName)
        // The sign fields are added only when sign data is returned for the current user; tzTime
        // is sent as a string.
        val tzSignData: TrustZoneSignHelper.TZSignData? = TrustZoneSignHelper.getTzSignData(
            1L,
            LoginManager.getManager().userId)
        if (tzSignData != null) {
            params.put("tzParams", tzSignData.tzParams)
            params.put("tzSign", tzSignData.tzSign)
            params.put("tzTime", tzSignData.tzTime.toString())
        }

        Log.i(TAG, "send comment: [itemId: $itemId, comment: ${requireView().findViewById<EditText>(R.id.commentEdit).text.toString()}, score: ${requireView().findViewById<StarBar>(R.id.starBar).totalMark}, versionCode: $versionCode, versionName: $versionName")
        return params
    }

    companion object {
        /**
         * Log tag used for request and response logging in this fragment.
         */
        const val TAG = "CommentEditFragment"
    }
}
