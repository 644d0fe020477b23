/*
 * Shows one game screenshot card: the image, optional tag, time and selling-point labels, and an
 * optional subscribe toggle. After inflation, onFinishInflate finds the child views. onBindData
 * then reads the bean, writes tracking parameters onto its ref infos and calls loadImg, which
 * sizes and loads the image and then sets up the labels and button through initGameNodeInfoConfig.
 * The handleSubscribe flag holds the subscribed state: a click on the button starts either the
 * subscribe request or the unsubscribe confirm dialog through SubscribeAppManager, and their
 * callbacks flip the flag and redraw the button. iNativeContext and screenShotData are lateinit,
 * so onBindData must run before any click, getItemRefInfoInterface or isInstalledApp read.
 */
package com.xiaomi.appuniverse.business_ui.detail.view.screenshot

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.VideoAndScreenshotUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.DetailNodeCardConfig
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.OnUnsubscribeConfirmListener
import com.xiaomi.appuniverse.common.utils.RequestSubscribeCallback
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.common.utils.subscribeFailText
import com.xiaomi.appuniverse.common.utils.unsubscribeFailText
import com.xiaomi.appuniverse.common.utils.unsubscribeNotSupportText
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.widget.MarketImageView
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Needs a layout that contains the five child ids looked up in onFinishInflate; binding and
 * analytics come from IBindable and ISimpleAnalyticInterface.
 */
class GameNodeScreenShotImageItemView(context: Context, attrs: AttributeSet?) : FrameLayout(
    context, attrs
), IBindable, ISimpleAnalyticInterface {
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    private lateinit var screenShotImageItemView: MarketImageView
    private lateinit var tvTag: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvFeature: TextView
    private lateinit var tvSubscribe: TextView
    /**
     * True means subscribed. initSubscribeButton seeds it from config.isSubscribe, subscribe
     * success sets it to true, and both subscribe error and unsubscribe success set it to false.
     * An unsubscribe error leaves it unchanged.
     */
    var handleSubscribe = AtomicBoolean(false)


    private lateinit var screenShotData: DetailVideoAndScreenshot

    /**
     * Derived from the view height in loadImg; Glide receives it only when the page's "external"
     * extra param is "true".
     */
    private var itemWidth = 0

    /**
     * The cast throws ClassCastException for any other bean type. The pos string is built from
     * componentType and ordinal: componentType "card" with ordinal 2 gives "card.video_2". It goes
     * onto the bean, its optional refInfo (flag false) and its itemRefInfo (flag true).
     */
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        screenShotData = data as DetailVideoAndScreenshot
        this.iNativeContext = iNativeContext
        val packageName = iNativeContext.pageRefInfo.getTransmitParam("packageName")
        val pos = data.componentType + ".video_" + screenShotData.ordinal
        screenShotData.pos = pos
        screenShotData.refInfo?.addPos(pos, false)
        screenShotData.initItemPosition(position)
        // Local OneTrack params copied from the node card config may be null when the bean has no
        // detailNodeCardConfig.
        val itemRefInfo = screenShotData.itemRefInfo
        itemRefInfo.addPos(pos, true)
        itemRefInfo.addLocalOneTrackParams("package_name", packageName)
        itemRefInfo.addLocalOneTrackParams("item_position", position)
        itemRefInfo.addLocalOneTrackParams(
            "online_state",
            screenShotData.detailNodeCardConfig?.isOnline
        )
        itemRefInfo.addLocalOneTrackParams(
            "subscribe_type",
            screenShotData.detailNodeCardConfig?.type
        )
        itemRefInfo.addLocalOneTrackParams("asset_serve_id", screenShotData.assetId)
        val appId = screenShotData.appId
        // itemRefInfo gets an app id only when the bean carries one.
        if (appId != null) {
            itemRefInfo.addAppId(appId)
        }
        screenShotData.initItemPosition(position)
        iNativeContext.themeConfig?.let {
            adaptTheme(it)
        }
        // Must come after iNativeContext is assigned above, because loadImg and the label setup
        // both read pageRefInfo.
        loadImg(data, position, screenShotImageItemView)
    }

    /**
     * Reading any of these views before inflation finishes throws
     * UninitializedPropertyAccessException.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        screenShotImageItemView = findViewById(R.id.screenShotImgItem)
        tvTag = findViewById(R.id.tvTag)
        tvTime = findViewById(R.id.tvTime)
        tvFeature = findViewById(R.id.tvFeature)
        tvSubscribe = findViewById(R.id.tvGameSubscribe)
    }

    /**
     * Throws if called before the first onBindData.
     */
    override fun getItemRefInfoInterface(): DetailVideoAndScreenshot {
        return screenShotData
    }

    /**
     * true gives the subscribed look: 50% white text on the unsubscribe background. false restyles
     * only when the config has a subscribeEntrance, so otherwise the previous style stays.
     */
    private fun setSubscribeBtnStyle(flag: Boolean) {
        if (flag) {
            tvSubscribe.setTextColor(
                resources.getColor(
                    R.color.white_50_transparent
                )
            )
            tvSubscribe.background =
                resources.getDrawable(R.drawable.app_detail_game_node_unsubscribe_text_bg)
        } else {
            val nodeCardConfig = screenShotData.detailNodeCardConfig
            if (nodeCardConfig != null && nodeCardConfig.subscribeEntrance != null) {
                tvSubscribe.setTextColor(
                    resources.getColor(
                        R.color.white_100_transparent
                    )
                )
                tvSubscribe.background =
                    resources.getDrawable(R.drawable.app_detail_game_node_subscribe_text_bg)
            }
        }
    }

    /**
     * Subscribed shows the fixed subscribed string. Otherwise the config's subscribeEntrance text
     * is used, and a missing config or entrance leaves the old text. The style is updated in every
     * case.
     */
    private fun updateSubscribeButton(flag: Boolean) {
        if (flag) {
            tvSubscribe.text = AppGlobals.getString(R.string.subscribed_btn_text)
        } else {
            val config = screenShotData.detailNodeCardConfig
            if (config != null) {
                val subscribeEntrance = config.subscribeEntrance
                if (subscribeEntrance != null) {
                    tvSubscribe.text = subscribeEntrance
                }
            }
        }
        setSubscribeBtnStyle(flag)
    }

    /**
     * Computed on each read. It is false when the page has no packageName transmit param or
     * PkgUtils finds no package info for it.
     */
    private val isInstalledApp: Boolean
        get() {
            val packageName = iNativeContext.pageRefInfo.getTransmitParam("packageName")
            return packageName != null && PkgUtils.getPackageInfo(packageName, 0) != null
        }

    /**
     * The branch is picked from the flag before the request starts. The tracking name is read
     * again after the handler returns, so it reflects whatever a callback may have changed by
     * then. Tracking happens only when the context is a BaseActivity.
     */
    private fun initListeners(iNativeContext: INativeFragmentContext<BaseFragment>) {
        tvSubscribe.setOnClickListener {
            if (!handleSubscribe.get()) {
                handleSubscribe(iNativeContext)
            } else {
                handleUnsubscribe(iNativeContext)
            }
            val activity =
                if (context is BaseActivity) context as BaseActivity else null
            activity?.let {
                SubscribeAppManager.manager
                    .trackButtonClickEvent(
                        activity,
                        false,
                        if (!handleSubscribe.get()) "update_subscribe_button" else "update_subscribe_button_cancel",
                        genClickParam()
                    )
            }
        }
    }

    /**
     * Does nothing when pageRefInfo is null. The value may be null when the bean has no node card
     * config.
     */
    private fun addSubscribeTypeParam(pageRefInfo: RefInfo?) {
        pageRefInfo?.addSourceOneTrackParams(
            "subscribe_type",
            screenShotData.detailNodeCardConfig?.type
        )
    }

    /**
     * Adds nodeId (converted to Long) and subscribeType only when present. It returns the same
     * object it was given, so callers here ignore the result.
     */
    private fun addRequestParams(pageRefInfo: RefInfo?): RefInfo? {
        val nodeCardConfig = screenShotData.detailNodeCardConfig
        if (nodeCardConfig != null) {
            nodeCardConfig.nodeId?.toLong()
                ?.let { pageRefInfo?.addExtraParam("nodeId", it) }
            val type = nodeCardConfig.type
            if (type != null) {
                pageRefInfo?.addExtraParam("subscribeType", type)
            }
        }
        return pageRefInfo
    }

    /**
     * Works on pageRefInfo.clone() rather than the page's own ref info. The request and the click
     * tracking run only when the clone and the AppInfo for packageName are both non-null;
     * otherwise the click does nothing but the listener's tracking.
     */
    private fun handleSubscribe(iNativeContext: INativeFragmentContext<BaseFragment>) {
        val packageName = iNativeContext.pageRefInfo.getTransmitParam("packageName")
        val pageRefInfo = iNativeContext.pageRefInfo.clone()
        addSubscribeTypeParam(pageRefInfo)
        addRequestParams(pageRefInfo)
        val activity =
            if (context is BaseActivity) context as BaseActivity else null
        OneTrackAnalyticUtils.addAssetListParams(pageRefInfo)
        val appInfo = AppInfo.getByPackageName(packageName)
        if (pageRefInfo != null && appInfo != null) {
            SubscribeAppManager.manager.subscribe(
                activity, appInfo, pageRefInfo, false,
                object : RequestSubscribeCallback() {
                    // Resets the flag, so the button text set earlier stays on the unsubscribed
                    // state.
                    override fun onError(errorCode: Int) {
                        handleSubScribeError(errorCode)
                        handleSubscribe.set(false)
                    }

                    // The flag is set before the redraw so the button shows the subscribed text.
                    // The success toast is built from the node type, the current install state and
                    // the local OneTrack params.
                    override fun onSuccess() {
                        handleSubscribe.set(true)
                        updateSubscribeButton(handleSubscribe.get())
                        val toastConfig = DetailGameNodeToastConfig(
                            screenShotData.detailNodeCardConfig?.type,
                            isInstalledApp,
                            genLocalParamOneTrack()
                        )
                        SubscribeAppManager.manager.handleSubScribeSuccess(
                            activity!!,
                            toastConfig = toastConfig
                        )
                    }
                })
            // Added after the subscribe request is issued, so only the click tracking below
            // carries button_word.
            pageRefInfo.addLocalOneTrackParams(
                "button_word",
                OneTrackAnalyticUtils.getButtonWord(packageName)
            )
            DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(pageRefInfo)
        }
    }

    /**
     * Holds three keys, subscribe_type, package_name and oneTrackRef, any of which may be null.
     */
    private fun genLocalParamOneTrack(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["subscribe_type"] = screenShotData.detailNodeCardConfig?.type
        val packageName = iNativeContext.pageRefInfo.getTransmitParam("packageName")
        map["package_name"] = packageName
        map["oneTrackRef"] = iNativeContext.pageRefInfo.ref
        return map
    }

    /**
     * item_name follows the same flag rule as the event name in the click listener, and it is read
     * at the moment this map is built.
     */
    private fun genClickParam(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["subscribe_type"] = screenShotData.detailNodeCardConfig?.type
        map["online_state"] = screenShotData.detailNodeCardConfig?.isOnline
        map["item_type"] = screenShotData.appItemType
        val name =
            if (!handleSubscribe.get()) "update_subscribe_button" else "update_subscribe_button_cancel"
        map["item_name"] = name
        map["oneTrackRef"] = iNativeContext.pageRefInfo.ref
        map["asset_serve_id"] = screenShotData.assetId
        return map
    }

    /**
     * Does nothing when info or pageRef is null. On success the flag drops to false and the button
     * returns to the entrance text and style.
     */
    private fun unsubscribe(activity: BaseActivity, info: AppInfo?, pageRef: RefInfo?) {
        if (info != null) {
            if (pageRef == null) return
            SubscribeAppManager.manager.unsubscribe(
                activity, info, pageRef,
                object : RequestSubscribeCallback() {
                    override fun onSuccess() {
                        handleSubscribe.set(false)
                        updateSubscribeButton(handleSubscribe.get())
                    }

                    // The flag is left as it was, so the button keeps showing the subscribed
                    // state.
                    override fun onError(errorCode: Int) {
                        handleUnsubscribeError(errorCode)
                    }
                })
        }
    }

    /**
     * The first argument is always false here, and the shown text depends only on errorCode.
     */
    private fun handleSubScribeError(errorCode: Int) {
        MarketApp.showToast(subscribeFailText(false, errorCode), Toast.LENGTH_SHORT)
    }

    /**
     * Throws if no AppInfo exists for the package. The dialog is shown only when the context is a
     * BaseActivity. The click is tracked right away, whatever the user later picks in the dialog.
     */
    private fun handleUnsubscribe(iNativeContext: INativeFragmentContext<BaseFragment>) {
        val packageName = iNativeContext.pageRefInfo.getTransmitParam("packageName")
        val pageRef = iNativeContext.pageRefInfo.clone()
        val info = AppInfo.getByPackageName(packageName)!!
        if (context is BaseActivity) {
            val activity = context as BaseActivity
            val toastConfig = DetailGameNodeToastConfig(
                screenShotData.detailNodeCardConfig?.type,
                isInstalledApp,
                genLocalParamOneTrack()
            )
            SubscribeAppManager.manager.showUnsubscribeConfirmDialog(
                activity, info, pageRef!!,
                object : OnUnsubscribeConfirmListener {
                    override fun onNegative() {}
                    // Request params are added only on confirm, so dismissing the dialog leaves
                    // pageRef without subscribe_type or nodeId.
                    override fun onPositive() {
                        addSubscribeTypeParam(pageRef)
                        addRequestParams(pageRef)
                        unsubscribe(activity, info, pageRef)
                    }

                    // Negative and cancel both leave the flag and the button untouched.
                    override fun onCancel() {}
                },
                toastConfig
            )
        }
        pageRef?.addLocalOneTrackParams(
            "button_word",
            OneTrackAnalyticUtils.getButtonWord(packageName)
        )
        DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(pageRef)
    }

    /**
     * Error code 2 gets the not-supported text; every other code gets the generic unsubscribe
     * failure text.
     */
    private fun handleUnsubscribeError(errorCode: Int) {
        if (2 == errorCode) {
            MarketApp.showToast(
                unsubscribeNotSupportText(
                    false
                ),
                Toast.LENGTH_SHORT
            )
        } else {
            MarketApp.showToast(unsubscribeFailText(false), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Throws if videoData is null. Labels are only ever made visible here: with a non-null tag,
     * all three are shown even when onlineTime or sellingPoint is null. Nothing in this method
     * hides them again.
     */
    private fun initGameNodeInfoConfig(videoData: DetailVideoAndScreenshot?) {
        val detailNodeCardConfig = videoData!!.detailNodeCardConfig
        if (detailNodeCardConfig != null) {
            if (detailNodeCardConfig.tag != null) {
                tvTag.text = detailNodeCardConfig.tag
                tvTag.visibility = VISIBLE
                tvTime.text = detailNodeCardConfig.onlineTime
                tvTime.visibility = VISIBLE
                tvFeature.text = detailNodeCardConfig.sellingPoint
                tvFeature.visibility = VISIBLE
            }
            if (detailNodeCardConfig.subscribeEntrance != null) {
                // Entrance type 0 always shows the button, type 1 only for an installed app
                if (detailNodeCardConfig.subscribeEntranceType == 0 ||
                    (detailNodeCardConfig.subscribeEntranceType == 1 && isInstalledApp)
                ) {
                    // Setting the listener on each qualifying bind replaces the previous one
                    // instead of stacking another.
                    initSubscribeButton(detailNodeCardConfig)
                    initListeners(iNativeContext)
                }
            }
        }
    }

    /**
     * A null isSubscribe counts as not subscribed.
     */
    private fun initSubscribeButton(config: DetailNodeCardConfig?) {
        if (config != null) {
            tvSubscribe.visibility = VISIBLE
            handleSubscribe.set(config.isSubscribe == true)
            updateSubscribeButton(handleSubscribe.get())
        }
    }

    /**
     * Reassigns screenShotData from data, with the same cast rule as onBindData.
     */
    private fun loadImg(
        data: BaseNativeBean?,
        position: Int,
        view: MarketImageView?
    ) {
        screenShotData = data as DetailVideoAndScreenshot
        val firstItemHeight = iNativeContext.pageRefInfo.getTransmitParam("firstItemHeight")
        // A non-empty firstItemHeight transmit param is parsed with toInt. Otherwise the height
        // comes from VideoAndScreenshotUtil for index 0.
        val viewHeight: Int = if (!firstItemHeight.isNullOrEmpty()) {
            firstItemHeight.toInt()
        } else {
            val context = AppGlobals.getContext()
            VideoAndScreenshotUtil.getVideoAndScreenshotHeight(
                screenShotData, 0, context
            )
        }
        itemWidth = VideoAndScreenshotUtil.calculateViewWidth(viewHeight, screenShotData)
        val extraInfo = GlideUtil.LoadExtraInfo()
        extraInfo.setOverridePercentage(GlideUtil.getOverridePercentage())
        // Explicit target dimensions go to Glide only on external pages; otherwise only the
        // override percentage and proportional load apply.
        if ("true" == iNativeContext.pageRefInfo.getExtraParam("external")) {
            extraInfo.setViewHeight(viewHeight)
            extraInfo.setViewWidth(itemWidth)
        }
        extraInfo.setProportionalLoad(true)
        GlideUtil.load(
            context, view,
            UriUtils.getImageUrl(data.thumbnail, data.screenshot, 720, 720, 80),
            R.drawable.shape_app_detail_video_round_bg,  // loading Drawable
            R.drawable.shape_app_detail_video_round_bg,  // error Drawable
            resources.getDimensionPixelSize(R.dimen.app_detail_detail_img_video_corner),  // 增加图片圆角
            1,
            resources.getColor(R.color.color_15_transparent),
            extraInfo
        )
        // Labels and the subscribe button are set up after the load is requested, so they follow
        // every image bind.
        initGameNodeInfoConfig(screenShotData)
    }
}
