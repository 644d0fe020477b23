/*
 * Builds the service section of the "mine" page: entry rows for reservations, collection,
 * comments, account, feedback, share invitation and the hobby chooser, plus red count badges on
 * three of them. After inflation, onFinishInflate looks up the child views, attaches click
 * handlers and sets the badges from the login state. onBindData stores the fragment context and a
 * MineSummaryData. refreshUserFeatureView turns that data into badge text and backgrounds, and
 * onResume runs the login-dependent badge update again. Click handlers and trackEvent/trackEventV2
 * read the shared nativeContext, so analytics is skipped until a context has been set.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.view

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.feedback.FeedbackActivity
import com.xiaomi.appuniverse.business_ui.main.mine.ShareInvitationHelper
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.MineTrackUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.MineSummaryData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.MarketApi
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback
import com.xiaomi.appuniverse.ui.UserHobbyChooserActivity
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.xmsf.account.LoginManager
import org.json.JSONObject
import java.util.HashMap

/**
 * 常见功能模块：预约、收藏、评论、账户、反馈等入口。
 */
class MineServiceView(context: Context, attributeSet: AttributeSet)
    : RelativeLayout(context, attributeSet), IBindable, INestedAnalyticInterface,
        LifeCycleObserverCallback, ICompatViewContext {

    private var favoritesJumpJson: JSONObject? = null
    /**
     * Cache for the reservation page's jump JSON, built on the first reservation click and reused
     * by every later click.
     */
    private var reservationJumpJson: JSONObject? = null
    private var messageJumpJson: JSONObject? = null
    /**
     * The login-gated click handlers cast this to Activity, so those handlers depend on
     * getActivityContext returning an Activity.
     */
    private val activityContext = getActivityContext(context, 0, 2)

    // 我的预约
    private var mSubscribeAppView: RelativeLayout? = null

    // 我的收藏
    private var mMineCollection: RelativeLayout? = null

    // 我的评论
    private var mMineComment: RelativeLayout? = null

    // 我的账户
    private var mMineAccount: LinearLayout? = null
    private var mAppFeedback: LinearLayout? = null
    private var mLlShareInvitation: LinearLayout? = null
    private var mTvInvitationRemainingTimes: TextView? = null
    private var mHobbyChooserView: LinearLayout? = null
    /**
     * Last summary bound through onBindData; it is null until then, and while it is null
     * refreshUserFeatureView changes nothing.
     */
    private var mineSummaryData: MineSummaryData? = null
    private var mTvSubscribeNum: TextView? = null
    private var mTvCollectionNum: TextView? = null
    private var mTvCommentNum: TextView? = null
    /**
     * Set by setFragmentContext or onBindData; while null, click and exposure tracking do nothing
     * and the share helper receives a null uiContext.
     */
    private var nativeContext: INativeFragmentContext<BaseFragment>? = null
    val fragmentContext: INativeFragmentContext<BaseFragment>?
        get() = this.nativeContext

    fun setFragmentContext(fragmentContext: INativeFragmentContext<BaseFragment>) {
        nativeContext = fragmentContext
    }

    /**
     * initView must run before initListeners, because the listeners are attached only to views
     * that initView found; initViewState then sets the badges using those same views.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        initListeners()
        initViewState()
    }

    /**
     * Re-checks login on resume so badges update after the user logs in or out on another screen.
     */
    override fun onResume() {
        super.onResume()
        initViewState()
    }

    /**
     * Each handler is attached only if its view id was present in the inflated layout; rows that
     * are missing get no handler.
     */
    private fun initListeners() {
        if (mSubscribeAppView != null) {
            mSubscribeAppView!!.setOnClickListener { v ->
                LoginManager.getManager().checkLoginAction(activityContext as Activity) {
                    // Builds the JSON once: a localized title plus a local page URL, which is
                    // passed unchanged to MarketApi.loadPage.
                    if (reservationJumpJson == null) {
                        val jsonObject = JSONObject()
                        jsonObject.put("title", (activityContext as Activity).resources.getString(R.string.mine_subscribed_title))
                        jsonObject.put("url", "file://mine-subscribed.html?ad=0&sid=&refs=mine_subscribed&newUser=&activedTimeInterval=8361930432&bottomTab=true&feReload=false&loadingViewTimeout=10000000")
                        reservationJumpJson = jsonObject
                    }
                    MarketApi.loadPage(reservationJumpJson, activityContext)
                }
                // Runs after checkLoginAction returns, separately from the login callback, so the
                // click is tracked whether or not the page is opened.
                trackEvent("mineReservationClick")
            }
        }
        if (mMineCollection != null) {
            mMineCollection!!.setOnClickListener {
                // The collection row only shows a toast and records a click; the comment row below
                // shows the same toast without tracking.
                MarketApp.showToast("应用视界暂未开放该功能！", Toast.LENGTH_SHORT)
                trackEvent("mineFavoritesClick")
            }
        }
        if (mMineComment != null) {
            mMineComment!!.setOnClickListener { MarketApp.showToast("应用视界暂未开放该功能！", Toast.LENGTH_SHORT) }
        }
        if (mMineAccount != null) {
            mMineAccount!!.setOnClickListener { v ->
                LoginManager.getManager().checkLoginAction(activityContext as Activity) {
                    try {
                        val intent = Intent()
                        // Opens an activity in another package by its explicit component; if
                        // starting it throws, the exception is only logged at info level.
                        intent.component = ComponentName("com.xiaomi.account", "com.xiaomi.account.ui.AccountSettingsActivity")
                        activityContext.startActivity(intent)
                    } catch (e: Exception) {
                        Log.i(TAG, "start AccountSettingsActivity error " + e.message)
                    }
                }
                // The tracked event name is the clicked view's tag as a string; a row without a
                // tag records nothing.
                v.tag?.let { trackEvent(it.toString()) }
            }
        }
        mAppFeedback?.run {
            mAppFeedback?.setOnClickListener { v ->
                val intent = Intent(this@MineServiceView.context, FeedbackActivity::class.java)
                // With network use allowed by the user agreement, feedback opens directly;
                // otherwise the same intent is handed to the agreement launcher.
                if (UserAgreement.allowConnectNetwork())
                    this@MineServiceView.context.startActivity(intent)
                else
                    UserAgreement.launchUserAgreementActivity(this@MineServiceView.context, intent, 0, false)
            }
        }
        if (mLlShareInvitation != null) {
            mLlShareInvitation!!.setOnClickListener { v ->
                mLlShareInvitation?.let { ShareInvitationHelper.onShareInvitationClick(nativeContext?.uiContext, it, mTvInvitationRemainingTimes) }
            }
        }
        if (mHobbyChooserView != null) {
            mHobbyChooserView?.setOnClickListener { v ->
                val intent = Intent(context, UserHobbyChooserActivity::class.java)
                if (UserAgreement.allowConnectNetwork()) {
                    context.startActivity(intent)
                } else {
                    UserAgreement.launchUserAgreementActivity(context, intent, 0, false)
                }
                // Tracked with trackEventV2, not trackEvent, so it goes only through
                // OneTrackAnalyticUtils with the page reference info.
                trackEventV2("click")
            }
        }
    }

    private fun initView() {
        mSubscribeAppView = findViewById(R.id.mine_app_subscribe)
        mMineCollection = findViewById(R.id.mine_app_collect)
        mMineComment = findViewById(R.id.mine_app_comment)
        mMineAccount = findViewById(R.id.mine_account)
        mAppFeedback = findViewById(R.id.mine_app_feedback)
        mTvSubscribeNum = findViewById(R.id.mine_subscribe_num)
        mTvCollectionNum = findViewById(R.id.mine_collect_num)
        mTvCommentNum = findViewById(R.id.mine_comment_num)
        mLlShareInvitation = findViewById(R.id.mine_share_invitation)
        mTvInvitationRemainingTimes = findViewById(R.id.mine_invitation_remaining_times)
        mHobbyChooserView = findViewById(R.id.mine_hobby_chooser)
        // Compares against the string "true", so any other switch value, including null, takes the
        // hidden branch.
        if (ExperimentManager.getShareInvitationSwitch() == "true") {
            //显示分享邀请功能
            ShareInvitationHelper.showShareInvitationTip(activityContext, this
                    , mLlShareInvitation, mTvInvitationRemainingTimes)
            mLlShareInvitation?.run { mLlShareInvitation?.visibility = View.VISIBLE }
            mTvInvitationRemainingTimes?.run { mTvInvitationRemainingTimes?.text = ShareInvitationHelper.getRemainingTimesText(context) }
            //按钮样式的设置
            val isEnableShareInvitation = ShareInvitationHelper.isEnableShareInvitation()
            // Enabled state comes from ShareInvitationHelper, separately from visibility, so the
            // row can be shown but disabled.
            ShareInvitationHelper.setEnableLlShareInvitation(mLlShareInvitation, isEnableShareInvitation)
            //按钮的曝光统计
            ShareInvitationHelper.trackInvitationBtnExposeEvent()
        } else {
            //不显示分享邀请功能
            mLlShareInvitation?.run { mLlShareInvitation?.visibility = View.GONE }
        }
        // The hobby entry's visibility is set once at inflation; onBindData reads the same flag to
        // decide whether to send its exposure event.
        if (ExperimentManager.getMinePageHobbyEntrance()) {
            mHobbyChooserView?.run { visibility = View.VISIBLE }
        } else {
            mHobbyChooserView?.run { visibility = View.GONE }
        }
    }

    private fun initViewState() {
        // Only a return value of exactly 1 counts as logged in; every other value leads to the
        // logout state.
        if (LoginManager.getManager().hasLogin() != 1) {
            setViewLogoutState()
        } else {
            refreshUserFeatureView()
        }
    }

    /**
     * 刷新服务模块的数据
     */
    private fun refreshUserFeatureView() {
        // Each badge is shown only for a positive count and capped in the text: for example, a
        // subscribeNum of 150 shows "99" with the wide background, and 7 shows "7" with the oval
        // background.
        mineSummaryData?.run {
            // 设置预约功能数量 null >0 <=0
            if (subscribeNum != null) {
                val num = subscribeNum!!.toInt()
                if (num > 0) {
                    mTvSubscribeNum?.text = if (num <= 99) num.toString() else "99"
                    mTvSubscribeNum?.visibility = View.VISIBLE
                    setUpdateButtonRedCount(mTvSubscribeNum, num)
                } else {
                    mTvSubscribeNum?.visibility = View.GONE
                }
            } else {
                mTvSubscribeNum?.visibility = View.GONE
            }
            // 设置收藏功能数量
            if (favoriteNum != null) {
                val num = favoriteNum!!.toInt()
                if (num > 0) {
                    mTvCollectionNum?.text = if (num <= 99) num.toString() else "99"
                    mTvCollectionNum?.visibility = View.GONE
                    setUpdateButtonRedCount(mTvCollectionNum, num)
                } else {
                    mTvCollectionNum?.visibility = View.GONE
                }
            } else {
                mTvCollectionNum?.visibility = View.GONE
            }

            // 设置回复功能数量
            val num = (likeCount?.toInt() ?: 0) + (replyCount?.toInt()
                    ?: 0) + (feedbackCount?.toInt() ?: 0)
            // Missing parts count as zero: likeCount 3, replyCount null and feedbackCount 2 give
            // 5, which shows "5" on an oval badge.
            if (num > 0) {
                mTvCommentNum?.text = if (num <= 99) num.toString() else "99"
                mTvCommentNum?.visibility = View.VISIBLE
                setUpdateButtonRedCount(mTvCommentNum, num)
            } else {
                mTvCommentNum?.visibility = View.GONE
            }
        }
    }

    /**
     * Counts below 10 use the oval red-dot drawable and counts of 10 or more use the wider one,
     * each picked through DarkUtils for dark mode.
     */
    private fun setUpdateButtonRedCount(textView: TextView?, updateCount: Int) {
        if (updateCount < 10) {
            textView?.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.action_badge_oval_reddot_bg, R.drawable.action_badge_oval_reddot_bg_dark))
        } else {
            textView?.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.action_badge_reddot_bg, R.drawable.action_badge_reddot_bg_dark))
        }
    }

    /**
     * Hides only the subscribe and collection badges; the comment badge keeps whatever state it
     * had before.
     */
    private fun setViewLogoutState() {
        mTvSubscribeNum?.visibility = View.GONE
        mTvCollectionNum?.visibility = View.GONE
    }

    /**
     * Does nothing unless both nativeContext and its analyticsParams are non-null.
     */
    private fun trackEvent(event: String) {
        nativeContext?.analyticsParams?.let { analyticsParams ->
            val manager = LoginManager.getManager()
            //add "hasLogin"
            analyticsParams.addExt("hasLogin", manager.isUserLogin)
            // addExt writes "hasLogin" into the context's own params object, so that value stays
            // on it for later events that use the same params.
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", event, analyticsParams)

            //one track
            nativeContext?.let { fragmentContext ->
                val eventInfo = HashMap<String, Any?>()
                eventInfo["item_name"] = event
                eventInfo["card_title"] = "my_bar"
                // Also sends a OneTrack click, with the event name as item_name and the fixed card
                // title "my_bar".
                MineTrackUtil.trackOneTrackClick(fragmentContext, eventInfo)
            }
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        TODO("Not yet implemented")
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        nativeContext = iNativeContext
        if (ExperimentManager.getMinePageHobbyEntrance()) {
            trackEventV2("expose")
        }

        // Only a MineSummaryData that is not equal to the stored one triggers a refresh, so
        // binding the same data again does not rebuild the badges; this refresh does not check
        // login.
        if (data is MineSummaryData && data != mineSummaryData) {
            mineSummaryData = data
            refreshUserFeatureView()
        }
    }

    /**
     * mine_hobby_chooser 按钮的曝光和点击事件
     */
    private fun trackEventV2(evenType: String) {
        nativeContext?.let { nativeContext ->
            HashMap<String, Any>().run {
                this["item_name"] = "interest_btn"
                this["item_type"] = "button"
                // Only "expose" and "click" send an event; any other type builds the map but sends
                // nothing.
                when (evenType) {
                    "expose" -> OneTrackAnalyticUtils.trackEvent("expose",
                            this, nativeContext.pageRefInfo)

                    "click" -> OneTrackAnalyticUtils.trackEvent("click",
                            this, nativeContext.pageRefInfo)
                }
            }
        }
    }

    companion object {
        private const val TAG = "MineServiceView"
    }

    /**
     * These lifecycle callbacks only call LifeCycleObserverCallback's defaults and add no behavior
     * of their own.
     */
    override fun onCreate() {
        super<LifeCycleObserverCallback>.onCreate()
    }

    override fun onStart() {
        super<LifeCycleObserverCallback>.onStart()
    }

    override fun onPause() {
        super<LifeCycleObserverCallback>.onPause()
    }

    override fun onStop() {
        super<LifeCycleObserverCallback>.onStop()
    }

    override fun onDestroy() {
        super<LifeCycleObserverCallback>.onDestroy()
    }
}
