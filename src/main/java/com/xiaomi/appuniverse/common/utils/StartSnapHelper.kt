/*
 * Snaps a horizontally scrolling RecyclerView so that an item's decorated start lines up with the
 * list's start padding plus the extra `padding`. findSnapView picks the child nearest that line
 * once scrolling settles. findTargetSnapPosition picks an adapter position for a fling.
 * calculateDistanceToFinalSnap supplies the horizontal offset that the custom smooth scroller
 * animates. The RecyclerView is captured in attachToRecyclerView because the scroller reads its
 * context and layout manager from it. Layouts that cannot scroll horizontally get no fling target
 * and defer to super.findSnapView for settling.
 */
package com.xiaomi.appuniverse.common.utils

import android.graphics.PointF
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.SnapHelperExtension
import androidx.recyclerview.widget.RecyclerView

/**
 * @param padding 和带排齐的ViewItem之间的边界
 */
class StartSnapHelper(val padding: Int) : SnapHelperExtension() {
    var mRecyclerView: RecyclerView? = null
    private var mHorizontalHelper: OrientationHelper? = null
    /**
     * Last view returned by findSnapView; when the same view comes up again, null is returned
     * instead, so one view is never reported twice in a row.
     */
    var mLastView: View? = null

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        // Kept for the snap scroller, which needs its context and, on target found, its layout
        // manager.
        mRecyclerView = recyclerView
        super.attachToRecyclerView(recyclerView)
    }

    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray {
        // Only the x slot is filled and y stays 0, so snapping never moves vertically; for
        // example, a decorated start of 120 with startAfterPadding 16 and padding 24 gives out[0]
        // = 80.
        val out = IntArray(2)
        out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager))
        return out
    }

    override fun createScroller(layoutManager: RecyclerView.LayoutManager): RecyclerView.SmoothScroller? {
        return createSnapScroller(layoutManager)
    }

    override fun createSnapScroller(layoutManager: RecyclerView.LayoutManager): LinearSmoothScroller? {
        if (layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider) return null
        return object : LinearSmoothScroller(mRecyclerView?.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Returns milliseconds per pixel, 65 ms per inch; at 440 dpi this is about 0.148
                // ms per pixel.
                return 65f / displayMetrics.densityDpi
            }

            override fun calculateTimeForScrolling(dx: Int): Int {
                // Caps the linear seek toward a not-yet-laid-out target at 100 ms, however far it
                // is.
                return Math.min(100, super.calculateTimeForScrolling(dx))
            }

            override fun onTargetFound(targetView: View, state: RecyclerView.State, action: Action) {
                // Once the target is laid out, the offset to the snap line is recomputed; the !!
                // throws if the helper has no attached RecyclerView or layout manager.
                val out: IntArray = calculateDistanceToFinalSnap(mRecyclerView?.layoutManager!!, targetView)
                val dx: Int = out[0]
                val dy: Int = out[1]
                // Since dy is always 0, the time depends only on |dx|; a zero time leaves the
                // action unchanged.
                val time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)))
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator)
                }
            }
        }
    }


    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        var snapView: View?
        if (layoutManager != null && layoutManager.canScrollHorizontally()) {
            // Horizontal lists snap to the child whose start is nearest the snap line.
            snapView = findStartView(layoutManager, getHorizontalHelper(layoutManager))
        } else {
            snapView = super.findSnapView(layoutManager)
        }
        if (snapView != mLastView) {
            mLastView = snapView
        } else {
            snapView = null
        }
        return snapView
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?, velocityX: Int, velocityY: Int): Int {
        // A null layout manager counts as empty and yields NO_POSITION.
        val itemCount = layoutManager?.itemCount ?: 0
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION
        }
        // Non-horizontal layouts have no helper here, so a fling gets no target.
        val orientationHelper = getOrientationHelper(layoutManager!!) ?: return RecyclerView.NO_POSITION
        var closestToStart: View? = null
        // closestToStart keeps the child at or before the snap line with the largest (least
        // negative) distance, and closestToEnd keeps the child at or after it with the smallest
        // distance. For distances -150, -30, 90 and 210 they become -30 and 90; a child at exactly
        // 0 fills both.
        var distanceToStart = Int.MIN_VALUE
        var closestToEnd: View? = null
        var distanceToEnd = Int.MAX_VALUE
        val childCount = layoutManager.childCount
        for (i in 0 until childCount) {
            val child: View? = layoutManager.getChildAt(i)
            if (child != null) {
                val currentDistanceToStart: Int = distanceToStart(child, orientationHelper)
                if (distanceToStart + 1 <= currentDistanceToStart && currentDistanceToStart <= 0) { // Child is closest to start, below padding area.
                    distanceToStart = currentDistanceToStart
                    closestToStart = child
                }
                if (currentDistanceToStart in 0..(distanceToEnd-1)) { // Child is closest to end, above padding area.
                    distanceToEnd = currentDistanceToStart
                    closestToEnd = child
                }
            }
        }

        // A positive velocity counts as forward; a forward fling targets the first child at or
        // past the line, and a backward fling targets the last child before it.
        val forwardDirection = isForwardFling(layoutManager, velocityX, velocityY)
        if (forwardDirection && closestToEnd != null) {
            return layoutManager.getPosition(closestToEnd)
        } else if (!forwardDirection && closestToStart != null) {
            return layoutManager.getPosition(closestToStart)
        }
        // Fallback when the preferred side has no child: step one position from the other side's
        // child. For a forward fling in a normal layout from position 4, the target is 5; a
        // reversed layout steps the other way. Results outside 0 until itemCount give NO_POSITION.
        val visibleView = if (forwardDirection) closestToStart else closestToEnd
        if (visibleView != null) {
            val visiblePosition = layoutManager.getPosition(visibleView)
            val snapToPosition = if (isReverseLayout(layoutManager) == forwardDirection) {
                visiblePosition - 1
            } else {
                visiblePosition + 1
            }
            return if (snapToPosition < 0 || snapToPosition >= itemCount) {
                RecyclerView.NO_POSITION
            } else snapToPosition
        }
        return RecyclerView.NO_POSITION
    }

    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int {
        // Positive when the view starts after the snap line and negative when it starts before it.
        return helper.getDecoratedStart(targetView) - (helper.startAfterPadding + padding)
    }

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper? {
        if (layoutManager.canScrollHorizontally()) {
            return getHorizontalHelper(layoutManager)
        } else {
            return null
        }
    }

    private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return mHorizontalHelper ?: OrientationHelper.createHorizontalHelper(layoutManager)
    }

    private fun findStartView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
        val childCount = layoutManager.childCount
        if (childCount == 0) {
            return null
        }

        var closestChild: View? = null
        // Snap line: the start after padding, shifted by the extra padding.
        val start = helper.startAfterPadding + padding
        var absClosest = Int.MAX_VALUE
        for (i in 0 until childCount) {
            val child: View? = layoutManager.getChildAt(i)
            val childStart: Int = helper.getDecoratedStart(child)
            val absDistance = Math.abs(childStart - start)
            /** if child is more to start than previous closest, set it as closest  */
            if (absDistance < absClosest) {
                absClosest = absDistance
                closestChild = child
            }
        }
        return closestChild
    }

    private fun isForwardFling(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Boolean {
        if (layoutManager.canScrollHorizontally()) {
            // Horizontal layouts use velocityX only; any other layout uses velocityY.
            return velocityX > 0
        }
        return velocityY > 0
    }

    private fun isReverseLayout(layoutManager: RecyclerView.LayoutManager): Boolean {
        val itemCount: Int = layoutManager.itemCount
        if (layoutManager is RecyclerView.SmoothScroller.ScrollVectorProvider) {
            val vectorProvider: RecyclerView.SmoothScroller.ScrollVectorProvider = layoutManager as RecyclerView.SmoothScroller.ScrollVectorProvider
            // If the vector toward the last item points to negative x or y, later items lie toward
            // the start, so the layout counts as reversed; without a vector provider or vector, it
            // is treated as not reversed.
            val vectorForEnd: PointF? = vectorProvider.computeScrollVectorForPosition(itemCount - 1)
            if (vectorForEnd != null) {
                return vectorForEnd.x < 0 || vectorForEnd.y < 0
            }
        }
        return false
    }
}
