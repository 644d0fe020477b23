/*
 * A feed card that first shows the base small content, then after a delay swaps to a larger
 * app-info panel with a download button that grows from half to full size. Each bind hides the
 * large panel and fills its texts. The download action is bound after its reference info is
 * fetched on the IO dispatcher. startOrResume schedules the swap on the main handler while the
 * card is still small, and onDetachedFromWindow cancels it and restores the small state.
 * isSmallContent also decides which click area is reported.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.homeV2.FeedbackManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ResourceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NormalContentView(context: Context, attrs: AttributeSet?) : BaseContentView(context, attrs) {
    private var appIconLarge: ImageView? = null
    private var actionContainer: ActionContainer? = null
    private var displayNameLarge: TextView? = null
    private var briefShow: TextView? = null
    private var appInfoContentViewWithBtn: View? = null
    /**
     * Set on attach and cleared on detach; the delayed swap only starts its animators while this
     * is true.
     */
    private var isAttachToWindow = false
    /**
     * True while the small content shows. The scale animation's start clears it and detach
     * restores it. It gates rescheduling in startOrResume and picks the reported click area.
     */
    private var isSmallContent = true

    override fun onFinishInflate() {
        super.onFinishInflate()
        appInfoContentViewWithBtn = findViewById(R.id.app_info_with_btn)
        appIconLarge = findViewById(R.id.app_icon_large)
        actionContainer = findViewById(R.id.action_container)
        displayNameLarge = findViewById(R.id.display_name_large)
        briefShow = findViewById(R.id.brief_show)
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.px_66)
    }

    override fun getAppIconRadius(): Int {
        return ResourceUtils.dp2px(4.36f)
    }

    private fun getLargeAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.px_120)
    }

    private fun getLargeAppIconRadius(): Int {
        return ResourceUtils.dp2px(9.82f)
    }

    /**
     * Loads the base icon through super, then loads the same appIconUrl into the large icon at
     * px_120 with the larger corner radius. Nothing extra happens when appInfo is null.
     */
    override fun loadIcon(appInfo: AppInfo?) {
        super.loadIcon(appInfo)
        appInfo?.let {
            val size = getLargeAppIconSize()
            ImageUtils.loadNativeAppIcon(
                appIconLarge, size, size, appIconUrl, getLargeAppIconRadius(),
                borderColor, it.isNeedShowDynamicIcon
            )
        }
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: AppInfoNative) {
        super.onBindData(iNativeContext, data)
        setLargeContentView()
    }

    /**
     * Fetches the download reference info on the IO dispatcher, then rebinds the action container
     * inside the coroutine launched on uiContext. Does nothing when no iNativeContext is set.
     */
    private fun bindDownloadBtn() {
        iNativeContext?.run {
            uiContext.launch {
                val refInfo = withContext(Dispatchers.IO) {
                    appInfoNative?.getDownloadRefInfo(this@run)
                }
                actionContainer?.rebindForNative(appInfoNative, refInfo, 0)
            }
        }
    }

    /**
     * Runs on the main handler after the delay. It hides the small content and sets the pivot at
     * the left edge, 180 px down, so the panel grows from that point. If the view is detached, the
     * animators are created but not started.
     */
    private val appInfoRunnable = Runnable {
        contentView?.visibility = GONE
        appInfoContentViewWithBtn?.apply {
            pivotX = 0.0f
            pivotY = 180.0f
        }
        val scaleXAnim = createScaleAnim("scaleX")
        val scaleYAnim = createScaleAnim("scaleY")
        if (isAttachToWindow) {
            scaleXAnim.start()
            scaleYAnim.start()
        }
    }

    /**
     * Builds an 800 ms animator for one property, scaling from 0.5 to 1.0. The listener does the
     * visibility swap when the animation starts, so the panel becomes visible at half size.
     */
    private fun createScaleAnim(targetPropertyName: String): ObjectAnimator {
        val animator = ObjectAnimator.ofFloat(appInfoContentViewWithBtn, targetPropertyName, 0.5f, 1.0f)
        animator.duration = 800
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                contentView?.visibility = GONE
                appInfoContentViewWithBtn?.visibility = VISIBLE
                isSmallContent = false
            }

            override fun onAnimationEnd(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        return animator
    }

    /**
     * Hides the large panel on every bind so a recycled view starts small, then fills its texts
     * and routes its clicks to jumpToDetail.
     */
    private fun setLargeContentView() {
        appInfoContentViewWithBtn?.visibility = GONE
        bindDownloadBtn()
        displayNameLarge?.text = appInfoNative?.displayName
        briefShow?.text = appInfoNative?.briefShow
        appInfoContentViewWithBtn?.setOnClickListener {
            jumpToDetail()
        }
    }

    /**
     * Removes any pending swap first so repeated calls never queue duplicates. It re-posts only
     * while still small, so nothing is scheduled once the card has expanded.
     */
    fun startOrResume() {
        AppGlobals.getMainHandler().removeCallbacks(appInfoRunnable)
        if (isSmallContent) {
            AppGlobals.getMainHandler().postDelayed(appInfoRunnable, FeedbackManager.getAppInfoTime())
        }
    }

    /**
     * Reports small_button before the swap and none_button after it. Skipped when itemRefInfo is
     * null.
     */
    override fun trackContentClick() {
        appInfoNative?.itemRefInfo?.run {
            val attrs: HashMap<String, Any?> = HashMap()
            attrs["click_area"] =
                if (isSmallContent) SMALL_BUTTON else "none_button"
            OneTrackAnalyticUtils.trackEvent("click", attrs, this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttachToWindow = true
    }

    /**
     * Cancels the pending swap and returns to the small state, so the next attach and resume
     * replay the delayed expansion.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAttachToWindow = false
        AppGlobals.getMainHandler().removeCallbacks(appInfoRunnable)
        contentView?.visibility = VISIBLE
        isSmallContent = true
        appInfoContentViewWithBtn?.visibility = GONE
    }

    companion object {
        const val SMALL_BUTTON = "small_button"
    }
}
