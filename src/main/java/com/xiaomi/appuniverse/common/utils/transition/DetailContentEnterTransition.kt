/*
 * Builds an enter transition that plays the platform fade together with a zoom-out of the banner
 * and an upward slide of two header children, all in one AnimatorSet. The extra animators are
 * created only when Fade itself returns an animator, so they run alongside the fade of whichever
 * view the transition targets.
 */
package com.xiaomi.appuniverse.common.utils.transition

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.transition.Fade
import android.transition.TransitionValues
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ui.detail.DetailHeaderView
import com.xiaomi.appuniverse.widget.MarketImageView

class DetailContentEnterTransition(
    private val bannerView: MarketImageView,
    private val headerView: DetailHeaderView,
) : Fade() {

    override fun createAnimator(
        sceneRoot: ViewGroup?,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        // Both snapshots are required; if either is missing, this transition adds no animation for
        // the view.
        if (startValues == null || endValues == null) return null
        // 默认的fade动画 (none when the view neither appears nor disappears)
        val animator = super.createAnimator(sceneRoot, startValues, endValues) ?: return null

        // 获取应用标题和排名/订阅布局
        val appNameView = headerView.findViewById<View>(R.id.app_title_tv)
        val downloadLayout = headerView.findViewById<View>(R.id.rank_or_subscribe_layout)
        // banner缩放动画
        val scaleXAnimator = ObjectAnimator.ofFloat(bannerView, View.SCALE_X, 1.1f, 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(bannerView, View.SCALE_Y, 1.1f, 1f)
        // 应用名称移动动画
        val nameAnimator = ObjectAnimator.ofFloat(appNameView, View.TRANSLATION_Y, 200f, 0f)
        // 排名/订阅布局移动动画
        val downAnimator = ObjectAnimator.ofFloat(downloadLayout, View.TRANSLATION_Y, 200f, 0f)
        val animatorGroup = AnimatorSet()
        // The decelerate interpolator set on the group below is applied to every child, including
        // the fade.
        animatorGroup.playTogether(
            animator,
            scaleXAnimator,
            scaleYAnimator,
            nameAnimator,
            downAnimator
        )
        // 减速插值器
        animatorGroup.interpolator = DecelerateInterpolator()
        return animatorGroup
    }
}
