/*
 * Holds one ball's position, size and optional paint and animator as mutable fields for drawing
 * and animating it.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.animation.ValueAnimator
import android.graphics.Paint

data class FloatingBall(var x: Float = 0f,
                        var y: Float = 0f,
                        var size: Float = 0f,
                        var ballPaint: Paint? = null,
                        var animator: ValueAnimator? = null)
