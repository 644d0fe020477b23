/*
 * A tile in a horizontal app list that opens an installed app when tapped. It tries the item's
 * referral deeplink first and falls back to the package's launch intent. performClickAction gets
 * the launch intent and passes it to tryOpenApp, then reports the outcome to OneTrack and ad
 * analytics. tryOpenApp, jumpDeeplinkFail and startLaunchActivity each emit launch start, success
 * or fail events through onAdClickOpenTrack, which passes them on only for ad apps.
 * onFinishInflate stores backgroundDrawable, and onTouchEvent recolours it to show the pressed
 * state.
 */
package com.xiaomi.appuniverse.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.service.AppActiveStatService
import com.xiaomi.appuniverse.util.getTouchColorIgnoreForceDark
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TextUtils

import java.util.HashMap

class HorizontalUnActiveAppListItem : CommonAppItem {
    private var hintDot: ImageView? = null
    /**
     * Null when the background resource is not a GradientDrawable, and the touch recolouring then
     * does nothing.
     */
    private var backgroundDrawable: GradientDrawable? = null
    private var tvName: TextView? = null

    private val TAG: String = "HorizontalUnActiveAppListItem"

    constructor(context: Context) : this(context, null){}

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle){}

    override fun onFinishInflate() {
        super.onFinishInflate()
        hintDot = findViewById(R.id.hint_dot)
        tvName = findViewById(R.id.name)
        val drawable = ContextCompat.getDrawable(context, R.drawable.native_radius_background)
        // setColor exists only on GradientDrawable, so any other drawable type is dropped and the
        // view's background ends up null.
        backgroundDrawable = if (drawable is GradientDrawable) {
            drawable
        } else {
            null
        }
        backgroundDrawable?.setColor(DarkUtils.getBackgroundColorAdaptDark())
        background = backgroundDrawable
        // In elder mode the name is forced to 24sp, overriding whatever size the layout gives it.
        if (ElderChecker.isElderMode()) {
            tvName?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        }
    }

    override fun performClickAction() {
        var refInfo : RefInfo? = null
        var keyValues: HashMap<String, Any?>? = null
        var startIntentSuccess: Boolean
        // Nothing is opened or tracked unless the item, its appInfo, its package name and a launch
        // intent are all present; an app with no launch intent is silently ignored.
        if (mRecommendAppInfo != null && mRecommendAppInfo!!.appInfo != null) {
            var packageName = mRecommendAppInfo!!.appInfo!!.packageName
            if (packageName != null) {
                val intent: Intent? = LocalAppManager.getManager().getLaunchIntent(packageName)
                if (intent != null) {
                    refInfo = mRecommendAppInfo!!.refInfo
                    // The item's own RefInfo is used when present, otherwise RefInfo.EMPTY_REF,
                    // and the outerTraceId extra param is added to whichever one is used.
                    if (refInfo == null) {
                        refInfo = RefInfo.EMPTY_REF
                    }

                    refInfo.addExtraParam(
                        "outerTraceId",
                        mRecommendAppInfo!!.appInfo!!.outerTraceId
                    )

                    AppActiveStatService.recordAppLaunch(packageName, refInfo)
                    val deepLink = refInfo!!.getExtDeeplink()
                    Log.i(TAG, "performClickAction startIntent current deeplink : $deepLink")
                    // startIntentSuccess is true only when the deeplink itself opened; any
                    // fallback to the launch intent yields false even if that launch worked.
                    startIntentSuccess = tryOpenApp(intent, refInfo)
                    // return_result is reported only for deeplink items, so for plain launches
                    // keyValues stays null and adds nothing to the events below.
                    if (!deepLink.isNullOrEmpty()) {
                        keyValues = HashMap<String, Any?>()
                        keyValues["return_result"] = startIntentSuccess
                    }
                    if (mRecommendAppInfo != null) {
                        val localOneTrackParams = mRecommendAppInfo!!.refInfoV2
                        OneTrackAnalyticUtils.trackDownload(
                            mRecommendAppInfo!!.appInfo,
                            "APP_INSTALL_OPEN",
                            localOneTrackParams,
                            keyValues
                        )
                        // When createOneTrackParams returns null, both the click event and the ad
                        // CLICK event are skipped, but the APP_INSTALL_OPEN event above has
                        // already been sent.
                        val params = OneTrackAnalyticUtils.createOneTrackParams(mRecommendAppInfo!!.refInfoV2)
                        if (params != null) {
                            params["click_area"] = "none_button"
                            if (keyValues != null) {
                                params.putAll(keyValues)
                            }
                            OneTrackAnalyticUtils.trackEvent("click", params)
                            AnalyticsUtils.trackEvent(
                                "CLICK", mRecommendAppInfo!!.getRef(),
                                mRecommendAppInfo!!.analyticParams.add(
                                    "oneTrackParams",
                                    mRecommendAppInfo!!.refInfoV2.localOneTrackParams
                                )
                            )
                        }
                    }

                }
            }
        }


    }

    /**
     * Left empty; this item reports its click events from performClickAction instead.
     */
    override fun onTrackClick() {}

    private fun onAdClickOpenTrack(event: String, refInfo: RefInfo) {
        val recommendAppInfo =  mRecommendAppInfo
        if (recommendAppInfo != null) {
            if(isADApp(refInfo.getExtraParam("ad"))) {
                recommendAppInfo.trackAnalyticsEvent(event)
            }
        }
    }

    /**
     * True only for the exact string "1"; null, empty or any other value counts as not an ad.
     */
    private fun isADApp(ads: String?): Boolean {
        return !TextUtils.isEmpty(ads) && ads == "1"
    }

    // Opens the deeplink when there is one, otherwise falls back to the launch intent
    private fun tryOpenApp(launchIntent: Intent, itemRefInfo: RefInfo): Boolean {
        var success: Boolean
        // With no deeplink the launch intent is started directly, and false is returned whatever
        // startLaunchActivity achieved.
        if (TextUtils.isEmpty(itemRefInfo.getExtDeeplink())) {
            onAdClickOpenTrack("APP_LAUNCH_START_PACKAGENAME", itemRefInfo)
            startLaunchActivity(launchIntent, itemRefInfo)
            success = false
        } else {
            // Events are labelled as deeplink ones unless the operate flag is the string "true".
            // For example, with the flag "true" a successful deeplink open still logs
            // APP_LAUNCH_START_PACKAGENAME and then APP_LAUNCH_SUCCESS_PACKAGENAME.
            val useAdDpUpload = !"true".equals(itemRefInfo.getIsDpLinkFromOperate())
            Log.i(TAG, "useAdDpUpload : $useAdDpUpload")
            onAdClickOpenTrack(if (useAdDpUpload) "APP_LAUNCH_START_DEEPLINK" else "APP_LAUNCH_START_PACKAGENAME", itemRefInfo)
            try {
                var intent = Intent("android.intent.action.VIEW", Uri.parse(itemRefInfo.getExtDeeplink()))
                // Checking for a handler first sends an unresolvable deeplink to the fallback
                // instead of letting startActivity throw.
                if (PkgUtils.isIntentAvailable(intent)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // NEW_TASK lets startActivity work even when the view's context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    onAdClickOpenTrack(if (useAdDpUpload) "APP_LAUNCH_SUCCESS_DEEPLINK" else "APP_LAUNCH_SUCCESS_PACKAGENAME", itemRefInfo)
                    success = true
                } else {
                    success = jumpDeeplinkFail(launchIntent, itemRefInfo, useAdDpUpload)
                }
            } catch (e: Exception) {
                success = jumpDeeplinkFail(launchIntent, itemRefInfo, useAdDpUpload)
            }
        }
        return success
    }

    /**
     * Logs the deeplink failure, then tries the plain launch, which logs its own success or fail
     * event, so an ad app gets two events here; returns false in every case.
     */
    private fun jumpDeeplinkFail(launchIntent: Intent, refInfo: RefInfo, useAdDpUpload: Boolean): Boolean {
        onAdClickOpenTrack(if (useAdDpUpload) "APP_LAUNCH_FAIL_DEEPLINK" else "APP_LAUNCH_FAIL_PACKAGENAME", refInfo)
        startLaunchActivity(launchIntent, refInfo)
        return false
    }

    private fun startLaunchActivity(launchIntent: Intent, refInfo: RefInfo) {
        // Launch failures are swallowed and show up only as ad events, so callers never see an
        // exception from here.
        try {
            context.startActivity(launchIntent)
            onAdClickOpenTrack("APP_LAUNCH_SUCCESS_PACKAGENAME", refInfo)
        } catch (e: java.lang.Exception) {
            onAdClickOpenTrack("APP_LAUNCH_FAIL_PACKAGENAME", refInfo)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        // Pressed look: the drawable is recoloured on down and restored on up or cancel, while
        // other actions leave the colour as it is.
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                this.backgroundDrawable?.setColor(getTouchColorIgnoreForceDark())
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                this.backgroundDrawable?.setColor(DarkUtils.getBackgroundColorAdaptDark())
            }
        }
        // Delegating to super keeps the default View touch handling, including clicks.
        return super.onTouchEvent(motionEvent)
    }

    fun setUnreadHint(isShow: Boolean) {
        hintDot?.visibility = if (isShow) View.VISIBLE else View.GONE
        // setPadding replaces all four paddings: the right side becomes 8dp while the dot shows
        // and 0 when it is hidden, and the other sides always become 0.
        tvName?.setPadding(0, 0, if (isShow) ResourceUtils.dp2px(8f) else 0, 0)
    }
}
