/*
 * Reports which adapter positions a RecyclerView currently shows, and whether a view or its
 * content area is fully on screen. getVisibleRange picks a range helper by layout manager type and
 * always returns a first/last pair, or null if the lookup throws. The staggered-grid helper fills
 * one first and one last position per span and then reduces them with findRange. The two
 * visibility checks work differently: one compares window coordinates with the window's visible
 * display frame, and the other uses the view's own local visible rect.
 */
package com.xiaomi.appuniverse.common.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.flexbox.FlexboxLayoutManager
import com.xiaomi.appuniverse.util.Log

class UIUtils {
    companion object {
        private const val TAG = "UIUtils"

        // Smallest first position and largest last position across all spans.
        private fun findRange(startPos: IntArray, endPos: IntArray): IntArray {
            var min = startPos[0]
            var max = endPos[0]
            var i = 1
            val size = startPos.size
            while (i < size) {
                if (min > startPos[i]) {
                    min = startPos[i]
                }
                i++
            }
            var j = 1
            val endSize = endPos.size
            while (j < endSize) {
                if (max < endPos[j]) {
                    max = endPos[j]
                }
                j++
            }
            return intArrayOf(min, max)
        }

        private fun findRangeFlexboxLayout(manager: FlexboxLayoutManager): IntArray {
            return intArrayOf(manager.findFirstVisibleItemPosition(), manager.findLastVisibleItemPosition())
        }

        fun findRangeGrid(manager: GridLayoutManager): IntArray {
            return intArrayOf(manager.findFirstVisibleItemPosition(), manager.findLastVisibleItemPosition())
        }

        fun findRangeLinear(manager: LinearLayoutManager): IntArray {
            return intArrayOf(manager.findFirstVisibleItemPosition(), manager.findLastVisibleItemPosition())
        }

        fun findRangeStaggeredGrid(manager: StaggeredGridLayoutManager): IntArray {
            // Each array is sized to the span count so that the manager can write one position per
            // span into it.
            val startPos = IntArray(manager.spanCount)
            val endPos = IntArray(manager.spanCount)
            manager.findFirstVisibleItemPositions(startPos)
            manager.findLastVisibleItemPositions(endPos)
            return findRange(startPos, endPos)
        }

        fun getOrientation(recyclerView: RecyclerView): Int {
            return when (val layoutManager = recyclerView.layoutManager) {
                is LinearLayoutManager -> layoutManager.orientation
                is GridLayoutManager -> layoutManager.orientation
                is StaggeredGridLayoutManager -> layoutManager.orientation
                else -> RecyclerView.VERTICAL
            }
        }

        fun getVisibleRange(recyclerView: RecyclerView): IntArray? {
            try {
                // A layout manager that matches no branch, including a null one, yields [-1,-1].
                // Callers get null only when a lookup throws.
                return when (val layoutManager = recyclerView.layoutManager) {
                    is LinearLayoutManager -> findRangeLinear(layoutManager)
                    is GridLayoutManager -> findRangeGrid(layoutManager)
                    is StaggeredGridLayoutManager -> findRangeStaggeredGrid(layoutManager)
                    is FlexboxLayoutManager ->
                        findRangeFlexboxLayout(layoutManager)
                    else -> intArrayOf(-1, -1)
                }
            } catch (e: Exception) {
                return null
            }
        }

        fun isChildOfRecycleView(viewParent: ViewGroup): Boolean {
            // Walks up the ancestor chain one level per call and succeeds at the first
            // RecyclerView. The walk stops with false once the parent is no longer a ViewGroup.
            val parent = viewParent.parent
            if (parent is RecyclerView) {
                return true
            }
            return if (parent is ViewGroup) isChildOfRecycleView(parent) else false
        }

        fun isOptViewCompleteVisible(view: View, isIcon: Boolean): Boolean {
            val locations = IntArray(2)
            view.getLocationInWindow(locations)
            // When isIcon is false, padding is trimmed from all four sides, so only the content
            // box is checked. For example, a view at (100,200) that measures 80x40 with padding 10
            // gives the rect (110,210,170,230).
            val locationX = locations[0] + if (isIcon) 0 else view.paddingStart
            val locationY = locations[1] + if (isIcon) 0 else view.paddingTop
            val measureWidth =
                view.measuredWidth - (if (isIcon) 0 else view.paddingEnd + view.paddingStart) + locationX

            val measureHeight = view.measuredHeight - (if (isIcon) 0 else view.paddingBottom + view.paddingTop) + locationY
            val location = Rect(locationX, locationY, measureWidth, measureHeight)

            Log.d(TAG, "getLocationInWindow  $location")

            val visibleRect = Rect()
            view.getWindowVisibleDisplayFrame(visibleRect)
            Log.d(
                TAG, "getWindowVisibleDisplayFrame  $visibleRect   " +
                    "${visibleRect.contains(location)}"
            )
            // The whole rect must lie inside the visible frame, so a partial overlap counts as not
            // visible.
            return visibleRect.contains(location)
        }

        fun isViewCompleteVisible(view: View): Boolean {
            val visibleRect = Rect()
            // The rect is in the view's own coordinates. A visible part that extends outside
            // 0..height is rejected before the padding check.
            view.getLocalVisibleRect(visibleRect)
            if (visibleRect.top < 0 || visibleRect.bottom > view.height) {
                return false
            }
            // This is the content box inside the padding. For example, with height 100, padding 8
            // and a visible bottom of 60, the box bottom of 92 is not contained, so the method
            // returns false.
            val rect = Rect(
                view.paddingStart,
                view.paddingTop,
                view.measuredWidth - view.paddingEnd,
                view.measuredHeight - view.paddingBottom
            )
            return visibleRect.contains(rect)
        }
    }
}
