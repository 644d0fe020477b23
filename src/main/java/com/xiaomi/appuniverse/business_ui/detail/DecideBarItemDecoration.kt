/*
 * Draws a divider drawable at the right edge of each child in a RecyclerView. Every item,
 * including the last, is offset right by the divider's intrinsic width, but no divider is drawn
 * after the last child. Until setDrawable is called, there is no offset and nothing is drawn.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class DecideBarItemDecoration : RecyclerView.ItemDecoration() {
    private var mDivider: Drawable? = null
    private val mBounds = Rect()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (this.mDivider == null) {
            outRect.set(0, 0, 0, 0)
        } else {
            outRect.set(0, 0, this.mDivider!!.intrinsicWidth, 0)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (this.mDivider == null) return
        if (parent.layoutManager == null) return
        canvas.save()
        var left = 0
        var right: Int
        // If the parent is taller than the divider, the divider is inset by half its height at top
        // and bottom. For example, a 100px parent and a 20px divider give a span from 10 to 90.
        // Otherwise it spans the full height.
        val intrinsicHeight = if (parent.height + 0 > this.mDivider!!.intrinsicHeight) {
            left = 0 + this.mDivider!!.intrinsicHeight / 2
            right = parent.height - this.mDivider!!.intrinsicHeight / 2
            right
        } else {
            right = parent.height
            right - 0
        }
        // Subtracting one skips the last attached child.
        val childCount = parent.childCount - 1
        for (index in 0 until childCount) {
            val child = parent.getChildAt(index)
            val layoutManager = parent.layoutManager
            layoutManager!!.getDecoratedBoundsWithMargins(child, this.mBounds)
            // Adding translationX keeps the divider with a child that is being moved by an
            // animation.
            val dividerRight = this.mBounds.right + child.translationX.roundToInt()
            val dividerLeft = dividerRight - this.mDivider!!.intrinsicWidth
            this.mDivider!!.setBounds(dividerLeft, left, dividerRight, intrinsicHeight)
            this.mDivider!!.draw(canvas)
        }
        canvas.restore()
    }

    fun setDrawable(drawable: Drawable) {
        this.mDivider = drawable
    }
}
