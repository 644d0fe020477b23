/*
 * Extends the detail-page video player with a game node card: a tag, an online time, a selling
 * point and a subscribe button. onBindData stores the bean and page context, then refreshViews
 * fills the card, pins the mute button to the top end corner and hides the fullscreen icon. The
 * subscription state is kept in handleSubscribe. It is seeded from the config on bind, flipped by
 * the subscribe and unsubscribe callbacks, and read by the click listener to choose the action and
 * the tracking event name. Both actions send a clone of the page RefInfo, enriched with the
 * subscribe type and node id, to SubscribeAppManager.
 */
package com.xiaomi.appuniverse.common.player

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.R.color
import com.xiaomi.appuniverse.R.drawable
import com.xiaomi.appuniverse.R.id
import com.xiaomi.appuniverse.business_ui.detail.view.screenshot.DetailGameNodeToastConfig
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.DetailNodeCardConfig
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils
import com.xiaomi.appuniverse.common.utils.OnUnsubscribeConfirmListener
import com.xiaomi.appuniverse.common.utils.RequestSubscribeCallback
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.subscribeFailText
import com.xiaomi.appuniverse.common.utils.unsubscribeFailText
import com.xiaomi.appuniverse.common.utils.unsubscribeNotSupportText
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.PkgUtils
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 详情页 预约视频播放器
 */
class PlayerViewGameNodeForDetail(context: Context, attrs: AttributeSet?) : PlayerViewForDetail(context, attrs) {

    private lateinit var tvTag: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvFeature: TextView
    private lateinit var tvSubscribe: TextView
    /**
     * Set only by onBindData with a DetailVideoAndScreenshot, as is iNativeContext below. Any
     * member that reads them before such a bind throws UninitializedPropertyAccessException.
     */
    private lateinit var videoData: DetailVideoAndScreenshot
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    /**
     * True while the app counts as subscribed. It picks subscribe or unsubscribe on click and
     * picks the button's text and style.
     */
    var handleSubscribe = AtomicBoolean(false)

    /**
     * Views are looked up once inflation is done, so the layout must contain these four ids.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        tvTag = findViewById(R.id.tvTag)
        tvTime = findViewById(R.id.tvTime)
        tvFeature = findViewById(R.id.tvFeature)
        tvSubscribe = findViewById(R.id.tvGameSubscribe)
    }

    /**
     * Overrides the icon resources the base player uses for its mute toggle.
     */
    init {
        muteImageRes = drawable.exo_mute
        voiceImageRes = drawable.exo_voice
    }

    /**
     * Beans of any other type are ignored here, so the card keeps whatever the previous matching
     * bind set.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        super.onBindData(iNativeContext, data, position)
        if (data !is DetailVideoAndScreenshot) {
            return
        }
        videoData = data
        this.iNativeContext = iNativeContext
        refreshViews()
    }

    private fun refreshViews() {
        initGameNodeInfoConfig()
        // Always passes the featured immersive list name, which sets TOP|END gravity and is not a
        // little-card name, so the button size is left as inflated.
        handleMuteLayout("nativeFeaturedHorizontalImmersiveVideoList")
        fullscreenIv.visibility = GONE
    }

    /**
     * False when the page has no "packageName" transmit param or PkgUtils finds no package info
     * for it.
     */
    private fun isInstalledApp(): Boolean {
        val packageName: String? = iNativeContext.pageRefInfo.getTransmitParam("packageName")
        return packageName != null && PkgUtils.getPackageInfo(packageName, 0) != null
    }

    private fun initGameNodeInfoConfig() {
        // Without a node config nothing is touched, and the views keep their layout visibility.
        val gameNodeInfoConfig = videoData.detailNodeCardConfig ?: return
        // Time and selling point are shown only together with a non-null tag. They may be set to
        // null text when the tag exists but they do not.
        gameNodeInfoConfig.tag?.let {
            tvTag.text = it
            tvTag.visibility = VISIBLE
            tvTime.text = gameNodeInfoConfig.onlineTime
            tvTime.visibility = VISIBLE
            tvFeature.text = gameNodeInfoConfig.sellingPoint
            tvFeature.visibility = VISIBLE
        }
        // No entrance text means no subscribe button and no click listener.
        gameNodeInfoConfig.subscribeEntrance ?: return

        // && binds tighter than ||. Type 0 always gets the button, while type 1 gets it only when
        // the app is installed. For example, type 1 with the package missing gets nothing.
        if (gameNodeInfoConfig.subscribeEntranceType == 0 || gameNodeInfoConfig.subscribeEntranceType == 1 && isInstalledApp()) {
            initSubscribeButton(gameNodeInfoConfig)
            initListeners(iNativeContext)
        }
    }

    private fun initSubscribeButton(gameNodeInfoConfig: DetailNodeCardConfig?) {
        if (gameNodeInfoConfig == null) {
            return
        }
        tvSubscribe.visibility = VISIBLE
        // A null isSubscribe counts as not subscribed.
        handleSubscribe.set(gameNodeInfoConfig.isSubscribe == true)
        updateSubscribeButton(handleSubscribe.get())
    }

    private fun initListeners(iNativeContext: INativeFragmentContext<BaseFragment>) {
        tvSubscribe.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!handleSubscribe.get()) {
                    handleSubscribe(iNativeContext)
                } else {
                    handleUnsubscribe(iNativeContext)
                }

                var baseActivity: BaseActivity? = null
                // Tracking is sent only when the view's context is a BaseActivity; the subscribe
                // action itself does not depend on this check.
                if (context is BaseActivity) {
                    baseActivity = context as BaseActivity?
                }
                if (baseActivity != null) {
                    // The event name is chosen from handleSubscribe as it stands right after the
                    // request was dispatched.
                    val eventName = if (!handleSubscribe.get()) EV_UPDATE_SUBSCRIBE_BUTTON else EV_UPDATE_SUBSCRIBE_BUTTON_CANCEL
                    SubscribeAppManager.getManager().trackButtonClickEvent(baseActivity, false, eventName, genClickParam())
                }
            }
        })
    }

    /**
     * Fails with a NullPointerException when AppInfo has no entry for the package. The activity
     * passed on may be null when the context is not a BaseActivity.
     */
    private fun handleSubscribe(iNativeContext: INativeFragmentContext<BaseFragment>) {
        val packageName = iNativeContext.pageRefInfo.getTransmitParam("packageName")
        val clone: RefInfo = iNativeContext.pageRefInfo.clone()
        addSubscribeTypeParam(clone)
        addRequestParams(clone)
        var activity: BaseActivity? = null
        if (context is BaseActivity) {
            activity = context as BaseActivity
        }
        // Asset list params are added to the clone before it is handed to the subscribe request.
        OneTrackAnalyticUtils.addAssetListParams(clone)
        SubscribeAppManager.getManager().subscribe(activity, AppInfo.getByPackageName(packageName)!!, clone, false, object : RequestSubscribeCallback() {
            override fun onSuccess() {
                handleSubscribe.set(true)
                updateSubscribeButton(handleSubscribe.get())
                // The success toast gets the node type, the install state and the local tracking
                // map.
                SubscribeAppManager.getManager().handleSubScribeSuccess(activity!!, false, DetailGameNodeToastConfig(videoData.detailNodeCardConfig?.type, isInstalledApp(), genLocalParamOneTrack()))
            }

            // The button is not redrawn on error, because it was never switched to the subscribed
            // look.
            override fun onError(code: Int) {
                handleSubScribeError(code)
                handleSubscribe.set(false)
            }
        })

        // The click is tracked whatever the request's outcome, using the same clone that went to
        // subscribe.
        clone.addLocalOneTrackParams("button_word", OneTrackAnalyticUtils.getButtonWord(packageName))
        DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(clone)
    }

    /**
     * Unsubscribing waits for a confirmation dialog, and only the positive choice adds the request
     * params and sends the request.
     */
    private fun handleUnsubscribe(iNativeContext: INativeFragmentContext<BaseFragment>) {
        val packageName = iNativeContext.pageRefInfo.getTransmitParam("packageName")
        val clone = iNativeContext.pageRefInfo.clone()

        val appInfo = AppInfo.getByPackageName(packageName)!!
        // With a non-BaseActivity context no dialog is shown, but the click below is still
        // tracked.
        if (context is BaseActivity) {
            val activity = context as BaseActivity
            SubscribeAppManager.getManager().showUnsubscribeConfirmDialog(
                activity, appInfo, clone,
                object : OnUnsubscribeConfirmListener {
                    override fun onPositive() {
                        addSubscribeTypeParam(clone)
                        addRequestParams(clone)
                        unsubscribe(activity, appInfo, clone)
                    }

                    override fun onCancel() {}
                    override fun onNegative() {}
                },
                DetailGameNodeToastConfig(videoData.detailNodeCardConfig?.type, isInstalledApp(), genLocalParamOneTrack())
            )
        }

        // Tracked on every click, even if the dialog is later cancelled.
        clone?.addLocalOneTrackParams("button_word", OneTrackAnalyticUtils.getButtonWord(packageName))
        DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(clone)
    }

    /**
     * On error the state stays true, so the button keeps its subscribed look.
     */
    private fun unsubscribe(activity: BaseActivity, appInfo: AppInfo?, clone: RefInfo?) {
        if (appInfo == null || clone == null) {
            return
        }
        SubscribeAppManager.getManager().unsubscribe(activity, appInfo, clone, object : RequestSubscribeCallback() {
            override fun onSuccess() {
                handleSubscribe.set(false)
                updateSubscribeButton(handleSubscribe.get())
            }

            override fun onError(code: Int) {
                handleUnsubscribeError(code)
            }
        })
    }

    private fun handleSubScribeError(code: Int) {
        MarketApp.showToast(subscribeFailText(false, code), Toast.LENGTH_SHORT)
    }

    private fun handleUnsubscribeError(code: Int) {
        // 2: unsubscribing is not supported
        if (2 == code) {
            MarketApp.showToast(unsubscribeNotSupportText(false), Toast.LENGTH_SHORT)
        } else {
            // Any code other than 2 gets the generic failure text.
            MarketApp.showToast(unsubscribeFailText(false), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Subscribed shows a fixed string. Otherwise it shows the config's entrance text, and if that
     * text is null the label is left as it was.
     */
    private fun updateSubscribeButton(isSubscribe: Boolean) {
        if (isSubscribe) {
            tvSubscribe.text = AppGlobals.getString(R.string.subscribed_btn_text)
        } else {
            val node: DetailNodeCardConfig? = videoData.detailNodeCardConfig
            if (node != null) {
                val text = node.subscribeEntrance
                if (text != null) {
                    tvSubscribe.text = text
                }
            }
        }
        setSubscribeBtnStyle(isSubscribe)
    }

    /**
     * The subscribed look is white at 50% on the unsubscribe background. The unsubscribed look is
     * applied only when an entrance text exists.
     */
    private fun setSubscribeBtnStyle(isSubscribe: Boolean) {
        if (isSubscribe) {
            tvSubscribe.setTextColor(resources.getColor(color.white_50_transparent))
            tvSubscribe.background = resources.getDrawable(drawable.app_detail_game_node_unsubscribe_text_bg)
        } else {
            videoData.detailNodeCardConfig?.let {
                it.subscribeEntrance?.let { _ ->
                    tvSubscribe.setTextColor(resources.getColor(color.white_100_transparent))
                    tvSubscribe.background = resources.getDrawable(drawable.app_detail_game_node_subscribe_text_bg)
                }
            }
        }
    }

    /**
     * Gravity depends on the component name, and unknown names leave it unchanged. The
     * layoutParams object is changed in place without a requestLayout call here.
     */
    private fun handleMuteLayout(componentName: String?) {
        val layoutParams = btnMute.layoutParams as FrameLayout.LayoutParams
        if ("nativeFeaturedHorizontalImmersiveVideoList" == componentName) {
            layoutParams.gravity = Gravity.TOP or Gravity.END
        } else if ("nativeGameCategoryHorizontalVideoList" == componentName) {
            layoutParams.gravity = Gravity.TOP or Gravity.RIGHT
        }
        // Little cards get a fixed small size and margins, given in dp and converted to px, with
        // all padding removed.
        if (isLittleVideoCard(componentName)) {
            layoutParams.width = 27.272728f.dp2Px()
            layoutParams.height = 21.818182f.dp2Px()
            layoutParams.topMargin = 9.454545f.dp2Px()
            layoutParams.marginEnd = 2.909091f.dp2Px()
            btnMute.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Matches one of four fixed component names exactly. null matches none of them.
     */
    private fun isLittleVideoCard(componentType: String?): Boolean {
        return ("nativeCommodityAladdin" == componentType
            || "nativeVideoAladdin" == componentType
            || "nativeRecommendCollection" == componentType
            || "nativeRichMediaDownloadBottom" == componentType)
    }

    /**
     * The subscribe type goes into the source tracking params. A null clone is skipped.
     */
    private fun addSubscribeTypeParam(clone: RefInfo?) {
        clone?.addSourceOneTrackParams("subscribe_type", videoData.detailNodeCardConfig?.type)
    }

    /**
     * Adds nodeId (as a Long) and subscribeType only when each is non-null. The same clone is
     * returned, but callers here ignore the return value.
     */
    private fun addRequestParams(clone: RefInfo?): RefInfo? {
        videoData.detailNodeCardConfig?.let {
            val nodeId = it.nodeId
            if (nodeId != null) {
                clone?.addExtraParam("nodeId", nodeId.toLong())
            }
            val subscribeType = it.type
            if (subscribeType != null) {
                clone?.addExtraParam("subscribeType", subscribeType)
            }
        }
        return clone
    }

    /**
     * Local tracking map for the toast configs: subscribe type, package name and page ref.
     */
    private fun genLocalParamOneTrack(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["subscribe_type"] = videoData.detailNodeCardConfig?.type
        map["package_name"] = iNativeContext.pageRefInfo.getTransmitParam("packageName")
        map["ref"] = iNativeContext.pageRefInfo.ref
        return map
    }

    /**
     * Click tracking params. item_name repeats the event-name choice used in the click listener.
     */
    private fun genClickParam(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["subscribe_type"] = videoData.detailNodeCardConfig?.type
        map["online_state"] = videoData.detailNodeCardConfig?.isOnline
        map["item_type"] = videoData.appItemType
        map["item_name"] = if (!handleSubscribe.get()) EV_UPDATE_SUBSCRIBE_BUTTON else EV_UPDATE_SUBSCRIBE_BUTTON_CANCEL
        map["oneTrackRef"] = iNativeContext.pageRefInfo.ref
        map["asset_serve_id"] = videoData.assetId
        return map
    }

    /**
     * Tracking event names for a click that subscribes and for one that cancels a subscription.
     */
    companion object {
        private const val EV_UPDATE_SUBSCRIBE_BUTTON = "update_subscribe_button"
        private const val EV_UPDATE_SUBSCRIBE_BUTTON_CANCEL = "update_subscribe_button_cancel"
    }
}
