/*
 * Shows one app as a floating mini card with its icon, title, subtitle and a download or subscribe
 * action button, all built from the app detail carried in an intent. The intent constructor reads
 * the package, ref info and app detail extras and adds tracking params to the ref info, then calls
 * initViews. initViews binds the views, loads the icon, reports exposure and sets up either the
 * subscribe or the download button, chosen by isSubscribeApp. The ref info is shared state read by
 * analytics, click tracking and the button bindings, so it must be filled before initViews runs.
 * The close button, swipe gestures and the detail link all leave through FloatWindowManager.
 */
package com.xiaomi.appuniverse.ui.floatminicard

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.IDetailButton
import com.xiaomi.appuniverse.business_ui.detail.refresh
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeButton
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeCallback
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.subscribeDialogTitle
import com.xiaomi.appuniverse.data.AppDownloadService
import com.xiaomi.appuniverse.data.AutoDownloadManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.FloatCardConfig
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.ui.UnlockActivity
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.ViewUtils

import org.json.JSONObject

/**
 * Most page-level UIContext callbacks further down are empty overrides; the card only supplies
 * analytics, ref info and connection params.
 */
open class FloatMiniCardLayoutV2 : FrameLayout, IFloatCardLayout, View.OnClickListener, UIContext<Context>, IDetailButton {
    /**
     * Set only from the "app_detail" extra; initViews and both button setup paths read it.
     */
    protected lateinit var mAppDetailV3: AppDetailV3
    private lateinit var mActionButton: ActionContainer
    protected var mAppDetail: TextView? = null
    /**
     * Both flags come straight from the intent and are forwarded to the detail intent unchanged,
     * including when they are null.
     */
    private var mBackToSource: Boolean? = null
    private var mCallingPkgName: String? = null
    private var mClose: ImageView? = null
    private var mContext: Context? = null
    private var mData: Uri? = null
    private var mFromExternal: Boolean? = null
    protected var mIcon: ImageView? = null
    private lateinit var mIntent: Intent
    private var mMiBrand: TextView? = null
    private var mPkgName: String? = null
    protected var mRefInfo: RefInfo? = null
    private var mRootView: FrameLayout? = null
    protected var mSubTitle: TextView? = null
    protected var mTitle: TextView? = null
    /**
     * Holds SystemClock.elapsedRealtime, so it is milliseconds since boot and can only be compared
     * with values from the same boot.
     */
    private var showTime: Long = 0
    /**
     * Copied from the caller package; the download button is bound only when it is non-null, and a
     * subscribe success passes it to removeFloatCardByDisplayTime.
     */
    private var mArrangeOwner: String? = null
    private var mAppClientId: String? = null
    private var mPageRef: String? = null
    private var mSourcePackage: String? = null

    private fun dismiss(windowManager : FloatWindowManager) {
        windowManager.doFinish(false)
    }

    companion object {
        private const val TAG = "FloatMiniCardLayoutV2"
    }

    /**
     * Builds on the global context instead of taking one from the caller.
     */
    constructor(intent: Intent) : super(AppGlobals.getContext()) {
        this.mContext = AppGlobals.getContext()
        this.mIntent = intent
        val extras = intent.extras
        this.mPkgName = extras?.getString("packageName")
        this.mData = intent.data
        this.mRefInfo = extras?.getParcelable<RefInfo>("refInfo")
        // The !! throws NullPointerException when extras are missing or lack "app_detail", so
        // every intent must carry it.
        this.mAppDetailV3 = extras?.getParcelable<AppDetailV3>("app_detail")!!
        // A missing "external" flag reads as true and a missing "back" flag reads as false.
        this.mFromExternal = ExtraParser.getBooleanFromIntent(intent, "external", true)
        this.mBackToSource = ExtraParser.getBooleanFromIntent(intent, "back", false)
        mRefInfo?.let {
            this.mCallingPkgName = it.getExtraParam("callerPackage")
            this.mArrangeOwner = this.mCallingPkgName
            this.mAppClientId = it.getExtraParam("appClientId")
            this.mPageRef = it.getExtraParam("pageRef")
            this.mSourcePackage = it.getExtraParam("sourcePackage")
            // The delivery ad type is added only when both the app info and its ext ad type are
            // non-null.
            mAppDetailV3.appInfo?.extAdType?.let { extAdType ->
                it.addDeliveryAdType(extAdType)
            }
            it.addLocalOneTrackParams("detail_message", "main")
            it.refresh(mAppDetailV3.dmGrantResult)
            it.addTransmitParam("thumbnail", mAppDetailV3.thumbnail)
            // ad_id is added to the local tracking params only for external launches.
            if (isFromExternal()) {
                it.addLocalOneTrackParams("ad_id", mAppDetailV3.appInfo?.adId)
            }
            // The param is added only when the intent has the key, so launches without it report
            // nothing instead of the -1 fallback.
            if (ExtraParser.isKeyExistInIntent(intent, "emiLandingPageExp")) {
                it.addLocalOneTrackParams("emi_landing_page_exp", Integer.valueOf(ExtraParser.getIntFromIntent(intent, "emiLandingPageExp", -1)))
            }
        }
        // Called last because binding and tracking read the fields set above.
        initViews()
    }

    /**
     * Only the context is set here; the ref info, package name, app detail and intent stay unset.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.mContext = context
        initViews()
    }

    /**
     * Inflates the card, looks up its views and wires the click and swipe listeners;
     * setDismissListener must run after inflation because it collects the inflated children.
     */
    protected open fun bindViews() {
        val windowManager = FloatWindowManager.getInstance(mContext)

        // With a non-null root, inflate attaches the layout to this card and returns the root, so
        // every lookup below searches this card.
        val floatCardV2: View = LayoutInflater.from(mContext).inflate(R.layout.float_card_v2, this)
        ViewUtils.bindUIContext(floatCardV2, this)
        this.mRootView = floatCardV2.findViewById(R.id.floatCardRootView) as FrameLayout?
        this.mClose = floatCardV2.findViewById(R.id.float_close) as ImageView?
        this.mIcon = floatCardV2.findViewById(R.id.notification_icon) as ImageView?
        this.mTitle = floatCardV2.findViewById(R.id.notification_title) as TextView?
        this.mSubTitle = floatCardV2.findViewById(R.id.notification_subtitle) as TextView?
        this.mActionButton = floatCardV2.findViewById(R.id.download_progress_btn)
        this.mAppDetail = floatCardV2.findViewById(R.id.notification_app_detail) as TextView?
        this.mMiBrand = floatCardV2.findViewById(R.id.notification_provider) as TextView?
        this.mClose?.setOnClickListener(this)
        this.mAppDetail?.setOnClickListener(this)
        setDismissListener(windowManager)
    }

    override fun context(): Context {
        return getContext()
    }

    override fun createButtonAnalyticParams(): AnalyticParams {
        return getAnalyticsParams()
    }

    override fun createButtonRefInfo(): RefInfo {
        // Falls back to RefInfo.EMPTY_REF, so button code never receives null.
        return this.mRefInfo ?: RefInfo.EMPTY_REF
    }

    override fun getActionContainer(): ActionContainer {
        return this.mActionButton
    }

    override fun getAnalyticsParams(): AnalyticParams {
        // Common params plus package, caller, page ref, source package and the visible size from
        // getScreenSize; the ref info fields are merged in afterwards.
        val params: AnalyticParams = AnalyticParams.commonParams().addExt("packageName", this.mPkgName).addExt("callerPackage", getCallingPackage()).addExt("minicardType", "float").add("pageRef", getPageRef()).add("sourcePackage", getSourcePackage()).add("callerPackage", getCallingPackage()).add("screenSize", getScreenSize(), false)
        this.mRefInfo?.let { refInfo ->
            params.addAll(refInfo.extraParams)
            // Removed after addAll, so an extra param named reportParams never reaches the output.
            params.remove("reportParams")
            params.add("ref", refInfo.ref)
            params.add("refs", refInfo.refs)
            // A transmitted sid wins over an extra-param sid; with neither present, null is added.
            params.add("sid", refInfo.getTransmitParam("sid") ?: refInfo.getExtraParam("sid"))
            // An unparsable value is reported as null
            val useCache: Boolean? = refInfo.getTransmitParam("useCache")?.let { value ->
                try {
                    // toBoolean is true only for "true" in any letter case, so "yes" or "1" gives
                    // false.
                    value.toBoolean()
                } catch (e: NumberFormatException) {
                    Log.e("KtExtension", "toBooleanWithSafe catch exception= $e")
                    null
                }
            }
            params.add("useCache", useCache)
            params.add("oneTrackParam_localOneTrackParams", refInfo.localOneTrackParams)
        }
        return params
    }

    override fun getCallerPackage(): String {
        // Unlike getCallingPackage, this returns an empty string instead of null.
        return this.mCallingPkgName ?: ""
    }

    override fun getCallingPackage(): String? {
        return this.mCallingPkgName
    }

    override fun getPageConfig(): PageConfig {
        return PageConfig.get()
    }

    override fun getPageFeatures(): Map<String, Any> {
        // A new empty map on each call.
        return HashMap()
    }

    override fun getPageRef(): String? {
        return this.mPageRef
    }

    override fun getParamsForConnection(): Map<String, Any> {
        val params = HashMap<String, Any>()
        // pageRef or sourcePackage is left out if the ref info had no such value, or if there was
        // no ref info at all. It is also the case for the attribute-set constructor, which never
        // sets either field.
        mPageRef?.let { pageRef -> params.put("pageRef", pageRef) }
        mSourcePackage?.let { sourcePackage -> params.put("sourcePackage", sourcePackage) }
        // Locale language and country, for example "en" and "US".
        params.put("la", this.resources.configuration.locale.language)
        params.put("co", this.resources.configuration.locale.country)
        return params
    }

    override fun getPkgName(): String {
        return this.mPkgName ?: ""
    }

    override fun getPositionOnBottom(): Int {
        return dp2Px(29.09f)
    }

    override fun getPositionOnTop(): Int {
        return dp2Px(1.81f)
    }

    override fun getRefInfo(): RefInfo? {
        return this.mRefInfo
    }

    /**
     * The global visible rect in pixels goes to px2dp for each side; a rect from left 10 to right
     * 310 gives 300 px of width before conversion.
     */
    fun getScreenSize(): JSONObject {
        val screenSize = JSONObject()
        val rect = Rect()
        if (getGlobalVisibleRect(rect)) {
            screenSize.put("width", ResourceUtils.px2dp(rect.right - rect.left))
            screenSize.put("height", ResourceUtils.px2dp(rect.bottom - rect.top))
        } else {
            // The card is not visible on screen, so zero is reported for both sides.
            screenSize.put("width", 0)
            screenSize.put("height", 0)
        }
        return screenSize
    }

    override fun getShowTime(): Long {
        return this.showTime
    }

    override fun getSourcePackage(): String? {
        return this.mSourcePackage
    }

    override fun getString(resId: Int): String {
        return context.getString(resId)
    }

    /**
     * Download layout: the detail link is shown and the brand hidden, then the title, size text
     * and button colors are set and the button is bound. Auto-download and the auto deep link
     * follow when the grant result allows them.
     */
    protected open fun initDownloadView() {
        val appDetailV3 = this.mAppDetailV3
        this.mAppDetail?.setVisibility(View.VISIBLE)
        this.mMiBrand?.setVisibility(View.GONE)
        (this.mActionButton.getLayoutParams() as LinearLayout.LayoutParams).topMargin = dp2Px(18.18f)
        this.mSubTitle?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.09f)
        this.mTitle?.text = appDetailV3.appInfo?.displayName
        // A null APK size is formatted as zero bytes.
        this.mSubTitle?.text = TextUtils.getByteString(appDetailV3.appInfo?.apkSize ?: 0L)
        setFloatDownloadContainerColor(this.mActionButton)
        // With no arrange owner the button is neither bound nor given click listeners.
        this.mArrangeOwner?.let { arrangeOwner ->
            mActionButton.bindDetailCardDownload(appDetailV3.appInfo?.convertToAppInfo(), this.mRefInfo, arrangeOwner, null)
            initDownloadBtnClickListeners()
        }
        appDetailV3.dmGrantResult?.let { dmGrantResult ->
            val isDownloadState = AppDownloadService.DOWNLOAD == ExtraParser.getIntFromIntent(this.mIntent, "floatCardStateType", AppDownloadService.DOWNLOAD)
            if (AutoDownloadManager.canAutoDownloadDm(dmGrantResult) && isDownloadState) {
                // This return leaves initDownloadView entirely, so the auto deep link step below
                // is skipped as well.
                val itemAction = this.mActionButton.itemAction ?: return
                this.mActionButton.helper.handleAutoDownload(itemAction)
            }
            // Needs the external flag to be exactly true, so null fails here even though
            // isFromExternal treats null as true.
            if (supportLoadAutoDeepLink()) {
                this.mRefInfo?.let {
                    `it`.setDmGrantAutoLoadDeeplink(true)
                    `it`.addOpenType("manual")
                    // Missing sid and pos get the placeholders "null" and "floatCard_0" before the
                    // launch.
                    if (TextUtils.isEmpty(this.mRefInfo?.getSId())) {
                        `it`.addSId("null")
                    }
                    if (TextUtils.isEmpty(this.mRefInfo?.getPos())) {
                        `it`.addPos("floatCard_0", false)
                    }
                    // The deep link launch runs in an async task, not on the calling thread.
                    ThreadUtils.runInAsyncTask {
                        AppDetailUtils.tryLaunchFloatCardAutoDeeplink(this.mAppDetailV3, this.mActionButton)
                    }
                }
            }
        }
    }

    /**
     * bindViews must come first because the icon and button setup need the bound views; the !! on
     * mIcon throws if the layout has no icon view.
     */
    protected open fun initViews() {
        bindViews()
        AppDetailUtils.displayAppIcon(getContext(), this.mIcon!!, this.mAppDetailV3, dp2Px(50.9f), dp2Px(10.9f))
        trackExpose()
        if (this.mAppDetailV3.isSubscribeApp()) {
            initSubscribeView()
        } else {
            initDownloadView()
        }
    }

    override fun isFromExternal(): Boolean {
        // A missing flag counts as external.
        return this.mFromExternal ?: true
    }

    /**
     * Close looks up the existing window manager instance and does nothing if there is none; the
     * detail link goes to toAppDetail.
     */
    override fun onClick(view: View?) {
        val clickedId: Int? = view?.id
        if (clickedId == R.id.float_close) {
            val windowManager = FloatWindowManager.getInstance()
            if (windowManager != null) {
                dismiss(windowManager)
            }
        } else if (clickedId == R.id.notification_app_detail) {
            toAppDetail()
        }
    }

    /**
     * Open so subclasses can add to it; here it only records the cancel gesture.
     */
    protected open fun onSwipeDismiss() {
        trackClickCancel()
    }

    override fun recordShowTime() {
        this.showTime = SystemClock.elapsedRealtime()
    }

    /**
     * Each child from getAllChildren gets its own swipe listener over mRootView. Dismissal can
     * always happen, taps outside are ignored, and a completed swipe tracks the cancel, finishes
     * the window and hides the swiped view.
     */
    private fun setDismissListener(windowManager : FloatWindowManager) {
        val allChildren = windowManager.getAllChildren(this)
        if (allChildren.size > 0) {
            for (view in allChildren) {
                val touchListener = SwipeDismissTouchListener(this.mRootView, false, object : SwipeDismissTouchListener.DismissCallbacks {
                    override fun canDismiss(): Boolean {
                        return true
                    }

                    override fun onDismiss(view: View, token: Any?, direction: Int) {
                        onSwipeDismiss()
                        dismiss(windowManager)
                        // Hides the view after doFinish has been called.
                        view.visibility = View.GONE
                    }

                    override fun outside() {
                    }
                })
                view.setOnTouchListener(touchListener)
            }
        }
    }

    /**
     * Writes a fixed text size and fixed colors into the button's view config for the download
     * state.
     */
    private fun setFloatDownloadContainerColor(actionContainer : ActionContainer) {
        val baseViewConfig = actionContainer.baseViewConfig
        baseViewConfig.normalTextSize = this.resources.getDimension(R.dimen.sp_13_8181)
        baseViewConfig.btnBgFillColor = ColorUtils.stringToColorInt("#23b681")
        baseViewConfig.normalTextColor = ColorUtils.stringToColorInt("#ffffff")
        baseViewConfig.internalBackgroundColor = ColorUtils.stringToColorInt("#ffffff", "1A")
        baseViewConfig.progressBackgroundColor = ColorUtils.stringToColorInt("#0BAE73", "CC")
        baseViewConfig.textDownloadColor = ColorUtils.stringToColorInt("#23b681")
        baseViewConfig.installingBgColor = ColorUtils.stringToColorInt("#ffffff", "1A")
        baseViewConfig.textInstallColor = ColorUtils.stringToColorInt("#23b681")
        baseViewConfig.textEndColor = ColorUtils.stringToColorInt("#ffffff")
    }

    /**
     * Subscribe styling: border width 2, text style 1, plus fixed colors for the subscribed and
     * not-subscribed states.
     */
    private fun setFloatSubscribeContainerColor(actionContainer : ActionContainer) {
        val baseViewConfig = actionContainer.baseViewConfig
        baseViewConfig.normalTextSize = this.resources.getDimension(R.dimen.sp_13_8181)
        baseViewConfig.borderWidth = 2f
        baseViewConfig.normalTextStyle = 1
        baseViewConfig.subscribeNormalTextColor = ColorUtils.stringToColorInt("#23b681")
        baseViewConfig.subscribeBackgroundColor = ColorUtils.stringToColorInt("#ffffff", "1a")
        baseViewConfig.subscribedNormalTextColor = ColorUtils.stringToColorInt("#636363")
        baseViewConfig.subscribedBackgroundColor = ColorUtils.stringToColorInt("#ffffff", "14")
        baseViewConfig.subscribeBorderTextColor = ColorUtils.stringToColorInt("#23b681")
        baseViewConfig.subscribedBorderTextColor = ColorUtils.stringToColorInt("#ffffff", "14")
    }

    /**
     * All three must hold: the external flag is true, the app detail supports it, and the helper's
     * ref info has a non-empty autoDeeplink.
     */
    private fun supportLoadAutoDeepLink(): Boolean {
        return this.mFromExternal == true && this.mAppDetailV3.supportAutoLoadDeepLink() &&
                !TextUtils.isEmpty(this.mActionButton.helper.refInfo?.autoDeeplink)
    }

    /**
     * Before the start, the grant result's style data is swapped for jumpDetailUiConfig; it is
     * restored at the end, while fromDetailJump stays true.
     */
    private fun toAppDetail() {
        trackClick()
        val appDetailIntent = AppDetailActivityInner.getAppDetailIntent(this.mContext!!)
        val oldStyle = this.mAppDetailV3.dmGrantResult?.styleInfoCheck?.data
        this.mAppDetailV3.dmGrantResult?.styleInfoCheck?.data = this.mAppDetailV3.jumpDetailUiConfig
        this.mAppDetailV3.fromDetailJump = true
        appDetailIntent.putExtra("app_detail", this.mAppDetailV3)
        // Hands on the caller package, keyed by this card's hashCode.
        BaseActivity.transferCallingPackage(appDetailIntent, hashCode(), getCallingPackage())
        appDetailIntent.putExtra("back", this.mBackToSource)
        appDetailIntent.putExtra("minicardType", "float")
        appDetailIntent.putExtra("external", this.mFromExternal)
        appDetailIntent.data = this.mData
        // If a detail activity is already in the task, it is brought to the top, and the
        // activities above it are removed.
        appDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        UnlockActivity.tryUnlockAndStartIntent(this.mContext, appDetailIntent)
        // The card is dismissed after the start request, then the style data is put back.
        FloatWindowManager.getInstance(this.mContext).doDismiss()
        this.mAppDetailV3.dmGrantResult?.styleInfoCheck?.data = oldStyle
    }

    /**
     * Click events are only tracked when ref info exists, the same as the cancel and expose events
     * below.
     */
    private fun trackClick() {
        val refInfo = this.mRefInfo
        if (refInfo != null) {
            val params = HashMap<String, Any>()
            params.put("item_type", "app_info")
            params.put("item_name", "app_info")
            OneTrackAnalyticUtils.trackEvent("click", params, refInfo)
        }
    }

    private fun trackClickCancel() {
        val refInfo = this.mRefInfo
        if (refInfo != null) {
            val params = HashMap<String, Any>()
            params.put("click_area", "cancel_gesture")
            OneTrackAnalyticUtils.trackEvent("click", params, refInfo)
        }
    }

    /**
     * An expose event is always sent when ref info exists; internal ads also send a native view
     * event.
     */
    protected fun trackExpose() {
        val refInfo = this.mRefInfo
        if (refInfo != null) {
            OneTrackAnalyticUtils.trackEvent("expose", null, refInfo)
            if (this.mAppDetailV3.isInternalAd()) {
                trackViewEvent(refInfo)
            }
        }
    }

    private fun trackViewEvent(refInfo : RefInfo) {
        // If createItemParams returns null, nothing is tracked; otherwise the card's analytics
        // params are merged in before sending.
        val itemParams = NativeAnalyticUtils.createItemParams(refInfo, false)
        if (itemParams != null) {
            itemParams.addAll(getAnalyticsParams(), false)
            NativeAnalyticUtils.trackNativeViewEvent(itemParams)
        }
    }

    override fun getString(resId: Int, vararg args: Any?): String {
        return context.getString(resId, *args)
    }

    private fun initDownloadBtnClickListeners() {
        val extDeeplink = this.mRefInfo?.extDeeplink
        // Calls the four-argument overload with index 0 when an ext deep link exists and -1 when
        // not, plus the intent's data string and the app's package name.
        initDownloadBtnClickListeners(extDeeplink, if (extDeeplink != null) 0 else -1, this.mIntent.dataString, this.mAppDetailV3.appInfo?.packageName)
    }

    /**
     * Empty override; lifecycle callbacks are neither stored nor called.
     */
    override fun addLifeCycleCallback(callback: LifeCycleObserverCallback) {
    }

    override fun getPageTag(): String? {
        return null
    }

    override fun loadInnerTabPage(pageTag: String?, subPageTag: String?) {
    }

    override fun notifyDataChangeFromFe(jsonStr: String?) {
    }

    override fun removeLifeCycleCallback(callback: LifeCycleObserverCallback) {
    }

    /**
     * Empty override, so starting an activity through this UIContext does nothing.
     */
    override fun startActivity(intent: Intent) {
    }

    override fun unsubscribeForFloat() {
    }

    /**
     * Subscribe layout: the detail link is hidden and the brand shown, and the brief text is used
     * as the subtitle. An app that is already subscribed gets the subscribed title and tips
     * instead.
     */
    private fun initSubscribeView() {
        val appDetailV3 = this.mAppDetailV3
        this.mAppDetail?.setVisibility(View.GONE)
        this.mMiBrand?.setVisibility(View.VISIBLE)
        this.mSubTitle?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.9f)
        this.mTitle?.text = appDetailV3.appInfo?.displayName
        this.mSubTitle?.text = appDetailV3.appInfo?.briefShow
        (this.mActionButton.getLayoutParams() as LinearLayout.LayoutParams).topMargin = dp2Px(17.45f)
        if (appDetailV3.appInfo?.subscribeState == AppInfo.AppSubscribeState.SUBSCRIBED.state) {
            this.mTitle?.text = subscribeDialogTitle(appDetailV3.appInfo?.isFollowTextType)
            this.mSubTitle?.text = this.resources.getString(R.string.float_subscribe_tips)
        }
        setFloatSubscribeContainerColor(this.mActionButton)
        this.mActionButton.rebind(appDetailV3.appInfo?.convertToAppInfo(), this.mRefInfo)
        // The subscribe callback is attached only when the bound action is a SubscribeButton;
        // errors are ignored in both directions.
        if (this.mActionButton.itemAction is SubscribeButton) {
            val subscribeButton = this.mActionButton.itemAction as SubscribeButton
            AppDetailUtils.setSubscribeCallback(subscribeButton, object : SubscribeCallback {
                override fun handleSubScribeError(code: Int) {
                }

                override fun handleSubScribeSuccess() {
                    // The card removal runs on the callback's own thread; only the text changes
                    // below are posted to the main thread.
                    FloatWindowManager.getInstance(this@FloatMiniCardLayoutV2.context).removeFloatCardByDisplayTime(this@FloatMiniCardLayoutV2.mArrangeOwner, FloatCardConfig.get().displayTime, true)
                    ThreadUtils.runOnMainThread {
                        mTitle?.text = subscribeDialogTitle(appDetailV3.appInfo?.isFollowTextType)
                        mSubTitle?.text = resources.getString(R.string.float_subscribe_tips)
                    }
                }

                override fun handleUnsubscribeError(code: Int) {
                }

                override fun handleUnsubscribeSuccess() {
                    ThreadUtils.runOnMainThread {
                        mTitle?.text = resources.getString(R.string.float_subscribe_already_canceled)
                        mSubTitle?.text = resources.getString(R.string.float_subscribe_again_in_mimarket)
                    }
                }
            }, JSONParser.get().objectToJSON(appDetailV3.appInfo?.convertToAppInfo()))
        }
        val dmGrantResult = appDetailV3.dmGrantResult
        // Auto-subscribe runs only when a grant result exists and the manager allows it for that
        // result.
        if (dmGrantResult != null && SubscribeAppManager.getManager().canAutoSubscribeDm(dmGrantResult)) {
            this.mActionButton.helper.handleAutoSubscribe()
        }
    }
}
