@file:JvmName("AnimUtils")

package com.xiaomi.appuniverse.util

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import anim.scaleup.ScaleUpHelper
import miuix.animation.ITouchStyle
import miuix.animation.f
import miuix.animation.k.a_2
import miuix.animation.n.b
import miuix.animation.p.h_2

/**
 * 删除动画.
 */
fun View.animClean() {
    miuix.animation.a_2.a(this as Any)
}


/**
 * scaleStart/scaleEnd 通用方法.
 */
@JvmOverloads
fun View.animScaleTo(
        scale: Float,
        alpha:Float = -1f,
        animConfig: a_2? = null
) {
    val scaleStart = miuix.animation.controller.a_2("scaleStart")
    scaleStart.a(h_2.d, 1000100)
    scaleStart.a(h_2.e, 1000100)
    scaleStart.a(h_2.m, 1000100)

    val scaleEnd = miuix.animation.controller.a_2("scaleEnd")
    scaleEnd.a(h_2.d, scale)
    scaleEnd.a(h_2.e, scale)
    scaleEnd.a(h_2.m,alpha)

    animFromTo(scaleStart, scaleEnd, animConfig)
}

/**
 * moveStart/moveEnd 通用方法.
 */
@JvmOverloads
fun View.animMoveTo(
        x: Int,
        y: Int,
        alpha: Float,
        animConfig: a_2? = null
) {
    val moveStart = miuix.animation.controller.a_2("moveStart")
    moveStart.a(h_2.b, 1000100)
    moveStart.a(h_2.c, 1000100)
    moveStart.a(h_2.m, 1000100)

    val moveEnd = miuix.animation.controller.a_2("moveEnd")
    moveEnd.a(h_2.b, x)
    moveEnd.a(h_2.c, y)
    moveEnd.a(h_2.m, alpha)

    animFromTo(moveStart, moveEnd, animConfig)
}

@JvmOverloads
fun View.animFromTo(
    animStateFrom: miuix.animation.controller.a_2,
    animStateTo: miuix.animation.controller.a_2,
    animConfig: a_2? = null
): f {
    return miuix.animation.a_2.a(this).a().let {
        if (animConfig != null) {
            it.a(animStateFrom, animStateTo, animConfig)
            it
        } else {
            it.a(animStateFrom, animStateTo)
            it
        }
    }
}

@JvmOverloads
fun View.animScaleTo(
    scale: Float,
    alpha: Float = -1f,
    transitionListener: b
) {
    val animConfig = a_2()
    animConfig.a(transitionListener)
    animScaleTo(scale, alpha, animConfig)
}

fun View.animMoveTo(
    x: Int,
    y: Int,
    alpha: Float,
    transitionListener: b
) {
    val animConfig = a_2()
    animConfig.a(transitionListener)
    animMoveTo(x, y, alpha, animConfig)
}

/**
 * alphaShow 显示动画.
 */
@JvmOverloads
fun View.animAlphaShow(animConfig: a_2? = null) {
    miuix.animation.a_2.a(this).b().let {
        it.d()
        if (animConfig != null) {
            it.e(animConfig)
        } else {
            it.e(*arrayOf<a_2>())
        }
    }
}

/**
 * alphaHide 隐藏动画.
 */
@JvmOverloads
fun View.animAlphaHide(animConfig: a_2? = null) {
    miuix.animation.a_2.a(this).b().let {
        it.e()
        if (animConfig != null) {
            it.b(animConfig)
        } else {
            it.b()
        }
    }
}

/**
 * 触摸缩放，不带回调.
 */
@JvmOverloads
fun View.animTouchScale(
        scale: Float,
        alpha: Float,
        color: Int,
        backgroundColor: Int,
        animConfig: a_2? = null
) {
    miuix.animation.a_2.a(this).d().let {
        if (alpha in 0f..1f) {
            it.a(alpha, ITouchStyle.TouchType.DOWN);
        }

        if (color != -1) {
            it.a(
                Color.alpha(color) / 255f, Color.red(color) / 255f,
                Color.green(color) / 255f, Color.blue(color) / 255f
            )
        }

        if (backgroundColor != -1) {
            it.b(
                    Color.alpha(backgroundColor) / 255f, Color.red(backgroundColor) / 255f,
                    Color.green(backgroundColor) / 255f, Color.blue(backgroundColor) / 255f
            )
        }

        if (scale != -1f) {
            it.b(scale, ITouchStyle.TouchType.DOWN);
        }

        if (animConfig != null) {
            it.a(this, animConfig)
        } else {
            it.a(this)
        }
    }
}

@JvmOverloads
fun View.animTouchScale(
    scale: Float,
    alpha: Float = -1f,
    animConfig: a_2? = null
) {
    animTouchScale(
        scale,
        alpha,
        color = Color.TRANSPARENT,
        backgroundColor = -1,
        animConfig = animConfig
    )
}

fun View.animTouchScale(scale: Float, animConfig: a_2) {
    animTouchScale(scale, 1f, animConfig)
}

@JvmOverloads
fun View.animTouchScale(scale: Float, color: Int, animConfig: a_2? = null) {
    animTouchScale(scale, 1f, color, -1, animConfig)
}

@JvmOverloads
fun View.animTouchScaleDefault(animConfig: a_2? = null) {
    this.animTouchScale(-1f, -1f, -1, -1, animConfig = animConfig)
}

/**
 * 触摸缩放，不带回调.
 */
@JvmOverloads
fun View.animTouchAlphaDefault(animConfig: a_2? = null) {
    this.animTouchScale(1f, -1f, animConfig)
}

/**
 * 触摸缩放，不带回调，具备透明度设置.
 */
@JvmOverloads
fun View.animTouchAlpha(
    alpha: Float,
    animConfig: a_2? = null
) {
    require(alpha in 0f..1f) { "downAlpha must be between 0f and 1f." }
    this.animTouchScale(1f, alpha, animConfig)
}

@JvmOverloads
fun View.animTouchTintDefault(animConfig: a_2? = null) {
    this.animTouchScale(1f, getTouchDefaultColor(), animConfig)
}

@JvmOverloads
fun View.animTouchTint(color: Int, animConfig: a_2? = null) {
    this.animTouchScale(1f, color, animConfig)
}

@JvmOverloads
fun View.animTouchBgDefault(
    animConfig: a_2? = null
) {
    this.animTouchScale(1f, 1f, Color.TRANSPARENT, getTouchDefaultColor(), animConfig = animConfig)
}

@JvmOverloads
fun View.animTouchBg(
    color: Int,
    animConfig: a_2? = null
) {
    this.animTouchScale(1f, 1f, Color.TRANSPARENT, color, animConfig = animConfig)
}

/**
 * 触摸缩放，带回调.
 */
fun View.animTouchScaleUp(
    roundRadius: Int,
    foregroundColor: Int,
    scaleUpClickListener: OnScaleUpClickListener
) {
    val folmeScaleUpTouchListener =
        FolmeScaleUpTouchListener(roundRadius, foregroundColor, scaleUpClickListener)
    this.setOnTouchListener(folmeScaleUpTouchListener)
}

fun View.animTouchScaleUp(
    roundRadius: Float,
    foregroundColor: Int,
    scaleUpClickListener: OnScaleUpClickListener
) {
    val folmeScaleUpTouchListener =
        FolmeScaleUpTouchListener(dp2Px(roundRadius), foregroundColor, scaleUpClickListener)
    this.setOnTouchListener(folmeScaleUpTouchListener)
}


/**
 * 获取正在扩散动画的bundle
 */
fun View.makeScaleUpBundle(roundRadius: Int, foregroundColor: Int): Bundle? {
    return if (this.resources != null) {
        val config = this.resources.configuration
        if (config != null && config.orientation == Configuration.ORIENTATION_PORTRAIT
            && ScaleUpHelper.isSupported()
        ) {
            val options = ScaleUpHelper.makeOptions(
                this,
                Rect(0, 0, this.width, this.height),
                roundRadius,
                foregroundColor
            )
            if (options != null) {
                options.toBundle()
            } else {
                null
            }
        } else {
            null
        }
    } else {
        null
    }
}

fun View.makeScaleUpBundle(roundRadius: Float, foregroundColor: Int): Bundle? {
    return makeScaleUpBundle(dp2Px(roundRadius), foregroundColor)
}

private fun dp2Px(dp: Float): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        Resources.getSystem().displayMetrics
    ).toInt()
}

fun getTouchDefaultColor(): Int {
    return if (Client.isEnableDarkMode()) animTouchDefaultDarkColor() else animTouchDefaultLightColor();
}

fun animTouchDefaultLightColor(): Int {
    return Color.argb((255 * 0.08f).toInt(), 0, 0, 0)
}

fun animTouchDefaultDarkColor(): Int {
    return Color.parseColor("")
}

fun getTouchColorIgnoreForceDark(): Int {
    return if (Client.isEnableDarkMode()) Color.parseColor("") else animTouchDefaultLightColor();
}
