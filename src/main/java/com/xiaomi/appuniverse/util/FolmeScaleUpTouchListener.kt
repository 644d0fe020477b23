/*
 * Handles touches on a view so that a release inside it fires the click listener with scale-up
 * launch options and then calls performClick. On down it captures the view's bitmap and screen
 * position. Moves update whether the finger is still within touch slop of the view's bounds, and
 * down, up and cancel drive Folme's touch animation. When the screen is not in portrait or
 * ScaleUpSupport reports no support, the listener receives a null bundle instead.
 */
package com.xiaomi.appuniverse.util

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import scaleup.support.ScaleUpSupport
import miuix.animation.Folme
import miuix.animation.IFolme

class FolmeScaleUpTouchListener(
    private val radius: Int,
    private val foregroundColor: Int,
    private val scaleUpClickListener: OnScaleUpClickListener?
) : View.OnTouchListener {
    /**
     * Bound lazily to the first view this listener touches and kept afterwards.
     */
    private var folme: IFolme? = null
    private var pointInView = true
    private var bitmap: Bitmap? = null
    private var bitmapRect: Rect? = null
    private var startX = 0
    private var startY = 0
    private fun isScaleUpDisabled(view: View): Boolean {
        val resources = view.resources
        val orientation = resources?.configuration?.orientation
        return orientation != Configuration.ORIENTATION_PORTRAIT || !ScaleUpSupport.isSupported()
    }

    /**
     * The bounds grow by the touch slop on every side: with slop 24 and width 300, x from -24 up
     * to but not including 324 counts as inside.
     */
    private fun pointInView(view: View, localX: Float, localY: Float): Boolean {
        val configuration = ViewConfiguration.get(view.context)
        val scaledTouchSlop = configuration.scaledTouchSlop
        val slop = -scaledTouchSlop.toFloat()
        return localX >= slop && localY >= slop && localX < view.width + scaledTouchSlop && localY < view.height + scaledTouchSlop
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (folme == null) {
            folme = Folme.useAt(v)
        }
        // Only down, up and cancel reach Folme; moves only update pointInView, and other actions
        // are ignored.
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                if (pointInView) {
                    if (isScaleUpDisabled(v)) {
                        scaleUpClickListener?.onClick(v, null)
                    } else {
                        var options = ScaleUpSupport.makeScaleUpOptions(
                            v,
                            bitmap,
                            startX,
                            startY,
                            radius,
                            foregroundColor,
                            v.scaleX,
                            Handler(),
                            null,
                            null,
                            null,
                            null
                        )
                        scaleUpClickListener?.onClick(v, options?.toBundle())
                    }
                    v.performClick()
                }
                folme!!.touch().onMotionEvent(event)
            }
            MotionEvent.ACTION_DOWN -> {
                pointInView = true
                if (!isScaleUpDisabled(v)) {
                    bitmap = ScaleUpSupport.captureBitmap(v)
                    bitmapRect = Rect(0, 0, v.width, v.height)
                    val location = IntArray(2)
                    v.getLocationOnScreen(location)
                    // bitmapRect starts at 0,0, so this is the view's top-left corner in screen
                    // coordinates.
                    startX = location[0] + bitmapRect!!.left
                    startY = location[1] + bitmapRect!!.top
                }
                folme!!.touch().onMotionEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                pointInView = pointInView(v, event.x, event.y)
            }
            MotionEvent.ACTION_CANCEL -> {
                pointInView = false
                folme!!.touch().onMotionEvent(event)
            }
            else -> {
            }
        }
        // Every event is consumed, so the view's own click handling runs only through the
        // performClick call on a release inside the view.
        return true
    }
}
