/*
 * Extends a Banner image pager with its own auto-advance loop, a tap-to-pause toggle and a
 * separately drawn segmented indicator. A Runnable holding the banner weakly reposts itself every
 * autoScrollDelay ms while autoPlaying is set and userPause is clear; start() reschedules it and
 * stop() cancels it. Each page selection redraws the indicator, and a selection caused by a drag
 * stops auto-play. Attaching to a window and lifecycle start recompute autoPlaying from realCount.
 * initIndicatorView is ignored until an adapter is set.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.widget.ViewPager2

import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.showIf
import com.youth.banner.Banner
import com.youth.banner.listener.OnPageChangeListener

import java.lang.ref.WeakReference
import kotlin.math.abs

class AssembleDetailBanner(
    context: Context,
    attrs: AttributeSet
) : Banner<String, PicPagerAdapter>(context, attrs){

    interface OnPageScrollListener {
        /**
         * userScroll is true when the page change followed a user drag rather than the loop or an
         * indicator tap.
         */
        fun onPageScroll(page: Int, userScroll: Boolean)
    }

    /**
     * Draws realCount equal rounded bars, filling every bar up to and including currentItem with
     * watchedPaint, and maps a touch x position to a page index for the callback.
     */
    class IndicatorView(context: Context, attrs: AttributeSet) : View(context, attrs) {
        interface IndicatorTouchCallback {
            fun onTouch(pageIndex: Int)
        }

        var defaultPaint: Paint = Paint()
        var watchedPaint: Paint = Paint()
        var indicatorMarginLeft = 60.toFloat()
        var indicatorMarginSpace = 18.toFloat()
        var indicatorHeight = 8.toFloat()
        var indicatorRadius = 100.toFloat()
        var realCount = 0
        var currentItem = 0
        var indicatorTouchCallback: IndicatorTouchCallback? = null

        private fun drawIndicator() {
            invalidate()
        }

        private fun drawInner(canvas: Canvas?) {
            if (realCount == 0) return
            canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            var left = indicatorMarginLeft
            // Bars share the width left after both margins and the gaps: width 600 with 3 pages
            // gives 600 - 120 - 36 = 444, so each bar is 148.
            val width: Float = width - indicatorMarginLeft * 2 - (realCount - 1) * indicatorMarginSpace
            val top = (height - indicatorHeight) / 2

            val realWidth = width / realCount
            for (i in 0 until realCount) {
                val rect = RectF(
                    left, top, left + realWidth, top + indicatorHeight
                )
                canvas?.drawRoundRect(
                    rect, indicatorRadius, indicatorRadius, if(i <= currentItem) watchedPaint else defaultPaint
                )
                left += realWidth + indicatorMarginSpace
            }
        }

        private fun getCurrentPage(currentWidth: Float, realWidth: Float): Int {
            // Returns -1 for positions outside the span between the margins; the banner's callback
            // ignores -1.
            if (realWidth == 0F || realCount == 0 || currentWidth < 0 || currentWidth > realWidth) {
                return -1
            }
            for (i in 1..realCount) {
                // Gaps are not subtracted here, so the span is split into equal fractions: span
                // 480, 4 pages, offset 130 gives 0.27, which first falls below 2/4, so page 1.
                if (currentWidth / realWidth < i.toFloat() / realCount) {
                    return i - 1
                }
            }
            return realCount - 1
        }

        override fun onDraw(canvas: Canvas?) {
            canvas?.let {
                drawInner(it)
            }
            super.onDraw(canvas)
        }

        override fun onTouchEvent(event: MotionEvent?): Boolean {
            event?.let {
                val width: Float = width - indicatorMarginLeft * 2
                val currentWidth: Float = it.x - indicatorMarginLeft
                // Called for every event this view receives, not only for a completed tap.
                indicatorTouchCallback?.onTouch(getCurrentPage(currentWidth, width))
            }
            return super.onTouchEvent(event)
        }

        fun update(count: Int, item: Int) {
            realCount = count
            currentItem = item
            drawIndicator()
        }
    }

    private class AutoLoopTask(
        banner: AssembleDetailBanner
    ) : Runnable {

        /**
         * A weak reference lets a pending post run without keeping the banner alive.
         */
        private val bannerRef: WeakReference<AssembleDetailBanner> = WeakReference(banner)

        override fun run() {
            val banner: AssembleDetailBanner? = bannerRef.get()
            if (banner != null) {
                // Returns without reposting, so the loop stays stopped until start() is called
                // again.
                if (!ActivityMonitor.isActive(banner.context)) { //暂停自动滚动
                    return
                }
                // 如果设置了禁止滚动则返回
                if (!banner.autoPlaying) return
                val next = banner.currentItem + 1
                //到达最后一张后回到第一张
                if (next < banner.realCount) {
                    banner.setCurrentItem(next)
                } else {
                    // Wraps to the first page without animation, then redraws the indicator
                    // explicitly.
                    banner.setCurrentItem(0, false)
                    banner.drawIndicator()
                }
                // Reposting itself is the only thing that keeps the loop going.
                if (banner.autoScrollDelay > 0) {
                    //延迟后继续执行自身
                    banner.postDelayed(this, banner.autoScrollDelay)
                }
            }
        }

    }

    var onPageChangeListener: OnPageScrollListener? = null

    private var indicatorView:IndicatorView? = null

    // 自动滚动的时间间隔,默认2000毫秒
    var autoScrollDelay: Long = 2000L

    // 标记是否自动播放
    private var autoPlaying = true

    //标记用户是否手动停止
    private var userPause = false

    var  playButton: ImageView? = null


    //     记录两次触屏位置等，用于点击事件判断
    var startX = 0f

    var startY = 0f

    init {
        // Turns off the base Banner loop so that only AutoLoopTask advances pages.
        isAutoLoop(false)
        // Set from drag start until the pager goes idle, so onPageSelected can tell user swipes
        // from programmatic changes.
        var userTouchFlag = false
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                drawIndicator()
                onPageChangeListener?.onPageScroll(position, userTouchFlag)
                if (userTouchFlag) {
                    stopAutoScroll()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_DRAGGING){
                    userTouchFlag = true
                }
                if (state == ViewPager2.SCROLL_STATE_IDLE){
                    userTouchFlag = false
                }
            }
        })
    }

    /**
     * Created after the init block; the listeners refer to it only when they run later.
     */
    private val autoLoopTask: AutoLoopTask = AutoLoopTask(this)

    /**
     * Clears any user pause and hides the play button; autoPlaying becomes true only when an
     * adapter exists and there is more than one page. Nothing is scheduled here; start() must
     * follow.
     */
    private fun solveResume() {
        userPause = false
        playButton?.showIf(false)
        autoPlaying = false
        if(adapter != null){
            autoPlaying = realCount > 1
        }
    }

    /**
     * Also clears userPause, so a later tap will not restart play; only solveResume followed by
     * start() does.
     */
    private fun stopAutoScroll(){
        stop()
        autoPlaying = false
        userPause = false
        playButton?.showIf(false)
    }



    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val dispatchResult = super.dispatchTouchEvent(ev)
        ev?.apply {
            if (action == MotionEvent.ACTION_DOWN) {
                startX = x
                startY = y
            }

            if (action == MotionEvent.ACTION_UP) {
                // 实现点击事件防丢失
                val endX = x
                val endY = y
                val distanceY = abs(endY - startY)
                val distanceX = abs(endX - startX)
                // Movement under 10 px on both axes counts as a tap. While autoPlaying, a tap
                // toggles the pause and shows the play button when paused; otherwise it restarts
                // play only when a pause was recorded.
                if (distanceX < 10 && distanceY < 10) {
                    if (autoPlaying) {
                        if (userPause) {
                            userPause = false
                            start()
                        } else {
                            userPause = true
                            removeCallbacks(autoLoopTask)
                        }
                        playButton?.showIf(userPause)
                    } else {
                        if (userPause) {
                            userPause = false
                            autoPlaying = true
                            start()
                        }
                        playButton?.showIf(false)
                    }
                }
            }
        }
        return dispatchResult
    }

    fun drawIndicator() {
        indicatorView?.update(realCount, currentItem)
    }

    fun initIndicatorView(indicatorView: IndicatorView?) {
        // Without an adapter the view is not stored, so no indicator will ever be drawn.
        if (adapter == null) return
        this.indicatorView = indicatorView
        this.indicatorView?.indicatorTouchCallback = object : IndicatorView.IndicatorTouchCallback{
            override fun onTouch(pageIndex: Int) {
                // An index outside the bars or on the current page does nothing; any other index
                // jumps there and ends auto-play.
                if (pageIndex == -1 || pageIndex == currentItem) return
                setCurrentItem(pageIndex)
                stopAutoScroll()
            }
        }
    }

    override fun onAttachedToWindow() {
        solveResume()
        super.onAttachedToWindow()
    }

    override fun onStart(owner: LifecycleOwner) {
        solveResume()
        super.onStart(owner)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        // Only redraws the indicator; the base implementation is not called.
        drawIndicator()
    }

    override fun start(): Banner<*, *> {
        if(adapter == null){
            return this
        }
        //清除已有的消息
        removeCallbacks(autoLoopTask)
        // 如果只有一张图片则不进行自动滚动
        if (realCount > 1 && autoPlaying && !userPause) {
            // 开始滚动
            if (autoScrollDelay > 0) {
                postDelayed(autoLoopTask, autoScrollDelay)
            }
        }
        return this
    }

    override fun stop(): Banner<*, *> {
        // 移除消息;
        removeCallbacks(autoLoopTask)
        return this
    }

    override fun setAdapter(adapter: PicPagerAdapter): Banner<*, *> {
        super.setAdapter(adapter)
        return this
    }
}
