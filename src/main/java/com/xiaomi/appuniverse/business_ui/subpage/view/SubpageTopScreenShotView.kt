/*
 * Wraps a screenshot carousel and a page index label, both inflated from one layout, and hands
 * data binding, playback control and exposure tracking on to the carousel view. bindData stores
 * the context, app id and card position, then passes the screenshots and the label to the inner
 * view. Each playback call is a plain pass-through. The only checks added here are a visibility
 * threshold before playing and a full-visibility gate before tracking exposure.
 */
package com.xiaomi.appuniverse.business_ui.subpage.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

class SubpageTopScreenShotView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs), IPlayable, IBindable {
    companion object {
        const val TAG = "SubpageCardScreenShotView"
    }

    private var appId: String? = null
    private var cardPosition: Long = 0L
    /**
     * Set by bindData or onBindData. Reading it before either call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    private var mScreenshotView: SubpageCardAppScreenView
    private var mTvPageIndex: TextView

    init {
        // Passing this as the root attaches the inflated children to this LinearLayout, so the two
        // lookups below search those children.
        val view =
            LayoutInflater.from(context).inflate(R.layout.subpage_card_screen_shot_view, this)
        mScreenshotView = view.findViewById(R.id.subpage_card_top_screen_shots)
        mTvPageIndex = view.findViewById(R.id.subpage_card_tv_page_index)
    }

    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appId: String,
        mScreenshots: MutableList<DetailVideoAndScreenshot>,
        host: String,
        cardPosition: Long,
        itemType: String?
    ) {
        this.iNativeContext = iNativeContext
        this.appId = appId
        this.cardPosition = cardPosition
        // The page index label goes to the inner view together with the screenshot list.
        mScreenshotView.bindData(
            iNativeContext, appId, mScreenshots, host, mTvPageIndex, cardPosition, itemType
        )
    }

    override fun isPlaying(): Boolean {
        return mScreenshotView.isPlaying()
    }

    override fun isSuitablePositionToPlay(): Boolean {
        val bounds = Rect()
        // Playing needs the inner view's own check to pass, the view to be on screen, and more
        // than three quarters of its height visible. For a 400 px view, 300 visible px fails,
        // because 300 is not greater than 300.
        return (mScreenshotView.isSuitablePositionToPlay() && mScreenshotView.getGlobalVisibleRect(
            bounds
        ) && bounds.height() > mScreenshotView.height * 0.75)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        this.iNativeContext = iNativeContext
    }

    override fun pause() {
        mScreenshotView.pause()
    }

    override fun release() {
        mScreenshotView.release()
    }

    override fun startOrResume() {
        mScreenshotView.startOrResume()
    }

    fun tryTrackExposureEvent() {
        // Exposure is reported only when the carousel is completely visible. Otherwise the call
        // does nothing.
        if (!UIUtils.isViewCompleteVisible(mScreenshotView)) {
            return
        }
        mScreenshotView.tryTrackExposureEvent()
    }
}
