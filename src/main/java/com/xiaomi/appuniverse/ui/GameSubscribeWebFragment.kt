/*
 * Shows a web page and overlays a subscribe or download button for one app, fetched by the "appId"
 * argument, at the bottom of the web frame. onCreateView reads the arguments, builds the button
 * colours and prepares refInfo with referral and tracking parameters. onViewCreated then starts
 * the fetch, whose callback caches the app, posts the button onto the frame and adds item-level
 * tracking values to refInfo. refInfo is shared state: pageRefInfo creates it lazily, and
 * initRefInfo assigns that same object back and extends it. Exposure and view-duration events are
 * sent on start/select and stop/unselect, linked through showTime, and refreshData repeats the
 * fetch until one succeeds.
 */
package com.xiaomi.appuniverse.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.xiaomi.appuniverse.business_ui.base.NativeBasePagerFragment
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.shouldUseSubscribeButton
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.ResultCallback
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject
import java.util.HashMap
import kotlin.math.roundToInt

class GameSubscribeWebFragment : WebViewLazyLoadFragment() {

    companion object {
        const val TAG = "GameSubscribeWebFragment"
    }

    /**
     * Assigned in initThemeConfig during onCreateView and read by initActionContainer, so the
     * button must not be built before onCreateView has run.
     */
    lateinit var themeConfig: ThemeConfig
    var refInfo: RefInfo? = null
    /**
     * Replaced in onCreateView by the "appId" argument, which may be null; fetchAppInfo does
     * nothing while it is null or empty.
     */
    var appId: String? = ""
    /**
     * Becomes true only when a response carries a non-null app, and stays true after the view is
     * destroyed; refreshData reads it.
     */
    var hasFetchedAppInfo = false
    /**
     * Kept only so onDestroyView can cancel the pending request's callback.
     */
    var appInfoConnection: Connection? = null
    var appInfo: AppInfo? = null
    var buttonLayout: LinearLayout? = null
    var actionContainer: ActionContainer? = null
    /**
     * elapsedRealtime taken on start/select; trackViewEvent subtracts it to get the duration.
     */
    var showTime: Long = 0

    /**
     * Built once on first use by getInvariantParams and then reused for every getAnalyticsParams
     * call.
     */
    @Volatile
    private var invariantParams: AnalyticParams? = null

    /**
     * Runs from onViewCreated and from refreshData. On a non-null result it caches the app, builds
     * the button and adds item parameters to refInfo; a null result leaves the flag false so a
     * later refresh tries again.
     */
    private fun fetchAppInfo() {
        if (TextUtils.isEmpty(appId)) {
            Log.e(TAG, "fetchAppInfo -> appId is empty")
            return
        }
        appInfoConnection = AppInfo.getFromServerById(appId, null, object :
            ResultCallback<AppInfo.GetAppInfoResponse> {
            override fun onResult(response: AppInfo.GetAppInfoResponse) {
                appInfo = response.appInfo
                if (appInfo != null) {
                    hasFetchedAppInfo = true
                    AppInfo.cacheOrUpdate(appInfo)
                    // context is null once the fragment is detached; then no button is built, but
                    // the flag and tracking parameters are still set.
                    context?.let { initActionContainer(it, appInfo!!) }
                    refInfo?.addLocalOneTrackParams(getLocalOneTrackParams(appInfo!!))
                }
            }
        })
    }

    /**
     * Reading pageRefInfo here creates refInfo if it does not exist yet, so the stored "ref" is
     * the page's own ref.
     */
    private fun getInvariantParams(): AnalyticParams {
        if (invariantParams == null) {
            val params = NativeAnalyticUtils.commonParams()
            params.add("ref", pageRefInfo.ref)
            invariantParams = params
        }
        return invariantParams!!
    }

    /**
     * Category and subcategory come from the first two category names. For example,
     * ["Games","RPG"] gives category Games and subcategory RPG, one name gives only category, and
     * an empty list gives neither.
     */
    private fun getLocalOneTrackParams(appInfo: AppInfo): NonNullMap<String, Any> {
        val params: NonNullMap<String, Any> = NonNullMap(HashMap<String, Any>())
        params.put("item_name", appInfo.displayName)
        params.put("item_id", appInfo.appId)
        params.put("item_type", appInfo.appInfoItemType)
        params.put("company", appInfo.developer)
        if (appInfo.categoryNames.size > 0) {
            params.put("category", appInfo.categoryNames[0])
        }
        if (appInfo.categoryNames.size > 1) {
            params.put("subcategory", appInfo.categoryNames[1])
        }
        params.put("tags", getTags(appInfo))
        params.put("package_name", appInfo.packageName)
        params.put("button_word", OneTrackAnalyticUtils.getButtonWord(appInfo.packageName))
        return params
    }

    /**
     * Returns "" when there is no parent or the parent is not a NativeBasePagerFragment.
     */
    private fun getParentRef(): String {
        val parent = parentFragment
        return if (parent is NativeBasePagerFragment) {
            (parent as NativeBasePagerFragment).pageRefInfo.ref
        } else {
            ""
        }
    }

    private fun getParentRefs(): String {
        val parent = parentFragment
        return if (parent is NativeBasePagerFragment) {
            (parent as NativeBasePagerFragment).pageRefInfo.refs
        } else {
            ""
        }
    }

    /**
     * Each tag name is followed by a comma, so tags A and B give "A,B,"; a null or empty tag list
     * gives "".
     */
    private fun getTags(appInfo: AppInfo): String {
        val builder = StringBuilder()
        val tags = appInfo.appTags
        if (tags != null && !tags.isEmpty()) {
            for (appTagBean in tags) {
                builder.append(appTagBean.tagName)
                builder.append(",")
            }
        }
        return builder.toString()
    }

    // Creates the action button once and pins it to the bottom of the frame.
    private fun initActionContainer(ctx: Context, appInfo: AppInfo) {
        // The block runs later on the frame's message queue, so the frame must exist when it runs;
        // ctx is captured from the fetch callback.
        frame!!.post {
            // Once a container exists, later calls keep the first binding and do not rebind it to
            // a newer appInfo.
            if (actionContainer == null) {
                actionContainer = ActionContainer(ctx, null)
                actionContainer!!.baseViewConfig.areaRadius = 20f.dp2Px().toFloat()
                actionContainer!!.baseViewConfig.normalTextSize = 15.3f.dp2Px().toFloat()
                // Chooses subscribe colours or download colours from the theme, and each branch
                // passes a different mode value to rebind.
                if (appInfo.shouldUseSubscribeButton(refInfo)) {
                    AppDetailUtils.setSubscribeContainerColor(actionContainer!!, appInfo, themeConfig)
                    actionContainer!!.rebind(
                        appInfo,
                        refInfo,
                        2
                    )
                } else {
                    AppDetailUtils.setDownloadContainerColor(actionContainer!!, themeConfig)
                    actionContainer!!.rebind(
                        appInfo,
                        refInfo,
                        5
                    )
                }
            }
            // The row is 43.3dp tall, anchored to the frame's bottom edge and lifted 20dp above
            // it.
            if (buttonLayout == null) {
                buttonLayout = LinearLayout(ctx)
                buttonLayout!!.setLayoutParams(
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        43.3f.dp2Px()
                    )
                )
                (buttonLayout!!.getLayoutParams() as FrameLayout.LayoutParams).gravity =
                    Gravity.BOTTOM
                (buttonLayout!!.getLayoutParams() as FrameLayout.LayoutParams).bottomMargin =
                    20f.dp2Px()
                // Zero width with weight 1 makes the button fill the row less 45dp on each side.
                val layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                layoutParams.weight = 1f
                layoutParams.marginStart = 45f.dp2Px()
                layoutParams.marginEnd = 45f.dp2Px()
                buttonLayout!!.addView(actionContainer, layoutParams)
                // Added as the frame's last child; initCompleted brings it to the front again
                // after the web view is set up.
                frame!!.addView(buttonLayout)
            }
        }
    }

    /**
     * pageRefInfo creates refInfo if needed and the result is assigned back to the same field.
     * Refs are added before analyticsParams is read, so the "refs" value copied below already
     * includes this page's suffix.
     */
    private fun initRefInfo() {
        refInfo = pageRefInfo
        refInfo?.let {
            val refs = initRefsForPage()
            it.addRefs(refs)
            val params: NonNullMap<String, Any> = NonNullMap(HashMap<String, Any>())
            params.put("oneTrackRef", getParentRef())
            params.put("oneTrackRefs", refs)
            params.put("oneTrackSubRef", "home_subscribe_game")
            it.addLocalOneTrackParams(params)
        }
        // getAnalyticsParams builds a new object on each read, and it also measures the frame
        // through screenSize.
        val params = analyticsParams
        refInfo?.let {
            it.addExtraParam("refs", params["refs"])
            it.addExtraParam("sid", params["sid"])
            it.addExtraParam("pageRef", params["pageRef"])
            it.addExtraParam("sourcePackage", params["sourcePackage"])
            it.addExtraParam("callerPackage", params["callerPackage"])
        }
    }

    /**
     * For parent refs "home" this gives "home-home_subscribe_game"; with no pager parent it gives
     * "-home_subscribe_game".
     */
    private fun initRefsForPage(): String {
        return getParentRefs() + "-home_subscribe_game"
    }

    private fun initThemeConfig() {
        val config = ConfigColor.themeConfig
        var paramValue: String?
        val detailHeadBanner = config.detailHeadBanner
        val backgroundColor = config.backgroundColor
        val topColor = config.categoryTopColor
        // The "btnColor" and "fontColor" arguments override the configured button and text
        // colours; every other colour comes from ConfigColor.
        paramValue = arguments?.getString("btnColor")
        val reserveColor = if (paramValue != null) paramValue else config.reserveColor
        val reservedColor = config.reservedColor
        val clickColor = config.stickOutColor
        paramValue = arguments?.getString("fontColor")
        val textColor = if (paramValue != null) paramValue else config.textColor
        themeConfig = ThemeConfig(
            detailHeadBanner,
            backgroundColor,
            topColor,
            reserveColor,
            reservedColor,
            clickColor,
            textColor
        )
    }

    private fun trackExposeEvent() {
        val params = HashMap<String, Any>()
        params["item_type"] = "button"
        OneTrackAnalyticUtils.trackEvent("expose", params, pageRefInfo)
    }

    private fun trackViewEvent() {
        val params = HashMap<String, Any>()
        params["item_type"] = "page"
        params["page_title"] = "home_subscribe_game"
        // Time since the last start/select, in milliseconds of elapsedRealtime.
        params["duration"] = SystemClock.elapsedRealtime() - showTime
        OneTrackAnalyticUtils.trackEvent("view", params, pageRefInfo)
    }

    fun createRefInfoOfPage(): RefInfo {
        return RefInfo("home_subscribe_game", -1)
    }

    /**
     * The invariant part is shared; page, source, session, refs and screen size are read fresh on
     * each call.
     */
    override fun getAnalyticsParams(): AnalyticParams {
        val analyticsParams = AnalyticParams().addAll(getInvariantParams())
        analyticsParams.add("pageRef", pageRef)
        analyticsParams.add("sourcePackage", sourcePackage)
        analyticsParams.add("callerPackage", callingPackage)
        analyticsParams.add("sid", sid)
        analyticsParams.add("refs", pageRefInfo.refs)
        analyticsParams.add("useCache", false)
        analyticsParams.add("screenSize", screenSize, false)
        return analyticsParams
    }

    /**
     * On first read it builds a RefInfo carrying crowd id, launch ref and launch source package.
     * It also carries from refs, but only when the page was not opened externally. Later reads
     * return the stored object, including one set by initRefInfo.
     */
    val pageRefInfo: RefInfo
        get() {
            if (refInfo == null) {
                val newRef: RefInfo = createRefInfoOfPage()
                val localOneTrackParams: NonNullMap<String, Any> = NonNullMap(HashMap<String, Any>())
                localOneTrackParams.put(
                    "crowd_id",
                    OneTrackParams.Companion.AppCommonParams.crowd_id
                )
                if (!isFromExternal) {
                    val fromData = FromDataManager.getCurFromData()
                    localOneTrackParams.put("from_ref", fromData.first)
                    localOneTrackParams.put("from_sub_ref", fromData.second)
                }
                localOneTrackParams.put("launch_ref", pageRef)
                localOneTrackParams.put(
                    "launch_source_package",
                    sourcePackage
                )
                newRef.addLocalOneTrackParams(localOneTrackParams)
                refInfo = newRef
            }
            return refInfo!!
        }

    // Visible size of the frame in dp, or 0x0 when it is not visible.
    val screenSize: JSONObject
        get() {
            val json = JSONObject()
            val rect = Rect()
            // getGlobalVisibleRect returns false when no part of the frame is visible on screen.
            if (this@GameSubscribeWebFragment.frame.getGlobalVisibleRect(rect)) {
                // For example, 1080 px at a density of 3 becomes 360.
                json.put("width", ResourceUtils.px2dp(rect.right - rect.left).roundToInt())
                json.put("height", ResourceUtils.px2dp(rect.bottom - rect.top).roundToInt())
            } else {
                json.put("width", 0)
                json.put("height", 0)
            }
            return json
        }

    val sid: String?
        get() {
            // A transmitted sid is preferred, and the extra parameter is used only when none was
            // transmitted.
            return pageRefInfo.getTransmitParam("sid") ?: pageRefInfo.getExtraParam(
                "sid"
            )
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // super is called first so the frame and web view setup exist before the callback and
        // analytics read them.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        appId = arguments?.getString("appId")
        addWebViewInitCallback(object : WebViewLazyLoadFragment.WebViewInitCallback {
            override fun initCompleted() {
                frame.bringChildToFront(buttonLayout)
                val settings = innerWebView.getSettings()
                // The web page is always loaded without the WebView cache.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
            }
        })
        // Theme colours come before refInfo setup, and both are ready before onViewCreated starts
        // the fetch.
        initThemeConfig()
        initRefInfo()
        return rootView
    }

    override fun onDestroyView() {
        if (appInfoConnection != null) {
            // Drops the pending request's callback, so a late response does not build a button for
            // a destroyed view.
            appInfoConnection!!.cancelCallback()
        }
        appInfoConnection = null
        // Clearing these makes initActionContainer build fresh views if the view is recreated and
        // fetched again.
        buttonLayout = null
        actionContainer = null
        super.onDestroyView()
    }

    override fun onStartAndSelect() {
        super.onStartAndSelect()
        // Marks the start of the visible period reported later by trackViewEvent.
        showTime = SystemClock.elapsedRealtime()
        this.trackExposeEvent()
    }

    override fun onStopOrUnselect() {
        super.onStopOrUnselect()
        this.trackViewEvent()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fetch starts only once the view exists, because its result posts the button onto the
        // frame.
        fetchAppInfo()
    }

    override fun refreshData() {
        super.refreshData()
        // Skipped after a successful fetch, so a refresh does not reload the app or add a second
        // button.
        if (!hasFetchedAppInfo) {
            fetchAppInfo()
        }
    }
}
