/*
 * Lets a logged-in user rate the app on the current detail page by picking stars or tapping a
 * write-review button, then opens CommentEditActivity with the score and app details. onBindData
 * stores the fragment context and data and wires the star and button listeners to
 * handleCommentCommit. handleCommentCommit checks login, tracks a click event and only then starts
 * the editor. While attached, the view listens on the event bus for comment events tagged with
 * this page's appId: success locks the controls so they only show a toast, refresh restores them,
 * and cancel clears the stars.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.xmsf.account.LoginManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Passing this view to checkLogin as the LoginManager.LoginCallback relies on ReviewLoginCallback;
 * getReviewNativeContext hands the bound context back through that interface.
 */
class RateAppView(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs), IBindable, ReviewLoginCallback, ISimpleAnalyticInterface {

    /**
     * Set only in onBindData and read by every other method, so any call or bus event that reads
     * it before the first bind throws, since it is lateinit.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    /**
     * The bound item, which is also returned as the analytics reference info for this view.
     */
    private lateinit var rateAppData: RateAppData

    /**
     * Becomes true only after a commentSuccess event for this app. While true, picking stars no
     * longer opens the editor. A new bind or a refresh event for this app clears it.
     */
    private var hasComment = false

    /**
     * In direct-mail style only the background changes; otherwise the empty-star drawable is
     * reset, and that step is skipped if the resource loads as null.
     */
    override fun adaptDarkMode() {
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundResource(R.color.direct_mail_view_bg_color)
        } else {
            ContextCompat.getDrawable(context, R.drawable.review_ic_star_empty)?.let {
                findViewById<StarBar>(R.id.starBar).setStarEmptyDrawable(it)
            }
        }
    }

    /**
     * Both text colors come from themeConfig.textColor, with the subtitle passing the extra "cc"
     * argument. The empty star always takes the dark variant here, while the filled star and the
     * button are restyled only when stickOutColor is non-blank.
     */
    override fun adaptTheme(themeConfig: ThemeConfig) {
        findViewById<TextView>(R.id.tvTitle).setTextColor(ColorUtils.stringToColorInt(themeConfig.textColor))
        findViewById<TextView>(R.id.tvYourThink).setTextColor(ColorUtils.stringToColorInt(themeConfig.textColor, "cc"))
        findViewById<StarBar>(R.id.starBar).setStarEmptyDrawable(
            ContextCompat.getDrawable(context, R.drawable.review_ic_star_empty_dark)
        )
        // 设置点亮的的星
        if (!themeConfig.stickOutColor.isBlank()) {
            // One parsed color tints the filled star, the button's compound drawable and the
            // button text alike.
            val color = ColorUtils.stringToColorInt(themeConfig.stickOutColor)
            val stickOutDrawable = ImageUtils.tintDrawableMutate(
                ContextCompat.getDrawable(context, R.drawable.review_ic_star_fill),
                ColorStateList.valueOf(color)
            )
            findViewById<StarBar>(R.id.starBar).setFullStar(stickOutDrawable)
            // 设置主题色
            TextViewCompat.setCompoundDrawableTintList(findViewById<TextView>(R.id.tvWriteReview), ColorStateList.valueOf(color))
            findViewById<TextView>(R.id.tvWriteReview).setTextColor(color)
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        this.iNativeContext = iNativeContext
        // Throws ClassCastException if a bean of another type is bound; the item_name tracking
        // param is added again on every bind.
        rateAppData = data as RateAppData
        rateAppData.itemRefInfo.addLocalOneTrackParams(
            "item_name",
            resources.getString(R.string.rate_this_app)
        )

        // Each bind starts as if no comment has been posted, with the filled star that a
        // successful comment made transparent restored, as a refresh event does.
        if (hasComment) {
            findViewById<StarBar>(R.id.starBar).setFullStar(
                ContextCompat.getDrawable(context, R.drawable.review_ic_star_fill)
            )
            adaptTheme(iNativeContext)
        }
        hasComment = false
        // Only a finished change triggers an action, and onStarChange is left empty. For example,
        // picking 4 stars calls handleCommentCommit(4) unless a comment was already posted.
        findViewById<StarBar>(R.id.starBar).setOnStarChangeListener(object :
            StarBar.OnStarChangeListener {
            override fun onStarChange(mark: Int) {
            }

            override fun onAfterStarChange(mark: Int) {
                if (hasComment) {
                    return
                }
                handleCommentCommit(mark)
            }
        })
        // The button submits the bar's current totalMark rather than a fixed score.
        findViewById<TextView>(R.id.tvWriteReview).setOnClickListener {
            handleCommentCommit(findViewById<StarBar>(R.id.starBar).totalMark)
        }
        // Drops the toast listener that a commentSuccess event may have set on an earlier bind.
        findViewById<StarBar>(R.id.starBar).setStarClickListener(null)
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return rateAppData
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is tied to window attachment, so bus events reach this view only while it
        // is on screen.
        EventBusWrapper.register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBusWrapper.unregister(this)
        // Also drops the callback that checkLogin may have handed to showLoginDialog, so
        // LoginManager stops referencing a detached view.
        LoginManager.getManager().removeLoginCallback(this)
    }

    /**
     * Does nothing if the UI context yields no activity. The click is tracked with is_login
     * whatever the result, but the editor opens only when checkLogin returns true; otherwise any
     * dialog shown by checkLogin is left to the user.
     */
    fun handleCommentCommit(mark: Int) {
        val baseActivity: BaseActivity? = iNativeContext.uiContext.context()
        baseActivity?.run {
            val isLogin = checkLogin(this, this@RateAppView)
            OneTrackAnalyticUtils.createOneTrackParams(rateAppData.itemRefInfo)
                ?.let { params ->
                    params["is_login"] = isLogin
                    OneTrackAnalyticUtils.trackEvent("click", params)
                }
            if (isLogin) {
                toCommentActivity(this, mark)
            }
        }
    }

    private fun checkLogin(activity: Activity, loginCallback: LoginManager.LoginCallback): Boolean {
        // Only code 1 returns true. Code 3 shows the activation dialog, codes 2, 4 and 5 show the
        // login dialog with loginCallback, and any other code returns false with no dialog.
        return when (LoginManager.getManager().hasLogin()) {
            1 -> {
                true
            }
            3 -> {
                LoginManager.getManager().showActiveDialog(
                    activity,
                    R.string.favorite_account_need_activitied
                )
                false
            }
            2, 4, 5 -> {
                LoginManager.getManager().showLoginDialog(activity, loginCallback)
                false
            }
            else -> {
                false
            }
        }
    }

    /**
     * versionCode, versionName and displayName each prefer the installed app's info from
     * LocalAppManager. Each falls back to the page's transmit param when that info is null or
     * blank, so an app that is not installed gets all three from the page.
     */
    private fun toCommentActivity(activity: BaseActivity, score: Int) {
        val intent = Intent(activity, CommentEditActivity::class.java)
        val pageRefInfo = iNativeContext.pageRefInfo
        val appId = pageRefInfo.getTransmitParam("appId")
        val packageName = pageRefInfo.getTransmitParam("packageName")
        // With no packageName there is no local lookup, and every field uses its page fallback.
        val localAppInfo = packageName?.let { LocalAppManager.getManager().getLocalAppInfo(it) }
        var versionCode = localAppInfo?.versionCode?.toString()
        if (versionCode.isNullOrBlank()) {
            versionCode = pageRefInfo.getTransmitParam("versionCode")
        }
        var versionName = localAppInfo?.versionName
        if (versionName.isNullOrBlank()) {
            versionName = pageRefInfo.getTransmitParam("versionName")
        }
        var displayName = localAppInfo?.displayName?.toString()
        if (displayName.isNullOrBlank()) {
            displayName = pageRefInfo.getTransmitParam("displayName")
        }
        intent.putExtra("iNativeContextStr", iNativeContext.uiContext.toString())
        intent.putExtra(
            "itemId",
            appId
        )
        intent.putExtra("score", score)
        intent.putExtra(
            "versionCode",
            versionCode
        )
        intent.putExtra(
            "versionName",
            versionName
        )
        intent.putExtra("displayName", displayName)
        intent.putExtra("ref", pageRefInfo.downloadRef)
        intent.putExtra(
            "extra_query_params",
            JSONObject(pageRefInfo.getAllParamsJSONString(true)).toString()
        )
        activity.startActivity(intent)
    }

    /**
     * Runs on the main thread because it changes views. Each branch applies only when the event
     * tag equals this page's appId, so events for other apps are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleCommentEvent(detailCommentEvent: AppReviewsFragmentHelper.DetailCommentEvent) {
        val appId = iNativeContext.pageRefInfo.getTransmitParam("appId")
        if (TextUtils.equals("commentSuccess", detailCommentEvent.type)
            && TextUtils.equals(appId, detailCommentEvent.tag)) {
            // From here on, star changes no longer reach handleCommentCommit, even though the bar
            // is reset to 0 below.
            hasComment = true
            findViewById<StarBar>(R.id.starBar).setScore(0)
            // 评论成功后，再次点击只弹出提示
            findViewById<StarBar>(R.id.starBar).setFullStar(
                ContextCompat.getDrawable(context, android.R.color.transparent)
            )
            // The stars and the button now show the same toast. A refresh event or a new bind
            // restores the normal handlers.
            findViewById<StarBar>(R.id.starBar).setStarClickListener(object : StarBar.OnStarClickListener {
                override fun onStarClick() {
                    MarketApp.showToast(context.getString(R.string.detail_comment_response_8_minus), Toast.LENGTH_LONG)
                }
            })
            findViewById<TextView>(R.id.tvWriteReview).setOnClickListener {
                MarketApp.showToast(context.getString(R.string.detail_comment_response_8_minus), Toast.LENGTH_LONG)
            }
        } else if (TextUtils.equals("refresh", detailCommentEvent.type)
            && TextUtils.equals(appId, detailCommentEvent.tag)) {
            // Restores the normal button and star behaviour and the filled star of the theme.
            hasComment = false
            findViewById<StarBar>(R.id.starBar).setScore(0)
            findViewById<StarBar>(R.id.starBar).setFullStar(
                ContextCompat.getDrawable(context, R.drawable.review_ic_star_fill)
            )
            // Re-themes the freshly loaded filled star through adaptTheme(iNativeContext), as
            // onBindData does.
            adaptTheme(iNativeContext)
            findViewById<TextView>(R.id.tvWriteReview).setOnClickListener {
                handleCommentCommit(findViewById<StarBar>(R.id.starBar).totalMark)
            }
            findViewById<StarBar>(R.id.starBar).setStarClickListener(null)
        } else if (TextUtils.equals("cancel", detailCommentEvent.type)
            && TextUtils.equals(appId, detailCommentEvent.tag)) {
            // A cancel only clears the stars; hasComment and the listeners stay as they were.
            findViewById<StarBar>(R.id.starBar).setScore(0)
        }
    }

    override fun getReviewNativeContext(): INativeFragmentContext<BaseFragment> {
        return iNativeContext
    }

    companion object {
        const val TAG = "RateAppView"
    }
}
