/*
 * An abstract card that shows an app row together with a video player with cover, and passes
 * playback control on to that player. onFinishInflate looks up the child views, then sets the
 * card's default background and its touch-scale effect. onBindData stores the bean and context,
 * refreshes the optional label header, builds a VideoItemConfig through the subclass's
 * createConfig, and then calls bindViewData to fill the player and app row. Most playback calls go
 * straight to playerViewWithCover, but startOrResume and isSuitablePositionToPlay check visibility
 * or selection first. adjustViewSize and bindViewData read itemConfig, so they need onBindData to
 * have run first.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.component.base.IAdjustSize
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils
import miuix.animation.Folme
import org.json.JSONObject

/**
 * Subclasses supply createConfig and a layout with featured_item_view, app_item_view,
 * shadow_content_view and covered_player, and may override bindViewData and isShowVideo.
 */
abstract class BaseCardsItemView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs),
    IBindable,
    ISimpleAnalyticInterface,
    IPlayable,
    IAdjustSize {
    /**
     * These lateinit views are assigned in onFinishInflate, and reading them before inflation
     * throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: LinearLayout
    lateinit var contentView: ShadowLayout
    lateinit var playerViewWithCover: PlayerViewWithCover
    /**
     * Replaced on each bind that is not skipped. Click listeners read this field when they fire.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    lateinit var appItemView: CardsAppItemView
    /**
     * Holds the last bound bean. onBindData compares new data against it by equality to skip
     * rebinding.
     */
    protected lateinit var appInfoNative: AppInfoNative
    private lateinit var itemConfig: VideoItemConfig
    /**
     * Looked up on the first bind that shows a title, and stays null for cards that never show
     * one.
     */
    private var commonLabelView: CommonLabelView? = null
    /**
     * Returns null instead of throwing when asked before inflation has run.
     */
    val appView: CardsAppItemView?
        get() = if (this::appItemView.isInitialized) {
            appItemView
        } else {
            null
        }

    val cardContentView: ShadowLayout?
        get() = if (this::contentView.isInitialized) {
            contentView
        } else {
            null
        }

    /**
     * Shows the label header only when the UI config asks for a title and label data exists.
     * Otherwise it hides the header, but only if it was found earlier.
     */
    private fun handleUIConfig(data: AppInfoNative) {
        val showTitle = data.nativeItemUiConfig?.showTitle ?: false
        val labelData = data.labelData
        if (showTitle && labelData != null) {
            if (commonLabelView == null) {
                commonLabelView = findViewById(R.id.common_label)
                // Attached once, at first lookup, but it reads appInfoNative and iNativeContext at
                // click time, so it always jumps for the item bound at that moment.
                commonLabelView?.setOnMoreClickListener {
                    // 点击 更多 后跳转
                    val json = JSONObject(JSONParser.get().objectToJSON(appInfoNative))
                    // The label's link, linkTitle and title overwrite any keys of the same name in
                    // the serialized bean before the jump.
                    appInfoNative.labelData?.let {
                        json.put("link", it.link)
                        json.put("linkTitle", it.linkTitle)
                        json.put("title", it.title)
                    }
                    JumpUtils.dealWithGameTabJump(
                        iNativeContext,
                        json,
                        appInfoNative.itemRefInfo
                    )
                }
            }
            commonLabelView?.visibility = VISIBLE
            // 重置点击事件
            commonLabelView?.setOnClickListener(null)
            commonLabelView?.onBindItem(iNativeContext, labelData)
        } else {
            commonLabelView?.visibility = GONE
        }
    }

    /**
     * Called on every bind that is not skipped. The config it returns gives the cover size and
     * icon size used by bindViewData.
     */
    abstract fun createConfig(nativeItemUiConfig: ComponentUiConfig?): VideoItemConfig

    /**
     * An empty background color keeps the defaults set in onFinishInflate. The app row is themed
     * in both cases.
     */
    override fun adaptTheme(themeConfig: ThemeConfig) {
        if (!TextUtils.isEmpty(themeConfig.backgroundColor)) {
            rootView.setBackgroundColor(ColorUtils.stringToColorInt(themeConfig.backgroundColor))
            contentView.setPaintDefaultColor(ColorUtils.stringToColorInt(themeConfig.backgroundColor))
            playerViewWithCover.setBackgroundColor(ColorUtils.stringToColorInt(themeConfig.backgroundColor))
            contentView.setBorderColor(
                AppGlobals.getResources()
                    .getColor(R.color.white_20_transparent)
            )
        }
        appItemView.adaptTheme(themeConfig)
    }

    /**
     * Needs itemConfig, so calling it before the first onBindData throws.
     */
    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        itemConfig.adjustViewSize(count, position, nativeItemUiConfig)
    }

    // 视频播放器绑定相同数据
    open fun bindViewData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        with(appInfoNative) {
            // Cover info is built only when the bean has none, so a bean that already carries one
            // keeps it. The thumbnail is used if present, else host, with the cover size taken
            // from itemConfig.
            if (appVideoInfoWithCover == null) {
                val video = this
                val url = thumbnail ?: video.host
                val bannerUrl = video.bannerPic
                val width = itemConfig.getVideoCoverWidth()
                val height = itemConfig.getVideoCoverHeight()
                val imageUrl = UriUtils.getImageUrl(url, bannerUrl, width, height, 80)
                appVideoInfoWithCover = AppVideoInfoWithCover(
                    video.videoUrl,
                    isShowVideo(this),
                    imageUrl
                )
            }
        }
        playerViewWithCover.onBindData(iNativeContext, appInfoNative, position)

        appItemView.setAppIconSize(itemConfig.getIconSize())
        appItemView.onBindData(iNativeContext, appInfoNative, position)
        // The jump serializes the data passed to this call, which onBindData passes as the same
        // object as appInfoNative.
        appItemView.contentView.setOnClickListener {
            JumpUtils.dealWithBannerJumps(
                iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(data)),
                data.itemRefInfo
            )
        }
    }

    /**
     * Returns the bean's own showVideo flag, which may be null.
     */
    open fun isShowVideo(appInfoNative: AppInfoNative): Boolean? {
        return appInfoNative.showVideo
    }

    /**
     * Requires the whole card on screen. For example, a 1080x600 card with 200px scrolled off
     * gives a visible rect 400 high, which is less than 600, so it returns false before the player
     * is asked.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()
        val visibility = getGlobalVisibleRect(rect)
        if (!visibility || rect.width() < width || rect.height() < height) {
            return false
        }
        return playerViewWithCover.isSuitablePositionToPlay()
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("BaseVideoItemView.onBindData")

        // Rebinding an equal bean returns early and leaves the views and player as they are.
        if (this::appInfoNative.isInitialized) {
            if (data == appInfoNative) {
                return
            }
        }
        // Data that is not an AppInfoNative makes this cast throw ClassCastException.
        this.appInfoNative = data as AppInfoNative
        this.iNativeContext = iNativeContext

        this.handleUIConfig(this.appInfoNative)
        // DEBUG
        playerViewWithCover.handleDebugInfo(appInfoNative)

        // Must come before bindViewData, which reads cover and icon sizes from this config.
        this.itemConfig = createConfig(data.nativeItemUiConfig)
        this.itemConfig.config(data, position)

        bindViewData(iNativeContext, data, position)

        Trace.endSection()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Pauses only when the card is no longer fully visible.
        if (!isSuitablePositionToPlay()) {
            pause()
        }
    }

    override fun onFinishInflate() {
        Trace.beginSection("BaseVideoItemView.onFinishInflate")
        super.onFinishInflate()
        rootView = findViewById(R.id.featured_item_view)
        appItemView = findViewById(R.id.app_item_view)
        contentView = findViewById(R.id.shadow_content_view)
        playerViewWithCover = findViewById(R.id.covered_player)
        // Gives the player a reference back to this card as its parent playable.
        playerViewWithCover.parentPlayable = this

        // 预设背景色
        contentView.setPaintDefaultColor(
            if (Client.isEnableDarkMode()) Color.BLACK else Color.WHITE
        )
        // 不显示阴影
        contentView.setShadowShown(false)

        // 按键收缩效果
        ThreadUtils.runOnMainThread {
            // Posted through ThreadUtils.runOnMainThread so the touch handler on contentView is
            // set up on the main thread.
            Folme.useAt(*arrayOf<View>()).touch().apply {
                setTint(Color.TRANSPARENT) // 按键没有高亮
                setScale(0.97f) // 缩小3%
                handleTouchOf(contentView, *arrayOf<miuix.animation.base.AnimConfig>())
            }
        }
        Trace.endSection()
    }

    override fun pause() {
        playerViewWithCover.pause()
    }

    override fun release() {
        playerViewWithCover.release()
    }

    override fun shouldAutoPlay(): Boolean {
        return playerViewWithCover.shouldAutoPlay()
    }

    override fun startOrResume() {
        // Inside a NativeFeedFragment, playback starts only when that fragment reports itself as
        // selected. Any other UI context counts as selected.
        val selected = if (iNativeContext.uiContext is NativeFeedFragment) {
            (iNativeContext.uiContext as NativeFeedFragment).isSelected()
        } else {
            true
        }
        if (visibility == VISIBLE && selected) {
            playerViewWithCover.startOrResume()
        }
    }

    override fun isPlaying(): Boolean {
        return playerViewWithCover.isPlaying()
    }

    /**
     * Returns the bound bean for analytics. It throws if called before the first bind.
     */
    override fun getItemRefInfoInterface(): AppInfoNative {
        return appInfoNative
    }
}
