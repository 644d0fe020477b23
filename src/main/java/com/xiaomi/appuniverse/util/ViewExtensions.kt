/*
 * Kotlin extensions for View visibility, fade and slide-out animations, rounded outline clipping
 * and typed LayoutParams edits. The fade helpers drive visibility through show and hide and
 * restore the alpha property to 1 when they finish.
 */
package com.xiaomi.appuniverse.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

public fun View.alphaHide(
    duration: Long = 200L,
    onAnimEnd: (() -> Unit)? = null,
) {
    if (duration == 0L) {
        this.hide()
        this.setAlpha(1f)
    } else {
        // alphaHide()无论最后结果如何alpha肯定要还原
        // 否则如果是alpha设为了0，重新打开该View的时候会又是不显示
        this.setAlpha(1f)
        show()
        AlphaAnimation(1f, 0f).apply {
            this.duration = duration
            setAnimationListener(
                object : DefaultAnimationListener() {
                    override fun onAnimationEnd(animation: Animation) {
                        hide()
                        this@alphaHide.setAlpha(1f)
                        onAnimEnd?.invoke()
                    }
                },
            )
            this@alphaHide.startAnimation(this)
        }
    }
}

public fun View.alphaShow(
    duration: Long = 200L,
    onAnimEnd: (() -> Unit)? = null,
) = if (duration == 0L) {
    show()
    setAlpha(1f)
} else {
    // The alpha property ends at 1 whether the duration is zero or not.
    setAlpha(0f)
    show()
    val alphaAnim = AlphaAnimation(0f, 1f)
    alphaAnim.duration = duration
    alphaAnim.setAnimationListener(object : DefaultAnimationListener() {
        override fun onAnimationEnd(animation: Animation?) {
            setAlpha(1f)
            onAnimEnd?.invoke()
        }
    })
    startAnimation(alphaAnim)
}

/**
 * 裁剪View的圆角
 *
 * @param radius 圆角尺寸
 */
@Suppress("IgnorePropertySetter")
public fun View.clipViewCorner(radius: Float) {
    try {
        this.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline uses the view's current width and height each time it is queried, so
                // the corners follow size changes.
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        this.clipToOutline = true
    } catch (e: Exception) {
        // 出现异常则不裁切
        ExceptionUtils.throwExceptionIfDebug(e)
    }
}

public fun View.hide() {
    this.visibility = View.GONE
}

public fun View.hideIf(shouldHide: Boolean) {
    this.showIf(!shouldHide)
}

public fun View.inVisible() {
    this.visibility = View.INVISIBLE
}

/**
 * A View.INVISIBLE view is neither isHide nor isShow.
 */
public fun View.isHide(): Boolean {
    return this.visibility == View.GONE
}

public fun View.isShow(): Boolean {
    return this.visibility == View.VISIBLE
}

public fun View.show() {
    this.visibility = View.VISIBLE
}

public fun View.showIf(shouldShow: Boolean) {
    this.visibility = if (shouldShow) View.VISIBLE else View.GONE
}

public fun View.tranYHide(
    duration: Long = 200L,
    start: Float,
    end: Float,
    onAnimEnd: (() -> Unit)? = null,
) = if (duration == 0L) {
    this.hide()
} else {
    // The ObjectAnimator leaves translationY at end after the view is hidden. A zero duration
    // hides the view without moving it.
    val animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, start, end)
    animator.duration = duration
    animator.addListener(object : DefaultAnimatorListener() {
        override fun onAnimationEnd(animation: Animator) {
            hide()
            onAnimEnd?.invoke()
        }
    })
    animator.start()
}

/**
 * 修改 View 当前的 LayoutParams 并重新设置．LayoutParams 类型不匹配时不做处理．
 *
 * 例:
 * xxxView.updateLayoutParams<ViewGroup.LayoutParams>{
 *     this.height = 200
 *     this.width = 200
 * }
 */
public inline fun <reified T : ViewGroup.LayoutParams> View.updateLayoutParams(
    updateLp: T.() -> Unit,
) {
    (layoutParams as? T)?.let {
        // Assigning the same object back goes through setLayoutParams so the change triggers a new
        // layout. A null value or a LayoutParams that is not T skips the block.
        updateLp.invoke(it)
        layoutParams = it
    }
}
