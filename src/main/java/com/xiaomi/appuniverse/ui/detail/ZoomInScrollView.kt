/*
 * A nested scroll view that, when its content sits at the top, turns a downward drag either into a
 * stretch of its header view or into a pull-to-close move of a separate view. dispatchTouchEvent
 * tracks each gesture from ACTION_DOWN; on ACTION_MOVE it damps the drag by SCALE_RATIO and passes
 * it to setZoom when no pull-to-close view is set, or to addMargin when one is. On ACTION_UP a
 * stretched header animates back through recoverView, and a pull-to-close drag either finishes the
 * activity or animates back through recoverClose. setZoom depends on the sizes captured by
 * initHeaderSize. Scroll changes go to the registered listeners, and scrollY is polled after
 * release to report when scrolling has stopped.
 */
package com.xiaomi.appuniverse.ui.detail

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.NestedScrollView
import com.xiaomi.appuniverse.util.KtSimpleOnGestureListener
import com.xiaomi.appuniverse.widget.CaretDrawable

class ZoomInScrollView(context: Context, attributeSet: AttributeSet? = null) :
    NestedScrollView(context, attributeSet) {
    /**
     * When true and no pull-to-close view is set, move events skip all pull handling and go
     * straight to the superclass.
     */
    var disableZoom = false
    private var downX = 0f
    private var downY = 0f
    private var headerHeight = 0
    private var headerView: View? = null
    private var headerWidth = 0
    private var initialPosition: Int = 0
    /**
     * Set on the first move at scrollY 0 while a pull-to-close view exists, and cleared only by
     * the next ACTION_DOWN.
     */
    private var isDoingPullToClose = false
    /**
     * Once true, later moves skip the scrollY check and keep feeding the drag into zoom or close
     * handling.
     */
    private var isPulling = false

    /**
     *用来标志 webview 是不是在 界面最底部
     */
    private var isWebViewOnBottom = false

    private var onZoomListener: OnZoomListener? = null
    private var pullToCloseViewCloseLimit = 0
    private var pullToCloseViewDefaultMargin = 0
    /**
     * Damped drag distance added to the default top margin; on release it is compared with
     * pullToCloseViewCloseLimit.
     */
    private var pullToCloseViewMoved = 0
    /**
     * Anchor for the damped offset, taken from the last move seen at scrollY 0 before pulling
     * began, not from downY.
     */
    private var topTouchY = 0
    private var viewStateListener: ViewStateListener? = null

    var pullToCloseView: View? = null
        set(value) {
            // The values are read inside post, after layout has given the view a height; the field
            // is also assigned there, so canPullToClose stays false until this runs. Example:
            // height 600 gives a close limit of 200 and a caret range of 300.
            post {
                (value?.layoutParams as FrameLayout.LayoutParams).run {
                    pullToCloseViewDefaultMargin = topMargin
                    pullToCloseViewCloseLimit = value!!.height / 3
                    mCaretCanChangeRange = value!!.height / 2f
                }
                field = value
            }
        }
    private val gestureDetector = GestureDetector(context, YScrollDetector())
    /**
     *用来标志 webview 是不是在界面最顶部
     */
    private var isWebViewOnTop = true
    var activity: BaseActivity? = null
    /**
     * mutableSetOf keeps insertion order, so listeners are called in the order added, and adding
     * one twice has no effect.
     */
    private val onScrollListeners = mutableSetOf<OnScrollListener>()//保证顺序
    /**
     * Stays 10 until a pull-to-close view is set.
     */
    private var mCaretCanChangeRange = 10f //根据height决定
    private var maxCaretProgress = 0.6f
    var caretDrawable: CaretDrawable? = null

    var canScroll: Boolean = true

    override fun requestChildFocus(child: View, focused: View) {
        // 去除scrollview child 请求焦点后自动滚动
    }

    private fun addMargin(margin: Int) {
        // The margin is absolute, while the caret follows only the distance past the default
        // margin; assigning layoutParams back below makes the new margin take effect.
        setCaretProgress(margin - pullToCloseViewDefaultMargin)

        pullToCloseView?.run {
            (layoutParams as FrameLayout.LayoutParams).run {
                topMargin = margin
            }
            layoutParams = layoutParams
        }
    }

    private fun canPullToClose(): Boolean {
        return pullToCloseView != null
    }

    private fun isScale(): Boolean {
        // The header counts as stretched only while it is taller than the height captured by
        // initHeaderSize.
        return headerView != null && headerView!!.measuredHeight > headerHeight
    }

    private fun recoverClose() {
        pullToCloseView?.let {
            ObjectAnimator.ofInt(
                pullToCloseViewDefaultMargin + pullToCloseViewMoved,
                pullToCloseViewDefaultMargin
            ).apply {
                duration = 250
                interpolator = AccelerateDecelerateInterpolator()

                addUpdateListener { valueAnimator ->
                    addMargin(valueAnimator.animatedValue as Int)
                }
            }.start()

            // Reset as soon as the animation starts, not when it ends.
            pullToCloseViewMoved = 0
        }
    }

    private fun recoverView() {
        if (headerView != null) {
            val measuredHeight: Int = headerView!!.measuredHeight
            val stillHeight: Int = headerHeight
            val dh: Float = (measuredHeight - stillHeight).toFloat()
            if (dh > 0) {
                // Animates the offset down to 0, where setZoom restores headerHeight with zero top
                // padding.
                val value = ObjectAnimator.ofFloat(dh, 0f)

                //时间应该和 状态 相称
                val rate = (dh + stillHeight) / (1.0 * stillHeight)
                // Example: stillHeight 500 and dh 250 give rate 1.5, so the duration is 1.5 / 2 ×
                // 300 = 225 ms.
                value.duration = (rate.toFloat() / 2 * REPLY_DURING_TIME).toLong()

                value
                    .addUpdateListener {
                        setZoom(it.animatedValue as Float)
                    }

                value.start()
            }
        }
    }

    private fun setCaretProgress(moved: Int) {
        //通过距离计算进度
        val progressOffset = maxCaretProgress.coerceAtMost(moved * 1f / mCaretCanChangeRange).coerceAtLeast(0f)
        val newCaretProgress = maxCaretProgress - progressOffset
        caretDrawable?.setCaretProgress(newCaretProgress)
    }

    private fun setZoom(offset: Float) {
        // The rate is (headerWidth + offset) / headerWidth. Example: width 1000 and offset 400 give 1.4, so
        // the header height becomes 1.4 × headerHeight. The extra height goes to top padding.
        val rate: Float = (headerWidth + offset) / (headerWidth * 1.0).toFloat()
        // Past this point the header keeps its last applied size; with width 1000, any offset
        // above 1000 is ignored.
        if (rate > SCALE_TIMES) { //超过原图尺寸两倍停止缩放
            return
        }
        headerView?.let {
            val mRate = (headerWidth + offset) / (headerWidth * 1.0).toFloat()
            val lp = it.layoutParams
            lp.height = (headerHeight * mRate).toInt()
            it.layoutParams = lp
            it.setPadding(0, lp.height - headerHeight, 0, 0)
            onZoomListener?.onZoom(mRate)
        }
    }

    private fun startScrollerTask() {
        // Removing the pending check first keeps only one polling chain alive per release.
        initialPosition = scrollY
        removeCallbacks(scrollerTask)
        postDelayed(scrollerTask, CHECK_DELAY)
    }

    private var scrollerTask: Runnable = Runnable {
        val position = scrollY
        // scrollY is checked every CHECK_DELAY ms; the listener is told once, the first time it is
        // unchanged since the previous check.
        if (initialPosition - position == 0) { // has stopped
            if (viewStateListener != null) {
                viewStateListener!!.onScrollStopped()
            }
        } else {
            initialPosition = scrollY
            postDelayed(scrollerTask, CHECK_DELAY)
        }
    }

    fun addScrollListener(listener: OnScrollListener) {
        onScrollListeners.add(listener)
    }

    override fun computeVerticalScrollRange(): Int {
        return super.computeVerticalScrollRange()
    }

    fun disableScroll() {
        canScroll = false
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (headerView == null) {
            // Without a header, touches get the plain nested-scroll behaviour.
            return super.dispatchTouchEvent(ev)
        } else {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    // 清除焦点
                    if (shouldClearFocus || !isTouchNestedInnerView(ev.x.toInt(), ev.y.toInt())) {
                        childWebViewMap[currentPosition]?.clearFocus()
                    }
                    downX = ev.x
                    downY = ev.y
                    // Per-gesture state is reset here, so a close drag never carries over into the
                    // next touch.
                    isDoingPullToClose = false
                    pullToCloseViewMoved = 0
                }
                MotionEvent.ACTION_MOVE -> {
                    // 自构建的PullToCloseView存在不使用的可能 即不放大时可缩小关闭
                    if (disableZoom && !canPullToClose()) {
                        return super.dispatchTouchEvent(ev)
                    }

                    if (!isPulling) {
                        // The position is checked only until pulling starts; at the top, each move
                        // re-anchors topTouchY, so the pull measures from where the content
                        // reached the top.
                        if (scrollY == 0) {
                            topTouchY = ev.y.toInt()
                            if (canPullToClose()) {
                                isDoingPullToClose = true
                            }
                        } else if (!isDoingPullToClose) {
                            return super.dispatchTouchEvent(ev)
                        }
                    }

                    val dx = ev.x - downX
                    val dy = ev.y - downY
                    // 现在在关闭模式且上拉时，不再滚回正常模式，
                    if (isDoingPullToClose && dy < 0 && pullToCloseViewMoved <= 0) {
                        return super.dispatchTouchEvent(ev)
                    }

                    // 关闭模式下 上下左右都可以滑 正常模式下 y轴滑动距离不少于两轴滑动距离
                    if (!isDoingPullToClose && ((Math.abs(dx) > Math.abs(dy)) || (ev.y - topTouchY) < 0)) {
                        // The header is snapped back before control returns to normal scrolling,
                        // so a sideways or upward move cancels the stretch.
                        recoverView()
                        isPulling = false
                        return super.dispatchTouchEvent(ev)
                    }
                    isPulling = true

                    // 阻尼效果
                    val dampedDy = ((ev.y - topTouchY) * SCALE_RATIO).toInt()
                    if (!canPullToClose()) {
                        setZoom(dampedDy.toFloat())
                    } else {
                        pullToCloseViewMoved = dampedDy
                        addMargin(pullToCloseViewDefaultMargin + pullToCloseViewMoved)
                    }
                    // Consuming the move keeps the content from scrolling while the header
                    // stretches or the close view moves.
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    startScrollerTask()
                    downX = 0f
                    downY = 0f
                    topTouchY = 0
                    isPulling = false
                    if (isScale() && !disableZoom) {
                        recoverView()
                        // Turning the release into a cancel keeps children from treating the end
                        // of the pull as an ordinary up event such as a click.
                        ev.action = MotionEvent.ACTION_CANCEL
                        return super.dispatchTouchEvent(ev)
                    }
                    if (isDoingPullToClose) {
                        // Both values are in pixels: the damped drag against a third of the close
                        // view's height.
                        if (pullToCloseViewMoved > pullToCloseViewCloseLimit) {
                            activity?.finish()
                        } else {
                            recoverClose()
                        }
                        ev.action = MotionEvent.ACTION_CANCEL
                        return super.dispatchTouchEvent(ev)
                    }
                }
            }
            return super.dispatchTouchEvent(ev)
        }
    }

    fun enableScroll() {
        canScroll = true
    }

    /**
     * Must run while the header is at its resting size, because setZoom scales from these values;
     * the !! requires headerView to be set.
     */
    fun initHeaderSize() {
        headerWidth = headerView!!.measuredWidth
        headerHeight = headerView!!.measuredHeight
    }

    /**
     * When a ViewStateListener is set, its isTabOnTop answer decides; otherwise the superclass
     * does.
     */
    override fun isSubViewCanConsumed(): Boolean = viewStateListener?.isTabOnTop() ?: super.isSubViewCanConsumed()

    override fun onFinishInflate() {
        super.onFinishInflate()
        overScrollMode = View.OVER_SCROLL_NEVER
        val childAt = getChildAt(0)
        if (childAt != null && childAt is ViewGroup) {
            // The header is the first child of the scroll view's first child, and only when that
            // first child is a ViewGroup.
            headerView = childAt.getChildAt(0)
        }
    }

    // react the y axis scrolling
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // && short-circuits, so the gesture detector sees only events for which the superclass
        // already wants to intercept.
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollListeners.forEach { it.onScroll(l, t, oldl, oldt) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        initHeaderSize()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 是否可滚动
        if (!canScroll){
            // Returning true consumes every touch, so the content cannot be scrolled while
            // canScroll is false.
            return true
        }
        return super.onTouchEvent(event)
    }

    fun setIsWebViewOnBottom(onBottom: Boolean) {
        isWebViewOnBottom = onBottom
    }

    fun setIsWebViewOnTop(onTop: Boolean) {
        isWebViewOnTop = onTop
    }

    fun setOnZoomListener(listener: OnZoomListener) {
        onZoomListener = listener
    }

    fun setViewStateListener(listener: ViewStateListener) {
        viewStateListener = listener
    }

    interface OnZoomListener {
        fun onZoom(ratio: Float)
    }

    inner class YScrollDetector : KtSimpleOnGestureListener() {

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
            super.onFling(e1, e2, velocityX, velocityY)

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // A positive result makes onInterceptTouchEvent take the gesture from the children.
            val isVertical = Math.abs(distanceY) > Math.abs(distanceX)
            val vsl = viewStateListener ?: return false
            return if (isVertical) {
                when (vsl.isTabOnTop()) {
                    // A negative distanceY means the finger moved down, so with the tab on top,
                    // only a downward drag while the web view is at its top is taken.
                    true -> distanceY < 0 && isWebViewOnTop
                    false -> true
                }
            } else false
        }
    }

    companion object {
        const val CHECK_DELAY = 100L

        private const val REPLY_DURING_TIME = 300L
        /**
         * Fraction of the finger's travel past topTouchY that turns into zoom offset or margin.
         */
        private const val SCALE_RATIO = 0.4F
        private const val SCALE_TIMES = 2f // 放大倍数
    }
}
