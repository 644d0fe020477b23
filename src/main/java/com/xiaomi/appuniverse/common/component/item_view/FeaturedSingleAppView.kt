/*
 * Shows one featured app as a card: a video-or-cover player, an app row, and an optional label
 * header inflated from a stub on first need. onFinishInflate finds the child views, makes this
 * view the player's parent playable, and sets up touch feedback and dark-mode backgrounds.
 * onBindData then casts the bean, builds its video/cover data once, and hands the same bean to the
 * player and the app row. Every IPlayable call is forwarded to the embedded player, and onBindData
 * must run before getItemRefInfoInterface, which reads a lateinit field.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewStub
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils
import miuix.animation.ITouchStyle
import miuix.animation.Folme
import org.json.JSONObject

class FeaturedSingleAppView : LinearLayout, IBindable, ISimpleAnalyticInterface, IPlayable {
    /**
     * Set only in onBindData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var appInfoNative: AppInfoNative
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    /**
     * Stays null until a bind first carries labelData, then is kept and only toggled between
     * VISIBLE and GONE, because a ViewStub can be inflated only once.
     */
    private var commonLabelView: CommonLabelView? = null
    private lateinit var appItemView: FeaturedSingleAppItemView
    private lateinit var titleStub: ViewStub
    private lateinit var playerViewWithCover: PlayerViewWithCover
    private lateinit var contentView: ShadowLayout

    override fun onFinishInflate() {
        Trace.beginSection("FeaturedSingleAppView.onFinishInflate")
        super.onFinishInflate()
        appItemView = findViewById(R.id.app_item_view)
        titleStub = findViewById(R.id.title)
        contentView = findViewById(R.id.content_view)
        playerViewWithCover = findViewById(R.id.covered_player)
        playerViewWithCover.parentPlayable = this
        // The shadow layout's default paint follows the app's dark-mode flag rather than the
        // system theme.
        contentView.setPaintDefaultColor(if (Client.isEnableDarkMode()) Color.BLACK else Color.WHITE)
        ThreadUtils.runOnMainThread {
            // Touch feedback on the card: no tint, slight scale-down while pressed
            val style: ITouchStyle = Folme.useAt(*arrayOf<View>()).touch()
            style.setTint(Color.TRANSPARENT)
            style.setScale(0.97f)
            style.handleTouchOf(contentView)
        }
        DarkUtils.adaptDarkBackground(this)
        // The color is read on every inflation but applied only in dark mode.
        val color = resources.getColor(R.color.featured_card_view_dark_background)
        if (Client.isEnableDarkMode()) {
            findViewById<View>(R.id.app_content_view).setBackgroundColor(color)
            appItemView.setBackgroundColor(color)
            // This content_view is found inside appItemView's subtree, so it is a different view
            // from this card's ShadowLayout content_view.
            appItemView.findViewById<View>(R.id.content_view).setBackgroundColor(color)
        }
        Trace.endSection()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun getItemRefInfoInterface(): AppInfoNative = appInfoNative

    /**
     * data must be an AppInfoNative, or the cast throws ClassCastException.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("FeaturedSingleAppView.onBindData")
        appInfoNative = data as AppInfoNative
        this.iNativeContext = iNativeContext
        // The cover object is stored on the bean, so later binds of the same bean reuse it instead
        // of rebuilding the URL.
        if (null == appInfoNative.appVideoInfoWithCover) {
            val coverUrl = UriUtils.getImageUrl(appInfoNative.host, appInfoNative.bannerPic, -1, -1, 80)
            appInfoNative.appVideoInfoWithCover = AppVideoInfoWithCover(appInfoNative.videoUrl, appInfoNative.showVideo, coverUrl)
        }
        playerViewWithCover.onBindData(iNativeContext, appInfoNative, position)
        appItemView.onBindData(iNativeContext, appInfoNative, position)
        val labelData = appInfoNative.labelData
        if (null != labelData) {
            if (null == commonLabelView) {
                // Inflation replaces the stub with the label view, so this branch runs at most
                // once per view instance.
                commonLabelView = titleStub.inflate() as CommonLabelView
                // appInfoNative is the field, read when clicked, so it refers to the latest bound
                // bean; iNativeContext is the parameter captured at the first inflation.
                commonLabelView?.setOnMoreClickListener {
                    // The whole bean is serialized, then the label's link, linkTitle and title
                    // overwrite any keys of the same names before the jump.
                    val commonJson = JSONParser.get().objectToJSON(appInfoNative)
                    val jsonObject = JSONObject(commonJson)
                    appInfoNative.labelData?.let {
                        jsonObject.put("link", it.link)
                        jsonObject.put("linkTitle", it.linkTitle)
                        jsonObject.put("title", it.title)
                    }
                    JumpUtils.dealWithGameTabJump(iNativeContext, jsonObject, appInfoNative.itemRefInfo)
                }
            }
            commonLabelView?.visibility = View.VISIBLE
            // Removes any plain click handler; the more-click listener set above is kept.
            commonLabelView?.setOnClickListener(null)
            commonLabelView?.onBindItem(iNativeContext, labelData)
        } else {
            // A recycled view whose new bean has no label hides the header inflated for an earlier
            // bean.
            commonLabelView?.visibility = View.GONE
        }
        Trace.endSection()
    }

    /**
     * Playback control is delegated entirely to the embedded player, whose parent playable is this
     * view.
     */
    override fun pause() {
        playerViewWithCover.pause()
    }

    override fun release() {
        playerViewWithCover.release()
    }

    override fun startOrResume() {
        playerViewWithCover.startOrResume()
    }

    override fun isPlaying(): Boolean {
        return playerViewWithCover.isPlaying()
    }

    override fun isSuitablePositionToPlay(): Boolean {
        return playerViewWithCover.isSuitablePositionToPlay()
    }
}
