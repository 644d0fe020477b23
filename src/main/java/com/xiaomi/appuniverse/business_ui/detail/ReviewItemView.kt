/*
 * Renders one review card in a native list. The card shows the main comment with its avatar,
 * user-type badges, date, version, star score and like count, then up to two reply previews and a
 * view-all-replies link. onBindData is the entry point: it stores the ReviewInfo and fragment
 * context, and every later click handler, request builder and event post reads them, so they act
 * on the most recently bound item. A like updates the card at once and then sends its request on
 * an IO coroutine. A reply first passes a login check, then opens a ReplyCommentEditDialog, and
 * the server answer reaches handleResponse on the main thread. adaptDarkMode and adaptTheme
 * overwrite colour and drawable fields that changeLikeState and showReplyText read later.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.connection.TrustZoneSignHelper
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.ImageSpanCompat
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.xmsf.account.LoginManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Serves both as a bindable list item and as the login callback that showReplyComment hands to the
 * login dialog; onDetachedFromWindow unregisters it from LoginManager.
 */
open class ReviewItemView(context: Context, attributeSet: AttributeSet? = null) :
    ConstraintLayout(context, attributeSet), IBindable, ReviewLoginCallback {
    /**
     * 静态类成员
     */
    companion object {
        const val TAG = "ReviewItemView"
    }

    /**
     * 成员变量
     */
    lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    /**
     * Kept so that a second tap and onDetachedFromWindow can dismiss a dialog that is still
     * showing. Each showReplyComment call replaces it with a fresh instance.
     */
    var replyCommentEditDialog: ReplyCommentEditDialog? = null
    /**
     * Assigned in onBindData and read lazily by click listeners and request builders. Reading it
     * before the first bind throws UninitializedPropertyAccessException.
     */
    lateinit var reviewInfo: ReviewInfo
    /**
     * Icon and count colours for the unliked and liked states, read by changeLikeState each time
     * it runs. adaptDarkMode and adaptTheme replace them, so the new values apply from the next
     * bind or like toggle.
     */
    private var unlikeDrawable = R.drawable.review_ic_unlike
    private var unLikeCountColor = Color.parseColor("#666666")
    private var likeDrawable = R.drawable.review_ic_like
    private var likeCountColor = Color.parseColor("#FF6231")
    /**
     * Colour of the user-name spans built in showReplyText. adaptTheme overrides it with a colour
     * derived from the theme text colour.
     */
    private var highlightColor =
        resources.getColor(R.color.review_item_reply_user_name_text_color)

    // 生命周期或初始化相关
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregistering stops LoginManager from calling back into a detached card. Without the
        // dismiss, an open reply dialog would outlive the card.
        LoginManager.getManager().removeLoginCallback(this)
        replyCommentEditDialog?.run {
            if (isShowing) {
                dismiss()
            }
        }
    }

    /**
     * Binds one ReviewInfo by resetting the line limits, title, header and like state for this
     * item and then filling the reply previews. The cast throws ClassCastException for any other
     * BaseNativeBean.
     */
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        this.reviewInfo = data as ReviewInfo
        this.iNativeContext = iNativeContext
        // 详情直达页中评论和回复最多显示三行
        if (iNativeContext is DetailDirectFragment) {
            // The current maxLines of tvReply1 marks which limit is applied. The three setters run
            // only when a recycled card moves between the direct page (3 lines) and other pages
            // (Int.MAX_VALUE, effectively unlimited).
            if (findViewById<TextView>(R.id.tvReply1).maxLines != 3) {
                findViewById<ExpandableTextView>(R.id.tvReviewContent).setCollapsedLines(3)
                findViewById<TextView>(R.id.tvReply1).maxLines = 3
                findViewById<TextView>(R.id.tvReply2).maxLines = 3
            }
        } else if (findViewById<TextView>(R.id.tvReply1).maxLines != Int.MAX_VALUE) {
            findViewById<ExpandableTextView>(R.id.tvReviewContent).setCollapsedLines(Int.MAX_VALUE)
            findViewById<TextView>(R.id.tvReply1).maxLines = Int.MAX_VALUE
            findViewById<TextView>(R.id.tvReply2).maxLines = Int.MAX_VALUE
        }
        // Tapping anywhere on the card opens the reply dialog addressed to the main comment's
        // author. Nothing happens when the context yields no activity.
        setOnClickListener {
            val activity = iNativeContext.uiContext.context()
            if (activity != null) {
                showReplyComment(activity, reviewInfo.main?.userName)
            }
        }
        // Clears any title click listener left from an earlier bind. The title shows only when it
        // is non-empty and the page is not MyReviewsFragment, and the view-all link shows only
        // when showMore is true.
        findViewById<TextView>(R.id.tvTitle).setOnClickListener(null)
        if (!reviewInfo.title.isNullOrEmpty() && iNativeContext !is MyReviewsFragment) {
            findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTitle).text = reviewInfo.title
            if (reviewInfo.showMore == true) {
                findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
            }
        } else {
            findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
            findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
        }
        val main = reviewInfo.main
        if (main != null) {
            // For myComment components the header is hidden only when there is no title. With a
            // title, and for every other component type, the full header is shown.
            if (reviewInfo.componentType == "myComment") {
                if (reviewInfo.title.isNullOrEmpty()) {
                    hideUserAvatarAndUserName()
                } else {
                    showUserAvatarAndUserName(main)
                }
            } else {
                showUserAvatarAndUserName(main)
            }
            findViewById<TextView>(R.id.tvDateTime).text = main.updateTimeStr
            findViewById<TextView>(R.id.tvDateTime).contentDescription = resources.getString(
                R.string.native_comment_time_description, main.updateTimeStr
            )
            findViewById<TextView>(R.id.tvLikeCount).text = main.likeCount.toString()
            changeLikeState(main.curUserLike)
            // Like toggle: flips curUserLike and moves likeCount by one. For example, 12 unliked
            // becomes 13 liked, and a second tap returns it to 12. The icon is refreshed before
            // the request is sent. getRequestParams then reads the already flipped flag.
            // Exceptions from the request are only logged.
            findViewById<TextView>(R.id.tvLikeCount).setOnClickListener {
                val activity = iNativeContext.uiContext.context()
                if (activity != null) {
                    reviewInfo.main?.curUserLike = reviewInfo.main?.curUserLike != true
                    reviewInfo.main?.likeCount = if (reviewInfo.main?.curUserLike == true) {
                        reviewInfo.main?.likeCount?.plus(1L)
                    } else {
                        reviewInfo.main?.likeCount?.minus(1L)
                    }
                    findViewById<TextView>(R.id.tvLikeCount).text =
                        reviewInfo.main?.likeCount.toString()
                    changeLikeState(reviewInfo.main?.curUserLike)
                    // Runs right after the local toggle, before any server response exists.
                    handleLikeEnd()
                    activity.launch(Dispatchers.IO) {
                        try {
                            val response = CoroutineRepository.handleCommentLike(getRequestParams())
                            Log.i(TAG, "comment like: [response: $response]")
                        } catch (e: Exception) {
                            Log.e(TAG, "fetch data exception: ", e)
                        }
                    }
                }
            }
            // A null score leaves the StarBar untouched, so it keeps whatever the previously bound
            // item set.
            main.score?.let {
                findViewById<StarBar>(R.id.starBar).setScore(it.toInt())
            }
            findViewById<TextView>(R.id.tvVersion).text = String.format(
                resources.getString(R.string.app_detail_version_name), main.versionName
            )
            // Runs of blank lines are merged before display; see replaceCommentWrap.
            findViewById<ExpandableTextView>(R.id.tvReviewContent)
                .setText(replaceCommentWrap(main.content))
        }
        showReplyContent()
    }

    // 内部数据获取、转换
    override fun getReviewNativeContext(): INativeFragmentContext<BaseFragment> {
        // Returns the context stored by onBindData. Like reviewInfo, it throws if called before
        // any bind.
        return iNativeContext
    }

    // UI配置和刷新
    override fun adaptDarkMode() {
        // Direct-mail styled cards get their own background. The star, unlike icon and reply
        // background are then reset to the review_* resources without the _dark suffix.
        if (AppDetailUtils.isDirectMailStyle(this)) {
            this.setBackgroundResource(R.color.direct_mail_view_bg_color)
        }
        val dr = resources.getDrawable(R.drawable.review_ic_star_empty)
        unlikeDrawable = R.drawable.review_ic_unlike
        findViewById<StarBar>(R.id.starBar).setStarEmptyDrawable(dr)
        findViewById<LinearLayout>(R.id.replyLayout).setBackgroundResource(R.drawable.review_bg_reply)

    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        // All four colours come from the single theme text colour, each with a different second
        // argument to stringToColorInt. Nothing in this block runs when textColor is empty.
        // highlightColor and unLikeCountColor are only stored here and take effect at the next
        // showReplyText or changeLikeState call.
        themeConfig.textColor.let {
            if (!TextUtils.isEmpty(it)) {
                val textColor = ColorUtils.stringToColorInt(it, "FF")
                val detailColor = ColorUtils.stringToColorInt(it, "e5")

                val sourceColor = ColorUtils.stringToColorInt(it, "cc")

                val sourceColorClick = ColorUtils.stringToColorInt(it, "66")
                this.highlightColor = sourceColorClick
                findViewById<TextView>(R.id.tvTitle).setTextColor(textColor)
                findViewById<TextView>(R.id.tvUserName).setTextColor(detailColor)
                findViewById<ExpandableTextView>(R.id.tvReviewContent).findViewById<TextView>(R.id.textView)
                    .setTextColor(detailColor)
                this.unLikeCountColor = textColor
                findViewById<TextView>(R.id.tvReply1).setTextColor(sourceColor)
                findViewById<TextView>(R.id.tvReply2).setTextColor(sourceColor)
                findViewById<TextView>(R.id.tvDateTime).setTextColor(sourceColorClick)
                findViewById<TextView>(R.id.tvVersion).setTextColor(sourceColorClick)
            }
        }
        // The dark unlike icon and empty star apply whether or not textColor was set.
        this.unlikeDrawable = R.drawable.review_ic_unlike_dark
        val emptyDrawable = resources.getDrawable(R.drawable.review_ic_star_empty_dark)
        findViewById<StarBar>(R.id.starBar).setStarEmptyDrawable(emptyDrawable)

        // A non-blank stickOutColor tints the filled star, the view-all-reply link and the like
        // count. It is also stored in likeCountColor so later changeLikeState calls use it. The
        // count text and icon are tinted right away even when the item is not liked, until
        // changeLikeState runs again.
        themeConfig.stickOutColor.let {
            if (!it.isBlank()) {
                val stickOutColor = ColorUtils.stringToColorInt(it)
                val fullDrawable = ImageUtils.tintDrawableMutate(
                    AppGlobals.getResources()
                        .getDrawable(R.drawable.review_ic_star_fill), ColorStateList.valueOf(
                        stickOutColor
                    )
                )
                findViewById<StarBar>(R.id.starBar).setFullStar(fullDrawable)
                findViewById<TextView>(R.id.tvViewAllReply).setTextColor(stickOutColor)
                TextViewCompat.setCompoundDrawableTintList(
                    findViewById<TextView>(R.id.tvLikeCount), ColorStateList.valueOf(
                        stickOutColor
                    )
                )
                findViewById<TextView>(R.id.tvLikeCount).setTextColor(stickOutColor)
                likeCountColor = stickOutColor
            }
        }
        findViewById<LinearLayout>(R.id.replyLayout).setBackgroundResource(R.drawable.review_bg_reply_dark)
    }

    /**
     * Hook that runs after a local like toggle. Only in AppReviewsFragment or
     * CommentDetailFragment does it post a commentSuccess DetailCommentEvent with 4000L and the
     * page's appId. Subclasses may override it.
     */
    open fun handleLikeEnd() {
        if (iNativeContext is AppReviewsFragment || iNativeContext is CommentDetailFragment) {
            val appId = iNativeContext.pageRefInfo.getTransmitParam("appId")
            EventBusWrapper.post(
                AppReviewsFragmentHelper.DetailCommentEvent("commentSuccess", 4000L, appId)
            )
        }
    }

    /**
     * Empty hook called from handleResponse after a reply succeeds; subclasses can override it to
     * react.
     */
    open fun handleReplyEnd() {}

    // 内部数据获取、转换
    /**
     * 获取回复评论信息
     */
    fun getReplyRequestParams(text: String): NonNullMap<String, Any> {
        // Builds the add-comment body on top of the base parameters. It adds the reply text, the
        // appId and version values from the page's transmit params, and the target comment and
        // author from the bound item.
        val map: NonNullMap<String, Any> =
            Parameter.getBaseParametersForH5ToNative(iNativeContext.uiContext)
        val appId =
            iNativeContext.pageRefInfo.getTransmitParam("appId")
        val versionCode =
            iNativeContext.pageRefInfo.getTransmitParam("versionCode")
        val versionName =
            iNativeContext.pageRefInfo.getTransmitParam("versionName")
        map["comment"] = text
        map["itemId"] = appId
        // Falls back to main.id when the item has no mainCommentId, so a reply to a top-level
        // review is threaded under that review itself.
        map["mainCommentId"] = reviewInfo.mainCommentId ?: reviewInfo.main?.id
        map["toItemId"] = reviewInfo.main?.id
        map["toUserIdV2"] = reviewInfo.main?.userKeyV2
        map["versionCode"] = versionCode
        map["versionName"] = versionName
        LoginManager.getManager().run {
            // Signing data is requested with 1L and the current user id. When getTzSignData
            // returns null, the three tz fields are left out of the body.
            TrustZoneSignHelper.getTzSignData(1L, getUserId())?.let {
                map["tzParams"] = it.tzParams
                map["tzSign"] = it.tzSign
                map["tzTime"] = it.tzTime.toString()
            }
        }
        Log.i(
            TAG, "comment reply: ["
                    + "itemId: " + appId + ", "
                    + "mainCommentId: " + reviewInfo.mainCommentId + ", "
                    + "toItemId: " + reviewInfo.main?.id + ", "
                    + "toUserId: " + reviewInfo.main?.userKeyV2 + ", "
                    + "versionCode: " + versionCode + ", "
                    + "versionName: " + versionName
        )
        return map
    }

    /**
     * Builds the like request body. likeType reflects curUserLike after the click handler has
     * flipped it: 1 after liking, -1 after unliking. It must therefore be called after the toggle.
     */
    fun getRequestParams(): NonNullMap<String, Any> {
        val map: NonNullMap<String, Any> =
            Parameter.getBaseParametersForH5ToNative(iNativeContext.uiContext)
        val appId =
            iNativeContext.pageRefInfo.getTransmitParam("appId")
        val versionCode =
            iNativeContext.pageRefInfo.getTransmitParam("versionCode")
        val versionName =
            iNativeContext.pageRefInfo.getTransmitParam("versionName")
        map["itemId"] = appId
        map["subItemId"] = reviewInfo.main?.id
        map["likeType"] = if (reviewInfo.main?.curUserLike == true) 1 else -1
        map["versionCode"] = versionCode
        map["versionName"] = versionName

        Log.i(
            TAG, "comment like: ["
                    + "itemId: " + appId + ", "
                    + "subItemId: " + reviewInfo.main?.id
                    + "versionCode: " + versionCode + ", "
                    + "versionName: " + versionName
        )
        return map
    }

    /**
     * A null response means addComment threw and was already logged, so no toast is shown. Codes
     * -11, -10, -9 and -8 map to specific error messages.
     */
    private fun handleResponse(response: JSONObject?, commentText: String) {
        if (response == null) {
            return
        }
        // Any other code counts as success. This includes 0, which optInt returns when the code
        // key is missing.
        val message = when (response.optInt("code")) {
            -11 -> context.getString(R.string.detail_comment_response_11_minus)
            -10 -> context.getString(R.string.detail_comment_response_10_minus)
            -9 -> context.getString(R.string.detail_comment_response_9_minus)
            -8 -> context.getString(R.string.detail_comment_response_8_minus)
            else -> {
                // Success path: records a comment analytics event when source params exist, then
                // posts commentSuccess so listening pages can react, runs handleReplyEnd and
                // yields the success text.
                val pageRefInfo = iNativeContext.pageRefInfo
                val appId = pageRefInfo.getTransmitParam("appId")
                pageRefInfo.sourceOneTrackParamsAsMap?.let {
                    // The params are copied into a new map, so adding the comment key here leaves
                    // the page's own map unchanged.
                    val params = HashMap<String, Any>()
                    params.putAll(it)
                    params["comment"] = commentText
                    OneTrackAnalyticUtils.trackEvent("comment", params)
                }
                EventBusWrapper.post(
                    AppReviewsFragmentHelper.DetailCommentEvent("commentSuccess", 4000L, appId)
                )
                handleReplyEnd()
                context.getString(R.string.detail_comment_response_1)
            }
        }
        if (message.isNotEmpty()) {
            MarketApp.showToast(message, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Maps hasLogin codes to actions. 1 proceeds, 3 shows the activation dialog, and 2, 4 and 5
     * show the login dialog with the callback. Any other code blocks with no dialog at all. Every
     * path except 1 returns false, so the caller stops.
     */
    private fun checkLogin(activity: Activity, loginCallback: LoginManager.LoginCallback): Boolean {
        when (LoginManager.getManager().hasLogin()) {
            1 -> return true
            // 账号未激活
            3 -> LoginManager.getManager()
                .showActiveDialog(activity, R.string.favorite_account_need_activitied)
            2, 4, 5 -> LoginManager.getManager().showLoginDialog(activity, loginCallback)
        }
        return false
    }

    /**
     * A non-empty value that does not start with http is treated as a relative path and prefixed
     * with the thumbnail base; the http check also matches https. Null, empty and absolute values
     * pass through unchanged.
     */
    private fun getUserIcon(userIcon: String?): String? {
        // 相对路径的头像需要补全缩略图地址
        return if (!userIcon.isNullOrEmpty() && !userIcon.startsWith("http")) {
            "http://thumbnail.example/thumbnail/webp/l144q80/$userIcon"
        } else {
            userIcon
        }
    }

    /**
     * Only type codes 1 to 4 have icons. Any other code yields null, so callers skip the icon.
     */
    private fun getUserTypeIcon(userType: String): Int? {
        return when (userType) {
            "1" -> R.drawable.review_ic_user_type_1
            "2" -> R.drawable.review_ic_user_type_2
            "3" -> R.drawable.review_ic_user_type_3
            "4" -> R.drawable.review_ic_user_type_4
            else -> null
        }
    }

    // UI处理相关
    /**
     * 展示评论回复框
     */
    private fun showReplyComment(activity: BaseActivity, userName: String?) {
        // Login is checked first. This view is the callback handed to the login dialog.
        if (!checkLogin(activity, this)) {
            return
        }
        // Any dialog still open from this card is dismissed before a new one is built, so only one
        // reply dialog from this card shows at a time.
        replyCommentEditDialog?.run {
            if (isShowing) {
                dismiss()
            }
        }
        val listener: ReplyCommentEditDialog.OnRelayCommentClickListener =
            object : ReplyCommentEditDialog.OnRelayCommentClickListener {
                // The network call runs on IO inside a Main coroutine, so handleResponse, which
                // shows toasts and posts events, runs on the main thread. response stays null if
                // addComment throws.
                override fun onCommit(text: CharSequence) {
                    activity.launch(Dispatchers.Main) {
                        var response: JSONObject? = null
                        withContext(Dispatchers.IO) {
                            try {
                                response = CoroutineRepository.addComment(getReplyRequestParams(text.toString()))
                                Log.i(TAG, "send comment: [response: $response]")
                            } catch (e: Exception) {
                                Log.e(TAG, "fetch data exception: ", e)
                            }
                        }
                        handleResponse(response, text.toString())
                    }
                }

                override fun onCancel(text: CharSequence) {}
            }
        replyCommentEditDialog = null
        // The dialog is built on the activity from the stored fragment context, not on the
        // activity passed into this method.
        val curActivity: Activity = iNativeContext.uiContext.context()
        replyCommentEditDialog = ReplyCommentEditDialog(
            curActivity,
            R.style.commentDialog, userName, null, listener
        )
        replyCommentEditDialog?.show()

    }

    /**
     * 添加评论回复数据并展示数据
     */
    private fun showReplyContent() {
        // Shows up to two reply previews from elementList, plus a view-all link when the main
        // comment counts more than two replies. With no replies the whole reply block is hidden,
        // and the !! below relies on this check.
        val replyContents = reviewInfo.elementList
        if (replyContents.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.replyLayout).visibility = View.GONE
            return
        }
        findViewById<LinearLayout>(R.id.replyLayout).visibility = View.VISIBLE
        val elementList = reviewInfo.elementList!!
        showReplyText(findViewById(R.id.tvReply1), reviewInfo.main?.userKeyV2, elementList[0])
        if (elementList.size > 1) {
            showReplyText(findViewById(R.id.tvReply2), reviewInfo.main?.userKeyV2, elementList[1])
        } else {
            findViewById<TextView>(R.id.tvReply2).visibility = View.GONE
        }
        val replyCount = reviewInfo.main?.subCommentCount ?: 0L
        // For example, a subCommentCount of 5 shows the link with the plural text for 5, while 2
        // or fewer hides it. A null count counts as 0. The Long is narrowed with toInt for the
        // plural lookup.
        if (replyCount > 2) {
            findViewById<TextView>(R.id.tvViewAllReply).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvViewAllReply).text = resources.getQuantityString(
                R.plurals.view_all_reply_with_count,
                replyCount.toInt(), replyCount.toInt()
            )
            return
        }
        findViewById<TextView>(R.id.tvViewAllReply).visibility = View.GONE
    }

    /**
     * Builds one reply line as a spannable: the sender name, an optional reply-to name via
     * R.string.reply, the reply_end string, then the whitespace-collapsed content. A reply missing
     * its user name or content hides the TextView instead.
     */
    private fun showReplyText(tv: TextView, reviewUserKeyV2: String?, replyContent: ReviewContent) {
        if (!replyContent.userName.isNullOrEmpty() && !replyContent.content.isNullOrEmpty()) {
            tv.visibility = View.VISIBLE
            val builder = SpannableStringBuilder()
            val nameText = composeReplyUserName(replyContent.userName, replyContent.userTypes)
            var nameEnd = nameText.length
            val toUserStart: Int
            // 回复的不是楼主时显示被回复人
            if (!replyContent.toUserName.isNullOrEmpty() && reviewUserKeyV2 != replyContent.toUserKeyV2) {
                val toUserNameText =
                    composeReplyUserName(replyContent.toUserName, replyContent.toUserTypes)
                val replyText =
                    String.format(context.getString(R.string.reply), nameText, toUserNameText)
                builder.append(replyText)
                // Counted back from the end of the formatted text by the sender name's length. For
                // example, a 3-char name in a 12-char formatted string gives 9.
                toUserStart = replyText.length - nameEnd
            } else {
                builder.append(nameText)
                toUserStart = nameEnd
            }
            val replyEnd = context.getString(R.string.reply_end)
            builder.append(replyEnd)
            // Equal values mark the no-target case, where the name span is widened to cover
            // reply_end. Otherwise a second highlight runs from toUserStart through reply_end.
            if (toUserStart == nameEnd) {
                nameEnd += replyEnd.length
            } else {
                builder.setSpan(
                    ForegroundColorSpan(highlightColor), toUserStart, builder.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // The sender span always starts at 0. Content appended afterwards stays unstyled,
            // because EXCLUSIVE_EXCLUSIVE spans do not grow over text inserted at their end.
            builder.setSpan(
                ForegroundColorSpan(highlightColor), 0, nameEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            builder.append(replaceReplyWrap(replyContent.content))
            tv.text = builder
            return
        }
        tv.visibility = View.GONE
    }

    /**
     * Names longer than 8 chars are cut to their first 7 plus three dots, so abcdefghij becomes
     * abcdefg...; a name of exactly 8 stays whole. Only the first listed user type gets an icon,
     * placed as an image span over an appended space.
     */
    fun composeReplyUserName(userName: String, userTypes: String?): CharSequence {
        val builder = SpannableStringBuilder()
        // 过长的用户名截断显示
        if (userName.length > 8) {
            builder.append(userName.substring(0, 7) + "...")
        } else {
            builder.append(userName)
        }
        if (!userTypes.isNullOrEmpty()) {
            getUserTypeIcon(userTypes.split(",")[0])?.let {
                builder.append(" ")
                val drawable = resources.getDrawable(it)
                // Intrinsic bounds give the icon its natural size inside the span.
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                builder.setSpan(
                    ImageSpanCompat(drawable, 2, dp2Px(5.09f), dp2Px(5.09f)),
                    builder.length - 1, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return builder
    }

    /**
     * Trims the text and merges runs of two or more newlines into one, so a\n\n\nb becomes a\nb.
     * Single newlines and other whitespace are kept. Null and empty input is returned as given.
     */
    fun replaceCommentWrap(content: String?): String? {
        if (content.isNullOrEmpty()) {
            return content
        }
        // 多个连续换行合并为一个
        return Regex("\n{2,}").replace(content.trim(), "\n")
    }

    /**
     * Unlike replaceCommentWrap, every whitespace run, newlines included, becomes one space. For
     * example, a\n\n  b becomes a b, which keeps reply previews as flowing text.
     */
    fun replaceReplyWrap(content: String?): String? {
        if (content.isNullOrEmpty()) {
            return content
        }
        return Regex("\\s+").replace(content.trim(), " ")
    }

    /**
     * 绑定点赞信息
     */
    private fun changeLikeState(isLike: Boolean?) {
        // The liked state uses likeDrawable tinted with likeCountColor. The unliked state clears
        // the tint, so unlikeDrawable shows its own colours. Null counts as not liked.
        if (isLike == true) {
            findViewById<TextView>(R.id.tvLikeCount)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(likeDrawable, 0, 0, 0)
            findViewById<TextView>(R.id.tvLikeCount).setTextColor(likeCountColor)
            TextViewCompat.setCompoundDrawableTintList(
                findViewById<TextView>(R.id.tvLikeCount),
                ColorStateList.valueOf(likeCountColor)
            )
        } else {
            findViewById<TextView>(R.id.tvLikeCount)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(unlikeDrawable, 0, 0, 0)
            findViewById<TextView>(R.id.tvLikeCount).setTextColor(unLikeCountColor)
            TextViewCompat.setCompoundDrawableTintList(findViewById<TextView>(R.id.tvLikeCount), null)
        }
    }

    /**
     * The first type drives the single icon in ivUserType, and llUserTypes is rebuilt with one
     * badge per known code 1 to 4. Unknown codes add no badge but still advance the index used for
     * spacing.
     */
    private fun showUserType(userTypes: String?) {
        if (userTypes.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.ivUserType).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llUserTypes).visibility = View.GONE
            return
        }
        val types = userTypes.split(",")
        val firstUserTypeIcon = getUserTypeIcon(types[0])

        findViewById<ImageView>(R.id.ivUserType).visibility = View.VISIBLE
        if (firstUserTypeIcon != null) {
            findViewById<ImageView>(R.id.ivUserType).setImageResource(firstUserTypeIcon)
        }
        findViewById<LinearLayout>(R.id.llUserTypes).visibility = View.VISIBLE
        // Clearing first stops badges from an earlier item piling up on a recycled card.
        findViewById<LinearLayout>(R.id.llUserTypes).removeAllViews()
        types.forEachIndexed { index, userType ->
            when (userType) {
                "1" -> {
                    addUserTypeTv(R.drawable.review_bg_user_type_1, R.string.review_user_type_1, index)
                }
                "2" -> {
                    addUserTypeTv(R.drawable.review_bg_user_type_2, R.string.review_user_type_2, index)
                }
                "3" -> {
                    addUserTypeTv(R.drawable.review_bg_user_type_3, R.string.review_user_type_3, index)
                }
                "4" -> {
                    addUserTypeTv(R.drawable.review_bg_user_type_4, R.string.review_user_type_4, index)
                }
            }
        }
    }

    /**
     * Badges after the first get a 3.6dp start margin to space them apart. The first is added with
     * the container's default params.
     */
    private fun addUserTypeTv(@DrawableRes bgResId: Int, @StringRes titleResId: Int, index: Int) {
        val tv = TextView(context).apply {
            setPadding(dp2Px(5.45f), 0, dp2Px(5.45f), 0)
            setBackgroundResource(bgResId)
            setText(titleResId)
            setTextColor(Color.WHITE)
            textSize = 10.91f
        }
        if (index > 0) {
            val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.marginStart = dp2Px(3.6f)
            findViewById<LinearLayout>(R.id.llUserTypes).addView(tv, lp)
        } else {
            findViewById<LinearLayout>(R.id.llUserTypes).addView(tv)
        }
    }

    /**
     * Hides the header and re-anchors the date, like count and version with raw constraint ids; -1
     * clears a constraint. showUserAvatarAndUserName writes back every field set here, so a change
     * to one method needs a matching change in the other for recycled cards.
     */
    private fun hideUserAvatarAndUserName() {
        findViewById<ImageView>(R.id.ivUserAvatar).visibility = View.GONE
        findViewById<TextView>(R.id.tvUserName).visibility = View.GONE
        findViewById<ImageView>(R.id.ivUserType).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llUserTypes).visibility = View.GONE
        (findViewById<TextView>(R.id.tvDateTime).layoutParams as ConstraintLayout.LayoutParams).apply {
            topToBottom = -1
            topToTop = 2131429422
            bottomToBottom = 2131429422
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            topMargin = dp2Px(0f)
            // Reassigning layoutParams makes the view request a new layout, so the edited
            // constraints take effect.
            findViewById<TextView>(R.id.tvDateTime).layoutParams = this
        }

        (findViewById<TextView>(R.id.tvLikeCount).layoutParams as ConstraintLayout.LayoutParams).apply {
            topToTop = -1
            bottomToBottom = -1
            findViewById<TextView>(R.id.tvLikeCount).layoutParams = this
        }
        (findViewById<TextView>(R.id.tvVersion).layoutParams as ConstraintLayout.LayoutParams).apply {
            topToBottom = 2131429411
            topMargin = dp2Px(10.91f)
            findViewById<TextView>(R.id.tvVersion).layoutParams = this
        }
    }

    /**
     * Reverses hideUserAvatarAndUserName, then loads the avatar, sets the name and its
     * accessibility description and rebuilds the type badges.
     */
    private fun showUserAvatarAndUserName(reviewContent: ReviewContent) {
        findViewById<ImageView>(R.id.ivUserAvatar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvUserName).visibility = View.VISIBLE
        (findViewById<TextView>(R.id.tvDateTime).layoutParams as ConstraintLayout.LayoutParams).apply {
            topToTop = -1
            topToBottom = 2131429450
            bottomToBottom = R.id.ivUserAvatar
            startToStart = 2131429450
            topMargin = dp2Px(4f)
            findViewById<TextView>(R.id.tvDateTime).layoutParams = this
        }

        (findViewById<TextView>(R.id.tvLikeCount).layoutParams as ConstraintLayout.LayoutParams).apply {
            topToTop = R.id.ivUserAvatar
            bottomToBottom = R.id.ivUserAvatar
            findViewById<TextView>(R.id.tvLikeCount).layoutParams = this
        }

        (findViewById<TextView>(R.id.tvVersion).layoutParams as ConstraintLayout.LayoutParams).apply {
            topToBottom = R.id.ivUserAvatar
            topMargin = dp2Px(9.45f)
            findViewById<TextView>(R.id.tvVersion).layoutParams = this
        }
        // The avatar border is translucent white in dark mode and translucent black otherwise.
        val userIconBorder = if (Client.isEnableDarkMode()) Color.parseColor("#33FFFFFF") else Color.parseColor("#1A000000")
        val size = resources.getDimensionPixelSize(R.dimen.iv_user_avatar_size)
        GlideUtil.loadNativeCornerAppIcon(
            context, findViewById<ImageView>(R.id.ivUserAvatar),
            size,
            size, getUserIcon(reviewContent.userIcon),
            R.drawable.review_ic_user_avatar_placeholder,
            R.drawable.review_ic_user_avatar_placeholder,
            dp2Px(21.82f), userIconBorder, false
        )
        findViewById<TextView>(R.id.tvUserName).text = reviewContent.userName
        findViewById<TextView>(R.id.tvUserName).contentDescription = resources.getString(
            R.string.native_comment_name_description, reviewContent.userName
        )
        showUserType(reviewContent.userTypes)
    }
}
