/*
 * Turns a floating mini card into an update card that can swap its normal title, subtitle and
 * detail views for two cloned text views prompting an immediate install. initViews flags the
 * reference info for immediate install before binding views, drawing the icon and setting up the
 * download view. showInstallImmediately swaps at once, startShowInstallImmediately cross-fades
 * with a reusable animator, and showNormal swaps back. release cancels the animator and returns
 * both this card's reference info and the one stored for the package to the update state. The
 * clones are made lazily and placed at the originals' offsets within the panel.
 */
package com.xiaomi.appuniverse.business_core.update.external

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.floatminicard.FloatMiniCardLayoutV2
import com.xiaomi.appuniverse.util.Log

class AppUpdateFloatCardLayout : FloatMiniCardLayoutV2 {
    companion object {
        private const val TAG = "AppUpdateFloatCardLayout"
        private const val DURATION_ANIMATION: Long = 1000
    }

    /**
     * Set true by showInstallImmediately and by startShowInstallImmediately once the animation
     * starts; showNormal and release set it false.
     */
    var isInstallImmediatelyShowing: Boolean = false
        private set

    /**
     * 父容器的rootView
     */
    private var viewPanel: ViewGroup? = null

    /**
     * 立即安装动画
     */
    private var anim: ValueAnimator? = null

    /**
     * 立即安装的标题
     */
    private var tvInstallTitle: TextView? = null

    /**
     * 立即安装的提示
     */
    private var tvInstallHint: TextView? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(intent: Intent) : super(intent)

    override fun bindViews() {
        super.bindViews()

        // The panel is the frame the cloned text views are added to and positioned against; if it
        // is missing, the clones are never attached.
        viewPanel = findViewById<ViewGroup?>(R.id.float_card_panel)
    }

    override fun initViews() {
        // The reference info is flagged for immediate install before binding, and the mns_code and
        // page_title tracking entries are put in with null values.
        mRefInfo?.apply {
            setInstallImmediately(true)
            val map: MutableMap<String, Any?> = HashMap()
            map.put("mns_code", null)
            map.put("page_title", null)
            addLocalOneTrackParams(map)
        }

        bindViews()

        // mIcon must be set by the bindViews call above, or the non-null assertion throws.
        AppDetailUtils.displayAppIcon(
            context, mIcon!!, mAppDetailV3, dp2Px(50.9f), dp2Px(10.9f)
        )
        initDownloadView()
    }

    /**
     * Nulling the animator makes the next startShowInstallImmediately build a fresh one. The same
     * reset is applied to the card's own reference info and to the one held by DownloadInstallInfo
     * for this package, so both report button_word as update.
     */
    fun release() {
        if (anim != null) {
            anim!!.cancel()
        }
        anim = null
        isInstallImmediatelyShowing = false
        mRefInfo?.apply {
            setInstallImmediately(false)
            setInstallImmediatelyConfirm(false)
            addLocalOneTrackParams("button_word", "update")
        }
        DownloadInstallInfo.get(getPkgName())?.let {
            it.refInfo?.let {
                it.setInstallImmediately(false)
                it.setInstallImmediatelyConfirm(false)
                it.addLocalOneTrackParams("button_word", "update")
            }
        }

        // 重置为更新的状态
        mAppDetailV3.appInfo?.getAppInfo()?.let {
            it.updateStatusAndNotify()
        }
    }

    /**
     * Swaps with no animation. The cancel comes before the visibility changes because a cancelled
     * animator still calls onAnimationEnd, which would otherwise overwrite them.
     */
    fun showInstallImmediately() {
        Log.i(TAG, "showInstallImmediately")

        isInstallImmediatelyShowing = true
        mRefInfo?.addLocalOneTrackParams("button_word", "install_immediately")
        if (anim != null) {
            anim!!.cancel()
        }

        tvInstallTitle = getTvInstallTitle()
        viewPanel?.addView(tvInstallTitle)

        tvInstallHint = getTvInstallHint()
        viewPanel?.addView(tvInstallHint)

        tvInstallTitle?.visibility = VISIBLE
        tvInstallHint?.visibility = VISIBLE

        // INVISIBLE keeps the originals' layout space, so clones placed at their coordinates stay
        // aligned.
        mTitle?.visibility = INVISIBLE
        mSubTitle?.visibility = INVISIBLE
        mAppDetail?.visibility = INVISIBLE


        trackExpose()
    }

    fun showNormal() {
        Log.i(TAG, "showNormal")

        isInstallImmediatelyShowing = false
        // Cancelling fires onAnimationEnd, which hides the originals; the lines below then restore
        // them.
        if (anim != null) {
            anim!!.cancel()
        }

        tvInstallTitle?.visibility = GONE
        tvInstallHint?.visibility = GONE

        mTitle?.visibility = VISIBLE
        mSubTitle?.visibility = VISIBLE
        mAppDetail?.visibility = VISIBLE

        trackExpose()
    }

    /**
     * The animator is built only once and then reused until release. The clones are added before
     * the running check, so a repeated call still reaches addView.
     */
    fun startShowInstallImmediately() {
        Log.i(TAG, "startShowInstallImmediately")

        tvInstallTitle = getTvInstallTitle()
        viewPanel?.addView(tvInstallTitle)
        tvInstallHint = getTvInstallHint()
        viewPanel?.addView(tvInstallHint)

        val oldTitleY = tvInstallTitle?.y ?: 0f
        if (anim == null) {
            // translationY runs from 40 px below the clone's y back to it; for a y of 30, the
            // values go from 70 to 30.
            anim = ValueAnimator.ofFloat(oldTitleY + 40f, oldTitleY)

            val titleY = oldTitleY
            // Each frame fades the clones in and the originals out by the same fraction; at 0.25
            // the clones have alpha 0.25 and the originals 0.75.
            anim!!.addUpdateListener {
                tvInstallTitle?.translationY = it.animatedValue as Float
                tvInstallTitle?.alpha =
                    it.animatedFraction
                tvInstallHint?.alpha =
                    it.animatedFraction
                mTitle?.alpha = 1 - it.animatedFraction
                mSubTitle?.alpha = 1 - it.animatedFraction
                mAppDetail?.alpha = 1 - it.animatedFraction
            }
            anim!!.addListener(object : AnimatorListenerAdapter() {
                // Both faces are made visible at full alpha so they overlap, and the first update
                // frame then sets the real alphas.
                override fun onAnimationStart(animation: Animator) {
                    tvInstallTitle?.translationY = titleY
                    tvInstallTitle?.alpha = 1f
                    tvInstallHint?.alpha = 1f
                    mTitle?.alpha = 1f
                    mSubTitle?.alpha = 1f
                    mAppDetail?.alpha = 1f

                    tvInstallTitle?.visibility = VISIBLE
                    tvInstallHint?.visibility = VISIBLE
                    mTitle?.visibility = VISIBLE
                    mSubTitle?.visibility = VISIBLE
                    mAppDetail?.visibility = VISIBLE
                }

                // Also called on cancel, so a cancelled animation still ends showing the install
                // face.
                override fun onAnimationEnd(animation: Animator) {
                    tvInstallTitle?.translationY = titleY
                    tvInstallTitle?.alpha = 1f
                    tvInstallHint?.alpha = 1f
                    mTitle?.alpha = 1f
                    mSubTitle?.alpha = 1f
                    mAppDetail?.alpha = 1f

                    tvInstallTitle?.visibility = VISIBLE
                    tvInstallHint?.visibility = VISIBLE
                    mTitle?.visibility = INVISIBLE
                    mSubTitle?.visibility = INVISIBLE
                    mAppDetail?.visibility = INVISIBLE
                }
            })

            anim!!.interpolator = AccelerateDecelerateInterpolator()
            anim!!.duration = DURATION_ANIMATION
        }

        // A call during a running animation neither restarts it nor tracks another exposure.
        if (anim?.isRunning == true) {
            return
        }

        isInstallImmediatelyShowing = true
        mRefInfo?.addLocalOneTrackParams("button_word", "install_immediately")

        anim?.start()

        trackExpose()
    }

    /**
     * Returns the cached clone when there is one; otherwise it clones mTitle, which must already
     * be bound.
     */
    private fun getTvInstallTitle(): TextView {
        var tvInstallTitle = this.tvInstallTitle
        if (tvInstallTitle == null) {
            tvInstallTitle = cloneTextView(
                mTitle!!,
                resources.getString(R.string.app_update_float_card_install_title)
            )
        }
        return tvInstallTitle
    }

    private fun getTvInstallHint(): TextView {
        var tvInstallHint = this.tvInstallHint
        if (tvInstallHint == null) {
            tvInstallHint = cloneTextView(
                mSubTitle!!,
                resources.getString(R.string.app_update_float_card_install_hint)
            )
        }
        return tvInstallHint
    }

    /**
     * The text size is copied in pixels so it is not scaled a second time. The position is the
     * target's offset within the panel minus the panel padding, which keeps the clone on top of
     * the original. It is limited to one ellipsized line of at most 180 dp.
     */
    private fun cloneTextView(targetTv: TextView, text: String): TextView {
        val tv = TextView(context)
        tv.typeface = targetTv.typeface
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTv.textSize)
        tv.setTextColor(targetTv.textColors)
        tv.text = text

        tv.x = getXToPanel(targetTv, 0f) - (viewPanel?.paddingStart ?: 0)
        tv.y = getYToPanel(targetTv, 0f) - (viewPanel?.paddingTop ?: 0)

        tv.ellipsize = TextUtils.TruncateAt.END
        tv.setLines(1)
        tv.maxWidth = dp2Px(180f)
        return tv
    }

    /**
     * Walks up the parent chain adding each view's x until it reaches the panel. If the panel is
     * never reached, it returns the sum up to the root. A view at x 12 inside a child at x 20 of
     * the panel gives 32.
     */
    private fun getXToPanel(view: View, x: Float): Float {
        if (view == viewPanel) {
            return x
        }

        val viewParent = view.parent
        if (viewParent is View) {
            return getXToPanel(viewParent, x + view.x)
        }
        return x
    }

    /**
     * Same walk as getXToPanel, but it sums y.
     */
    private fun getYToPanel(view: View, y: Float): Float {
        if (view == viewPanel) {
            return y
        }

        val viewParent = view.parent
        if (viewParent is View) {
            return getYToPanel(viewParent, y + view.y)
        }
        return y
    }
}
