/*
 * Renders a hot-game card: a shadowed container that shrinks on touch, with a video player and
 * cover on top and a single-app row below. Both children are inflated asynchronously on the first
 * bind. onFinishInflate wires the static views and the dark-mode colors. onBindData stores the
 * bean, context and position, then either queues an AsyncLayoutInflater job or rebinds a child
 * that is already inflated. onInflateFinished attaches each child and binds it from those stored
 * fields. Playback calls are forwarded to the player child and report false or do nothing until it
 * exists, and a click on the card launches a banner jump with an optional shared-element icon
 * transition.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.ISingleSharedElementAnimator
import com.xiaomi.appuniverse.common.component.itembinders.SharedElementAnimatorHelper
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElement
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils
import miuix.animation.Folme
import org.json.JSONObject

/**
 * Serves as the IPlayable wrapper of its embedded player, whose parentPlayable points back here,
 * and as the single inflate callback for both asynchronous children.
 */
class HotGameItemView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs), IBindable, ISimpleAnalyticInterface,
    ISingleSharedElementAnimator, IPlayable, View.OnClickListener, AsyncLayoutInflater.OnInflateFinishedListener {
    private lateinit var asyncLayoutInflater: AsyncLayoutInflater
    /**
     * iNativeContext, position and appInfoNative are written only by onBindData, so clicks,
     * shared-element getters and delayed inflate callbacks all read the most recent bind.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    private var position = 0
    private lateinit var appInfoNative: AppInfoNative
    private lateinit var contentView: ShadowLayout
    private lateinit var appContentView: FrameLayout
    /**
     * Stays null until its asynchronous inflation completes; the null checks in the playback
     * methods cover that window.
     */
    private var playerViewWithCover: PlayerViewWithCover? = null
    private var appItemView: FeaturedSingleAppItemView? = null
    /**
     * Resolved once in onFinishInflate and reused when the app row arrives later from the
     * inflater.
     */
    private var darkBgColor = 0
    /**
     * Assigned only when the app row layout finishes inflating; reading it through
     * getSharedElementView before then throws UninitializedPropertyAccessException.
     */
    private lateinit var iconIv: ImageView

    override fun onFinishInflate() {
        super.onFinishInflate()
        asyncLayoutInflater = AsyncLayoutInflater(context)
        contentView = findViewById(R.id.content_view)
        appContentView = findViewById(R.id.app_content_view)
        // The touch effect scales the card to 95% on press with a transparent tint; it is set up
        // through ThreadUtils.runOnMainThread.
        ThreadUtils.runOnMainThread {
            val style = Folme.useAt().touch()
            style.setTint(Color.TRANSPARENT)
            style.setScale(0.95.toFloat())
            style.handleTouchOf(contentView)
        }
        darkBgColor = resources.getColor(R.color.featured_card_view_dark_background)
        // In dark mode the shadow paint turns black and the app area gets the dark card color; in
        // light mode only the paint color changes, and appContentView keeps the background from
        // its layout.
        if (Client.isEnableDarkMode()) {
            contentView.setPaintDefaultColor(Color.BLACK)
            appContentView.setBackgroundColor(darkBgColor)
        } else {
            contentView.setPaintDefaultColor(Color.WHITE)
        }
        contentView.setOnClickListener(this)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("HotGameItemView.onBindData")
        // The cast throws ClassCastException for any other bean type, so this view accepts only
        // AppInfoNative data.
        appInfoNative = data as AppInfoNative
        this.iNativeContext = iNativeContext
        this.position = position
        // Card width is the usable screen width minus room for the shadow; for example, 1080 px
        // usable with a 120 px shadowSpace gives a 960 px card.
        val shadowSpace = ResourceUtils.adjustDp2px(44.36f)
        val layoutParams = layoutParams
        layoutParams.width = DeviceUtils.getUsableScreenWidth(context) - shadowSpace
        setLayoutParams(layoutParams)
        // The video and cover info is built once from videoUrl, showVideo and bannerPic and cached
        // on the bean, so rebinding the same bean reuses it.
        if (appInfoNative.appVideoInfoWithCover == null) {
            appInfoNative.appVideoInfoWithCover = AppVideoInfoWithCover(
                appInfoNative.videoUrl,
                appInfoNative.showVideo,
                UriUtils.getImageUrl(appInfoNative.host, appInfoNative.bannerPic, -1, -1, 80)
            )
        }
        // On the first bind the child is only queued for inflation and is bound later in
        // onInflateFinished; on later binds the existing child is rebound directly.
        if (playerViewWithCover == null) {
            asyncLayoutInflater.inflate(
                R.layout.native_player_view_with_cover,
                contentView,
                this
            )
        } else {
            bindPlayerView()
        }
        if (appItemView == null) {
            asyncLayoutInflater.inflate(
                R.layout.featured_single_app_item_view,
                appContentView,
                this
            )
        } else {
            bindAppItemView()
        }
        Trace.endSection()
    }

    private fun bindPlayerView() {
        if (playerViewWithCover != null) {
            playerViewWithCover!!.onBindData(iNativeContext, appInfoNative, position)
        }
    }

    private fun bindAppItemView() {
        if (appItemView != null) {
            appItemView!!.onBindItem(iNativeContext, appInfoNative, position)
        }
    }

    /**
     * The bean is serialized to JSON through JSONParser and re-parsed into a JSONObject for the
     * jump helper, and the shared element is built from this view's ISingleSharedElementAnimator
     * getters.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.content_view) {
            JumpUtils.dealWithBannerJumps(
                iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(appInfoNative)),
                appInfoNative.itemRefInfo,
                null,
                SharedElementAnimatorHelper.generateSharedElementIfSupport(this),
                true,
                false,
                false
            )
        }
    }

    override fun pause() {
        if (playerViewWithCover != null) {
            playerViewWithCover!!.pause()
        }
    }

    override fun startOrResume() {
        if (playerViewWithCover != null) {
            playerViewWithCover!!.startOrResume()
        }
    }

    override fun release() {
        if (playerViewWithCover != null) {
            playerViewWithCover!!.release()
        }
    }

    /**
     * Before the player child has been inflated, both playback queries report false.
     */
    override fun isPlaying(): Boolean {
        return if (playerViewWithCover != null) {
            playerViewWithCover!!.isPlaying()
        } else {
            false
        }
    }

    override fun isSuitablePositionToPlay(): Boolean {
        return if (playerViewWithCover != null) {
            playerViewWithCover!!.isSuitablePositionToPlay()
        } else {
            false
        }
    }

    override fun getItemRefInfoInterface(): AppInfoNative {
        return appInfoNative
    }

    override fun generateSharedElement(): SharedElement? {
        return super.generateSharedElement()
    }

    override fun getSharedElementView(): ImageView {
        return iconIv
    }

    override fun getSharedElementContext(): BaseActivity {
        return iNativeContext.uiContext.context()
    }

    /**
     * Joins the package name and pos with an underscore; for example, package game.app at pos 3
     * gives game.app_3.
     */
    override fun getSharedElementTransitionName(): String {
        return appInfoNative.packageName + "_" + appInfoNative.pos
    }

    /**
     * The shared-element animation is offered only when customDetailUrl is null or empty.
     */
    override fun isSupportSharedElementAnimator(): Boolean {
        return TextUtils.isEmpty(appInfoNative.customDetailUrl)
    }

    override fun isGifDrawable(imageDrawable: ImageView): Boolean {
        return super<ISingleSharedElementAnimator>.isGifDrawable(imageDrawable)
    }

    override fun handleScroll() {
        super<IPlayable>.handleScroll()
    }

    override fun shouldAutoPlay(): Boolean {
        return super<IPlayable>.shouldAutoPlay()
    }

    /**
     * Both layouts share this callback, so resid decides which child arrived. Each branch attaches
     * the view, applies its setup and then binds it from the fields stored by the latest
     * onBindData.
     */
    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        when (resid) {
            R.layout.featured_single_app_item_view -> {
                appItemView = view as FeaturedSingleAppItemView
                appContentView.addView(appItemView)
                if (appItemView != null) {
                    iconIv = appItemView!!.findViewById(R.id.app_icon)
                    // The inflated row keeps its layout's own backgrounds, so dark mode repaints
                    // both the row and its inner content_view with the card's dark color.
                    if (Client.isEnableDarkMode()) {
                        appItemView!!.setBackgroundColor(darkBgColor)
                        appItemView!!.findViewById<View>(R.id.content_view).setBackgroundColor(darkBgColor)
                    }
                }
                bindAppItemView()
            }
            R.layout.native_player_view_with_cover -> {
                playerViewWithCover = view as PlayerViewWithCover?
                contentView.addView(playerViewWithCover)
                if (playerViewWithCover != null) {
                    val playerLayoutParams = playerViewWithCover!!.layoutParams
                    // The player is fixed at 176 dp tall and registers this view as its parent
                    // playable before it is bound.
                    playerLayoutParams.height = dp2Px(176f)
                    playerViewWithCover!!.layoutParams = playerLayoutParams
                    playerViewWithCover!!.parentPlayable = this
                }
                bindPlayerView()
            }
        }
    }

    override fun adaptDarkMode() {
        super<IBindable>.adaptDarkMode()
    }

    override fun adaptTheme(context: INativeFragmentContext<BaseFragment>) {
        super<IBindable>.adaptTheme(context)
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        super<IBindable>.adaptTheme(themeConfig)
    }

    override fun getExposeEventItems(full: Boolean): List<AnalyticParams>? {
        return super<ISimpleAnalyticInterface>.getExposeEventItems(full)
    }

    override fun onBindItem(
        iNativeFragmentContext: INativeFragmentContext<BaseFragment>,
        baseNativeBean: BaseNativeBean,
        i: Int,
        isRefresh: Boolean
    ) {
        super<IBindable>.onBindItem(iNativeFragmentContext, baseNativeBean, i, isRefresh)
    }

}
