/*
 * Kotlin extension helpers that wrap Folme animations for views: scale and move transitions
 * between states, alpha show and hide, touch feedback (scale, alpha, tint, background) and a touch
 * listener for scale-up launches. The overloads funnel into a few core functions. The scale and
 * move helpers build two AnimStates and call animFromTo, the listener variants wrap a
 * TransitionListener in a new AnimConfig, and every touch-feedback helper ends in the
 * five-argument animTouchScale. Across those parameters, -1 means leave that setting alone.
 * @JvmName exposes the functions to Java as static methods of AnimUtils, and @JvmOverloads adds
 * Java overloads for the defaulted parameters.
 */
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
import miuix.animation.Folme
import miuix.animation.IStateStyle
import miuix.animation.base.AnimConfig
import miuix.animation.controller.AnimState
import miuix.animation.listener.TransitionListener
import miuix.animation.property.ViewProperty

/**
 * 删除动画.
 */
fun View.animClean() {
    Folme.clean(this as Any)
}


/**
 * scaleStart/scaleEnd 通用方法.
 */
@JvmOverloads
fun View.animScaleTo(
        scale: Float,
        alpha:Float = -1f,
        animConfig: AnimConfig? = null
) {
    val scaleStart = AnimState("scaleStart")
    scaleStart.add(ViewProperty.SCALE_X, 1000100)
    scaleStart.add(ViewProperty.SCALE_Y, 1000100)
    scaleStart.add(ViewProperty.ALPHA, 1000100)

    val scaleEnd = AnimState("scaleEnd")
    scaleEnd.add(ViewProperty.SCALE_X, scale)
    scaleEnd.add(ViewProperty.SCALE_Y, scale)
    // The default -1f falls outside 0..1, so alpha is left out of the end state and only the scale
    // is targeted.
    if (alpha in 0f..1f) scaleEnd.add(ViewProperty.ALPHA, alpha)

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
        animConfig: AnimConfig? = null
) {
    val moveStart = AnimState("moveStart")
    moveStart.add(ViewProperty.TRANSLATION_X, 1000100)
    moveStart.add(ViewProperty.TRANSLATION_Y, 1000100)
    moveStart.add(ViewProperty.ALPHA, 1000100)

    val moveEnd = AnimState("moveEnd")
    moveEnd.add(ViewProperty.TRANSLATION_X, x)
    moveEnd.add(ViewProperty.TRANSLATION_Y, y)
    // Unlike animScaleTo, alpha is always part of the end state here, with no range check.
    moveEnd.add(ViewProperty.ALPHA, alpha)

    animFromTo(moveStart, moveEnd, animConfig)
}

@JvmOverloads
fun View.animFromTo(
    animStateFrom: AnimState,
    animStateTo: AnimState,
    animConfig: AnimConfig? = null
): IStateStyle {
    // Both branches return the same state style so callers can chain on it. The config is
    // forwarded only when one is given.
    return Folme.useAt(this).state().let {
        if (animConfig != null) {
            it.fromTo(animStateFrom, animStateTo, animConfig)
            it
        } else {
            it.fromTo(animStateFrom, animStateTo)
            it
        }
    }
}

@JvmOverloads
fun View.animScaleTo(
    scale: Float,
    alpha: Float = -1f,
    transitionListener: TransitionListener
) {
    // Each call creates a fresh AnimConfig carrying the listener, then delegates to the AnimConfig
    // overload.
    val animConfig = AnimConfig()
    animConfig.addListeners(transitionListener)
    animScaleTo(scale, alpha, animConfig)
}

fun View.animMoveTo(
    x: Int,
    y: Int,
    alpha: Float,
    transitionListener: TransitionListener
) {
    val animConfig = AnimConfig()
    animConfig.addListeners(transitionListener)
    animMoveTo(x, y, alpha, animConfig)
}

/**
 * alphaShow 显示动画.
 */
@JvmOverloads
fun View.animAlphaShow(animConfig: AnimConfig? = null) {
    Folme.useAt(this).visible().let {
        // Forcing the hidden state first makes the show animate from invisible every time,
        // whatever state the view is in now.
        it.setHide()
        if (animConfig != null) {
            it.show(animConfig)
        } else {
            // Spreading an empty array calls show with no configs.
            it.show(*arrayOf<AnimConfig>())
        }
    }
}

/**
 * alphaHide 隐藏动画.
 */
@JvmOverloads
fun View.animAlphaHide(animConfig: AnimConfig? = null) {
    Folme.useAt(this).visible().let {
        // Mirrors animAlphaShow: it starts from the shown state so the hide always animates.
        it.setShow()
        if (animConfig != null) {
            it.hide(animConfig)
        } else {
            it.hide()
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
        animConfig: AnimConfig? = null
) {
    // This is the core of the touch helpers, and each setting applies only when its value is in
    // range. Alpha must be in 0..1, color and backgroundColor must not be -1, and scale must not
    // be -1f. Because -1 is also the int value of opaque white, white cannot be requested as a
    // tint or background through these parameters.
    Folme.useAt(this).touch().let {
        if (alpha in 0f..1f) {
            it.setAlpha(alpha, ITouchStyle.TouchType.DOWN);
        }

        if (color != -1) {
            // Color ints are split into channels scaled to 0..1. The default light color, for
            // example, has alpha 20, which becomes 20/255 (about 0.078), with red, green and blue
            // at 0.
            it.setTint(
                Color.alpha(color) / 255f, Color.red(color) / 255f,
                Color.green(color) / 255f, Color.blue(color) / 255f
            )
        }

        if (backgroundColor != -1) {
            it.setBackgroundColor(
                    Color.alpha(backgroundColor) / 255f, Color.red(backgroundColor) / 255f,
                    Color.green(backgroundColor) / 255f, Color.blue(backgroundColor) / 255f
            )
        }

        if (scale != -1f) {
            it.setScale(scale, ITouchStyle.TouchType.DOWN);
        }

        if (animConfig != null) {
            // Touch handling is bound to this same view.
            it.handleTouchOf(this, animConfig)
        } else {
            it.handleTouchOf(this)
        }
    }
}

@JvmOverloads
fun View.animTouchScale(
    scale: Float,
    alpha: Float = -1f,
    animConfig: AnimConfig? = null
) {
    // Color.TRANSPARENT is 0, not -1, so the tint step still runs with all four channels at 0,
    // while the background step is skipped.
    animTouchScale(
        scale,
        alpha,
        color = Color.TRANSPARENT,
        backgroundColor = -1,
        animConfig = animConfig
    )
}

/**
 * Fixes the pressed alpha at 1f and resolves to the three-argument Float overload.
 */
fun View.animTouchScale(scale: Float, animConfig: AnimConfig) {
    animTouchScale(scale, 1f, animConfig)
}

@JvmOverloads
fun View.animTouchScale(scale: Float, color: Int, animConfig: AnimConfig? = null) {
    // Passes alpha 1f and no background. The Int second parameter is what sets this overload apart
    // from the Float-alpha one.
    animTouchScale(scale, 1f, color, -1, animConfig)
}

@JvmOverloads
fun View.animTouchScaleDefault(animConfig: AnimConfig? = null) {
    // With every value at -1, every setting is skipped, so only Folme's default touch handling is
    // attached.
    this.animTouchScale(-1f, -1f, -1, -1, animConfig = animConfig)
}

/**
 * 触摸缩放，不带回调.
 */
@JvmOverloads
fun View.animTouchAlphaDefault(animConfig: AnimConfig? = null) {
    // Scale 1f with alpha -1f gives no size change and no pressed alpha, leaving only the
    // transparent tint added by the three-argument overload.
    this.animTouchScale(1f, -1f, animConfig)
}

/**
 * 触摸缩放，不带回调，具备透明度设置.
 */
@JvmOverloads
fun View.animTouchAlpha(
    alpha: Float,
    animConfig: AnimConfig? = null
) {
    // Unlike animTouchScale, which silently skips an out-of-range alpha, this throws
    // IllegalArgumentException.
    require(alpha in 0f..1f) { "downAlpha must be between 0f and 1f." }
    this.animTouchScale(1f, alpha, animConfig)
}

@JvmOverloads
fun View.animTouchTintDefault(animConfig: AnimConfig? = null) {
    // Resolves to the Int color overload, so the pressed state gets the theme-dependent default
    // tint at scale 1f.
    this.animTouchScale(1f, getTouchDefaultColor(), animConfig)
}

@JvmOverloads
fun View.animTouchTint(color: Int, animConfig: AnimConfig? = null) {
    this.animTouchScale(1f, color, animConfig)
}

@JvmOverloads
fun View.animTouchBgDefault(
    animConfig: AnimConfig? = null
) {
    // The tint stays transparent, and the default color goes to the background instead.
    this.animTouchScale(1f, 1f, Color.TRANSPARENT, getTouchDefaultColor(), animConfig = animConfig)
}

@JvmOverloads
fun View.animTouchBg(
    color: Int,
    animConfig: AnimConfig? = null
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
    // The Int overload passes the radius on unconverted, while the Float overload below converts
    // it from dp first.
    val folmeScaleUpTouchListener =
        FolmeScaleUpTouchListener(roundRadius, foregroundColor, scaleUpClickListener)
    // Replaces any touch listener set earlier on the view.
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
    // Returns null unless the view has resources, is in portrait and ScaleUpHelper reports
    // support. It also returns null when makeOptions gives no options.
    return if (this.resources != null) {
        val config = this.resources.configuration
        if (config != null && config.orientation == Configuration.ORIENTATION_PORTRAIT
            && ScaleUpHelper.isSupported()
        ) {
            // The source rect covers the whole view in its own coordinates, from 0,0 to its
            // current width and height, so a view not yet laid out gives an empty rect.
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

/**
 * Uses the system display metrics rather than the view's own, and toInt truncates. For example,
 * 12dp at density 2.75 gives 33, while at density 2.625 it gives 31.5, which becomes 31.
 */
private fun dp2Px(dp: Float): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        Resources.getSystem().displayMetrics
    ).toInt()
}

/**
 * The choice is made on each call, so a dark-mode change is picked up the next time a touch effect
 * is set up.
 */
fun getTouchDefaultColor(): Int {
    return if (Client.isEnableDarkMode()) animTouchDefaultDarkColor() else animTouchDefaultLightColor();
}

fun animTouchDefaultLightColor(): Int {
    // 255 * 0.08 is 20.4, which truncates to an alpha of 20 over black.
    return Color.argb((255 * 0.08f).toInt(), 0, 0, 0)
}

fun animTouchDefaultDarkColor(): Int {
    return Color.parseColor("")
}

fun getTouchColorIgnoreForceDark(): Int {
    return if (Client.isEnableDarkMode()) Color.parseColor("") else animTouchDefaultLightColor();
}
