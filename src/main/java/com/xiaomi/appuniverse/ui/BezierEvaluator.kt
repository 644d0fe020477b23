/*
 * Gives the point at fraction t on a quadratic Bezier curve that runs from start to end and bends
 * toward controlPoint.
 */
package com.xiaomi.appuniverse.ui

import android.animation.TypeEvaluator
import android.graphics.Point

class BezierEvaluator(private val controlPoint: Point) : TypeEvaluator<Point> {
    override fun evaluate(t: Float, startValue: Point, endValue: Point): Point {
        val x = (1 - t) * (1 - t) * startValue.x +
                2 * t * (1 - t) * controlPoint.x +
                t * t * endValue.x
        val y = (1 - t) * (1 - t) * startValue.y +
                2 * t * (1 - t) * controlPoint.y +
                t * t * endValue.y
        // Each coordinate is truncated by toInt. Example: start (0,0), control (100,0), end
        // (100,100) at t=0.5 gives (75,25).
        return Point(x.toInt(), y.toInt())
    }
}
