/*
 * Shows one review card in a horizontal list: binding a ReviewContent fills in the avatar, user
 * name, date, like count, star score and text, and exposure analytics report one item for the
 * card. onBindData must run before getExposeEventItems, because both read the lateinit
 * reviewContent it sets. For the first two items of the card at position 0, binding collapses the
 * view to zero height and posts expand. expand animates the height up to a fixed pixel value and
 * then goes back to wrap_content. Avatar paths that do not start with http get IMG_URL_PREFIX in
 * front before they load.
 */
package com.xiaomi.appuniverse.business_ui.subpage.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.ReviewContent
import com.xiaomi.appuniverse.business_ui.detail.StarBar
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil

class HorizontalReviewItemView(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs), IBindable, IAnalyticInterface {

    /**
     * Set by onBindData; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var reviewContent: ReviewContent
    lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    /**
     * getUserIcon puts this in front of avatar paths that do not start with http.
     */
    val IMG_URL_PREFIX = "http://images.example/thumbnail/webp/l144q80/"


    companion object {
        /**
         * Length in milliseconds of the height animation that expand runs.
         */
        const val EXPAND_ANIMATION_DURATION: Long = 300L
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearAnimation()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Sets the like count text size after inflation, so the nested LikeCountView uses this
        // size (in sp, the TextView default unit) inside this card.
        findViewById<LikeCountView>(R.id.likeCountView).findViewById<TextView>(R.id.tvLikeCount).textSize =
            10.67f
    }

    private fun expand() {
        val targetHeightPx = dp2Px(130.55f)
        layoutParams.height = measuredHeight

        // Animates from 0 to the target in pixels with a decelerating curve. Each update writes
        // the value into layoutParams.height and requests layout, so the card grows frame by
        // frame.
        ValueAnimator.ofInt(0, targetHeightPx).apply {
            setTarget(this)
            duration = EXPAND_ANIMATION_DURATION
            interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                layoutParams.height = anim.animatedValue as Int
                requestLayout()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // Goes back to wrap_content on end or cancel, so the view sizes to its content
                    // afterwards instead of keeping the last animated height.
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }.start()
    }

    /**
     * 评论头像可能是相对路径，需要拼成绝对路径
     */
    private fun getUserIcon(userIcon: String?): String? {
        if (userIcon.isNullOrEmpty()) return userIcon
        // Example: "a/b.webp" becomes IMG_URL_PREFIX + "a/b.webp". Null or empty input comes back
        // unchanged, and any value starting with http, https included, is kept as is.
        if (!userIcon.startsWith("http")) {
            return IMG_URL_PREFIX + userIcon
        }
        return userIcon
    }

    //仅针对第一张卡片的前两个进行展开动画
    private fun needShowAnim(position: Int): Boolean {
        // True only when the card's position is 0 and this item is at index 0 or 1; every other
        // card and item gives false.
        if (reviewContent.cardPosition == 0 && (position == 0 || position == 1)) {
            return true
        }
        return false
    }

    private fun replaceCommentWrap(content: String?): String? {
        if (content.isNullOrEmpty()) return content
        var cmt = content.trim()
        // After trimming, runs of two or more newlines become one, e.g. "a\n\n\nb" becomes "a\nb";
        // single newlines stay.
        cmt = cmt.replace(Regex("\n{2,}"), "\n")
        return cmt
    }

    private fun showUserAvatarAndUserName(reviewContent: ReviewContent) {
        GlideUtil.loadCircle(
            context,
            findViewById<ImageView>(R.id.ivUserAvatar),
            getUserIcon(reviewContent.userIcon),
            R.drawable.review_ic_user_avatar_placeholder,
            R.drawable.review_ic_user_avatar_placeholder
        )
        findViewById<TextView>(R.id.tvUserName).apply {
            text = reviewContent.userName
        }

    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The cast is unchecked, so data of any other type throws ClassCastException.
        reviewContent = data as ReviewContent
        this.iNativeContext = iNativeContext
        reviewContent.initItemPosition(position)

        showUserAvatarAndUserName(reviewContent)
        findViewById<TextView>(R.id.tvDateTime).apply {
            text = reviewContent.updateTimeStr
        }

        findViewById<LikeCountView>(R.id.likeCountView).onBindData(
            iNativeContext, data, position
        )
        findViewById<StarBar>(R.id.starBar).apply {
            // A null score skips setScore, so the bar keeps whatever score it showed before.
            reviewContent.score?.toInt()?.let {
                setScore(it)
            }
        }

        findViewById<TextView>(R.id.tvReviewContent).apply {
            text = replaceCommentWrap(reviewContent.content)
        }

        // Height 0 hides the card before it is drawn, and posting expand makes it run after this
        // bind. Other items go back to wrap_content, which matters when a recycled view that was
        // collapsed or animated is bound again.
        if (needShowAnim(position)) {
            layoutParams.height = 0
            post {
                expand()
            }
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val itemList: MutableList<AnalyticParams> = ArrayList()
        // Reports the item only when the whole view is visible and createItemParams returns
        // non-null; otherwise the list is empty.
        if (isCompleteVisible) { //是否整个子view都展示了
            val itemParams: AnalyticParams? =
                NativeAnalyticUtils.createItemParams(reviewContent.itemRefInfo)
            if (itemParams != null) itemList.add(itemParams)
        }
        return itemList
    }
}
