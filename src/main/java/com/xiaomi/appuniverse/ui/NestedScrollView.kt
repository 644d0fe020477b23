/*
 * Coordinates vertical scrolling and flings between this container and its nested children: a
 * NestedScrollWebView picked from a position-keyed map, and an optional RecyclerView. onLayout
 * stacks the children top to bottom and sets innerScrollHeight, the farthest the container may
 * scroll. While a web view is present, scrollTo clamps to that value. Drags reach the container
 * through nested pre-scroll from a child or through its own touch handling, and it consumes them
 * while the relevant child sits at its edge. On finger up, dispatchTouchEvent picks a
 * curFlyingType and starts the shared Scroller; computeScroll then moves scrollY each frame and,
 * once per gesture, passes the remaining speed on.
 */
package com.xiaomi.appuniverse.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.Scroller

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.util.Log

import androidx.core.view.NestedScrollingParent2
import androidx.core.view.NestedScrollingParentHelper

import java.util.ArrayList
import java.util.HashMap

/**
 * The class implements NestedScrollingParent2 and relies on the helper type NestedScrollingParentHelper, so restricted-API lint is suppressed for
 * the whole class.
 */
@SuppressLint("RestrictedApi")
open class NestedScrollView : androidx.core.widget.NestedScrollView, NestedScrollingParent2 {

    private val TAG = androidx.core.widget.NestedScrollView::class.java.simpleName
    //当前Position对应的WebView
    open var mChildWebView: NestedScrollWebView? = null
        get() = childWebViewMap[currentPosition]
        set(value) {
            // The getter ignores this backing field and reads childWebViewMap[currentPosition] on
            // every access, so the web view every check sees follows currentPosition and the map
            // contents.
            field = value
        }
    //RecycleView
    private var childRecycleView: RecyclerView? = null
    //当前WebView所在Position
    protected var currentPosition: Int = 0
    //缓存所有WebView
    protected var childWebViewMap: HashMap<Int, NestedScrollWebView> = HashMap()

    //WebView是否正在自身向下惯性滚动
    private var isWebViewFlyingDown = false
    //是否已把fling速度传递出去
    private var isSetFlying = false
    //父容器是否正在惯性滚动
    private var isParentFling = false
    /**
     * When false, computeScroll and onNestedPreScroll return early, so the container neither
     * follows its Scroller nor consumes nested pre-scroll.
     */
    var shouldClearFocus = true
    //内部滑动区域的高度
    var innerScrollHeight = 0
        /**
         * Written only in onLayout: total child height minus this view's measured height, and
         * negative when the children are shorter than the view.
         */
        private set

    //父容器的惯性滚动
    var scroller: Scroller? = Scroller(getContext())
    //用于处理速度
    private var velocityTracker: VelocityTracker? = null

    private val maximumVelocity: Int
    private val TOUCH_SLOP: Int
    /**
     * Nulled on detach; getNestedScrollingHelper recreates it on demand.
     */
    private var parentHelper: NestedScrollingParentHelper? = NestedScrollingParentHelper(this)
    // 是否正在拖动
    private var isBeingDragged = false

    //记录上次的XY坐标值，不断更新，主要用来计算每次手指的位移量
    private var mLastMotionX = 0
    private var mLastMotionY = 0
    // 当前惯性滚动的方向
    private var curFlyingType = 0
    //DownEvent的XY坐标
    private var downX = 0
    private var downY = 0
    /**
     * Baseline for onTouchEvent drags; 0 means no baseline yet, so the next move only records one.
     */
    private var mLastY = 0
    constructor(context: Context, attr: AttributeSet? = null) : super(context, attr) {
        val configuration = ViewConfiguration.get(getContext())
        maximumVelocity = configuration.scaledMaximumFlingVelocity
        TOUCH_SLOP = configuration.scaledTouchSlop
    }

    /**
     *
     * 是否可以向上开始滑
     */
    private fun canWebViewScrollUp(): Boolean = if (mChildWebView == null) {
        false
    }else{
        // Callers read the negation as "web view at its top".
        if (mChildWebView!!.canScrollUp())   true
        else  false
    }

    /**
     * 是否WebView可以往下完成滑动.
     */
    private fun canWebViewScrollDown(): Boolean = if (mChildWebView == null)  false
    else   if (mChildWebView!!.canScrollDown()) true
    else  false

    /***
     * RecyclerView是否可以向上滑
     */
    private fun canRecycleViewScrollUp(): Boolean = if (childRecycleView == null)  false
    else   if (childRecycleView!!.canScrollVertically(-1)) true
    else  false

    /***
     * 父容器是否已滚动到内部滑动区域的底部
     */
    open fun isSubViewCanConsumed(): Boolean = scrollY == innerScrollHeight


    /**
     *
     * 修正父容器与WebView滚动位置不一致的情况
     */
    private fun dealWithError() {
        //父容器未滚动到底 && WebView可以向上滑 时，WebView回到顶部
        if (!isSubViewCanConsumed() && canWebViewScrollUp()) {
            // Puts the web view back at its top while the container is short of innerScrollHeight,
            // so both are not scrolled away from that boundary at once.
            scrollToWebViewTop()
        }
    }

    /***
     * 配置初始化的WebView的position
     */
    fun initWebView(position: Int, byMeasure: Boolean = false) {
        this.currentPosition = position
        // The measure pass passes byMeasure = true, which only reassigns the position and never
        // moves the web view.
        if (!byMeasure && !isSubViewCanConsumed())  childWebViewMap[currentPosition]?.scrollToTop()
    }



    fun addWebView(position: Int, webview: NestedScrollWebView) {
        // A later call with the same position replaces the earlier web view.
        this.childWebViewMap[position] = webview
    }

    fun initRecycleView(recyclerView: RecyclerView?) {
        this.childRecycleView = recyclerView
    }

    fun abortAutoScroll() {
        scroller?.abortAnimation()
    }

    private fun scrollToWebViewTop() {
        if ( mChildWebView != null){
            mChildWebView?.scrollToTop()
        }
    }

    private fun scrollToWebViewBottom() {
        if ( mChildWebView != null)   mChildWebView?.scrollToBottom()
    }


    /**
     * Recreates the helper if onDetachedFromWindow cleared it, so nested-scroll callbacks after
     * reattachment still have one.
     */
    private fun getNestedScrollingHelper(): NestedScrollingParentHelper {
        var helper = parentHelper
        if (helper == null) {
            helper = NestedScrollingParentHelper(this)
            parentHelper = helper
        }
        return parentHelper as NestedScrollingParentHelper
    }

    override fun computeScroll() {
        if (scroller == null)  return
        val scroller = scroller!!
        // False once the fling has ended; no further frames are requested from here.
        if (!scroller.computeScrollOffset())  return
        // Returns before the per-type handling that calls invalidate, so the fling stops being
        // followed.
        if (!shouldClearFocus)  return

        val currY = scroller.currY
        if (curFlyingType == FLYING_FROM_WEBVIEW_TO_PARENT) {//WebView滑动到顶部，惯性传递给父容器下滑
            dealWithSubViewToParent(true, currY)
        } else if (curFlyingType == FLYING_FROM_PARENT_TO_WEBVIEW) {//父容器上滑，惯性传递给WebView
            // onNestedPreFling sets this when the web view flings itself with positive velocity;
            // the container then stays put instead of also moving and handing off.
            if (isWebViewFlyingDown) {
                return
            }
            dealWithParentToSubView(true, currY)
        } else if (curFlyingType == FLYING_FROM_PARENT_TO_RECYCLE_VIEW) {//父容器上滑，惯性传递给RecyclerView
            dealWithParentToSubView(false, currY)
        }else if (curFlyingType == FLYING_FROM_RECYCLE_VIEW_TO_PARENT) { //RecycleView向下滑动到需要滑到父容器，惯性传递给父容器下滑
            dealWithSubViewToParent(false, currY)

        }
    }

    /***
     * 父容器处理向嵌套View滚动的滚动事件
     */
    private fun dealWithParentToSubView(isWebView: Boolean, currY: Int) {

        //根据惯性滚动距离，实际设置ScrollView滚动距离
        scrollTo(0, currY)
        // Requests another frame so computeScroll keeps running while the Scroller is active.
        invalidate()
        //ScrollView滚动到内部滑动区域底部时
        if (scrollY == innerScrollHeight) {
            // isSetFlying limits the handoff to one per gesture; ACTION_DOWN resets it.
            if (!isSetFlying) {
                isSetFlying = true
                //获取Scroller当前的滚动速度
                val currVelocity = scroller!!.currVelocity
                val velocityY = currVelocity.toInt()
                //根据速度，对子View设置需要的惯性滚动的速度
              when{
                  // The Scroller's current speed is passed unchanged to the web view or
                  // RecyclerView as its fling velocity.
                  isWebView && mChildWebView != null -> mChildWebView!!.flingScroll(0, velocityY)
                  !isWebView && childRecycleView != null -> childRecycleView!!.fling(0, velocityY)
              }
            }
        }
    }

    /***
     * 父容器处理向外部滚动的滚动事件
     */
    private fun dealWithSubViewToParent(isWebView: Boolean, currY: Int) {
        //根据惯性滚动距离，实际设置ScrollView滚动距离
        scrollTo(0, currY)
        invalidate()
        // A web-view handoff always proceeds; a RecyclerView handoff is skipped while the
        // container sits exactly at innerScrollHeight.
        val requirements = (isWebView || scrollY != innerScrollHeight)
        if (requirements){
            if (!isSetFlying) {
                isSetFlying = true
                //获取Scroller当前的滚动速度，按当前滚动方向交给父容器惯性滚动
                val currVelocity = scroller!!.currVelocity
                // The direction comes from the Scroller's end versus start: a fling from scrollY
                // 600 toward 200 turns a speed of 1500 into -1500.
                val velocityY = (if (scroller!!.finalY >= scroller!!.startY) currVelocity else -currVelocity).toInt()
                // Restarts the Scroller from the current scrollY; curFlyingType is unchanged, so
                // later frames keep scrolling without another restart.
                parentFling(velocityY.toFloat())
            }
        }

    }


    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // onDetachedFromWindow sets scroller to null, so a reattached view needs a new one.
        if (scroller == null ) scroller = Scroller(getContext())
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scroller?.let {
            it.abortAnimation()
            scroller = null
        }
        // The tracker is dropped without recycle(); the next touch obtains a new one.
        velocityTracker = null
        mChildWebView = null
        parentHelper = null
        // After this, mChildWebView reads null until addWebView is called again.
        childWebViewMap.clear()
    }


    /***
     * 存在子WebView时，在嵌套区域外超过TouchSlop的垂直拖动由父容器拦截
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {

        // Without a web view, interception falls back entirely to the base class.
        if (mChildWebView == null )  return super.onInterceptTouchEvent(ev)

        val action = ev.action and MotionEvent.ACTION_MASK

        when (action) {
            MotionEvent.ACTION_MOVE -> {
                val rawY = ev.rawY.toInt()
                // mLastMotionY changes only on ACTION_DOWN and once the slop is crossed, so this
                // is distance from that baseline, not from the previous move.
                val disY = Math.abs(rawY - mLastMotionY)
                val eventX = ev.rawX
                val eventY = ev.rawY
                val isInNestedChildViewArea = isTouchNestedInnerView(eventX.toInt(), eventY.toInt())
                Log.d(TAG, "isInNestedChildViewArea = $isInNestedChildViewArea")

                // Touches that land inside the web view's screen rectangle are never intercepted,
                // leaving them to the web view.
                if ((disY > TOUCH_SLOP) && !isInNestedChildViewArea) {
                    isBeingDragged = true
                    mLastMotionY = rawY
                    val parent = parent
                    // Keeps ancestors from intercepting the rest of this gesture once this view
                    // claims it.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> isBeingDragged = false

            MotionEvent.ACTION_DOWN -> {
                mLastMotionX = ev.rawX.toInt()
                mLastMotionY = ev.rawY.toInt()
                isBeingDragged = false
            }
        }
        // True only after a move outside the web view exceeded TOUCH_SLOP in this gesture.
        return isBeingDragged
    }



    /***
     * 判断点击的区域是不是ChildView的内部
     */
    protected fun isTouchNestedInnerView(x: Int, y: Int): Boolean {
         // Holds the current web view only, when one exists.
         val innerViewList = ArrayList<View>()//如果新增嵌套区域，在此添加即可
        if (this.mChildWebView != null)  innerViewList.add(mChildWebView!!)
        for (item in innerViewList ) {

            if (item.visibility != View.VISIBLE) continue
            val location = IntArray(2)
            // Screen coordinates are used because callers pass the event's rawX and rawY.
            item.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            val right = left + item.measuredWidth
            val bottom = top + item.measuredHeight
            // Bounds are inclusive and use measured sizes, so the edge pixel at left +
            // measuredWidth also counts as inside.
            if (y in top..bottom && x in left..right) return true
        }
        return false
    }


    public override fun onNestedScrollAccepted(child: View, target: View, nestedScrollAxes: Int, type: Int) {
        // Recorded in the helper so getNestedScrollAxes reports the accepted axes.
        getNestedScrollingHelper().onNestedScrollAccepted(child, target, nestedScrollAxes, type)
    }

    @SuppressLint("NewApi")
    override fun getNestedScrollAxes(): Int = getNestedScrollingHelper().nestedScrollAxes

    /**
     * Bit 2 is ViewCompat.SCROLL_AXIS_VERTICAL; horizontal-only nested scrolls are refused.
     */
    @SuppressLint("NewApi")
    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        //只接受垂直方向的嵌套滚动
        return (nestedScrollAxes and 2) != 0
    }

    @SuppressLint("NewApi")
    override fun onStopNestedScroll(target: View, type: Int) {
        // The type argument is not forwarded to the helper.
        getNestedScrollingHelper().onStopNestedScroll(target)
    }

    /**
     * Leftover scroll from children is ignored; the container moves only in onNestedPreScroll.
     */
    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
    }

    @SuppressLint("NewApi")
    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        if (!shouldClearFocus)   return

        // isWebViewTop means a web view exists and its canScrollUp() is false.
        val isWebViewTop = mChildWebView != null && !canWebViewScrollUp()
        val isSubViewCanConsumed = isSubViewCanConsumed()
        // canScrollVertically(-1) false means the RecyclerView cannot move toward its start.
        val isRecycleViewBottom = (childRecycleView != null && !canRecycleViewScrollUp())
        Log.d(TAG, "isSubViewCanConsumed = $isSubViewCanConsumed" +
                " || isWebViewTop = $isWebViewTop 【currentPostion = $currentPosition】")
        // Example: dy = 30 with the web view at its top and scrollY below innerScrollHeight moves
        // the container by 30; the same dy at innerScrollHeight is left to the child.
        when {
            //1.父容器未滚动到底，子View已在顶部时向上滑动，由父容器消费
            //2.WebView在顶部向下滑动时，由父容器消费
            ((dy > 0 &&(isWebViewTop || isRecycleViewBottom)) && ! isSubViewCanConsumed) -> {
                scrollBy(0, dy)
                // Reports the full dy as consumed even when scrollTo's clamp moved the container
                // less.
                if (consumed.size > 1) consumed[1] = dy
            }
            (dy < 0 && isWebViewTop)->{
                // With dy < 0 there is no innerScrollHeight check; scrollTo's clamp at 0 bounds
                // the move.
                scrollBy(0, dy)
                if (consumed.size > 1)  consumed[1] = dy
            }
        }
        // Runs after every pre-scroll, consumed or not, so the web view is reset whenever the
        // container is left short of its bottom.
        dealWithError()
    }

    @SuppressLint("NewApi")
    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        // For the web view, false is always returned, so it still runs its own fling after this.
        if (target is NestedScrollWebView) {
            when {
                //WebView在顶部时，惯性交给父容器
                (velocityY > 0f && !canWebViewScrollUp()) -> {
                    // Fixes the type before parentFling so computeScroll routes the frames to
                    // dealWithSubViewToParent.
                    curFlyingType = FLYING_FROM_WEBVIEW_TO_PARENT
                    parentFling(velocityY)
                }
                // Blocks the parent-to-web-view handoff in computeScroll for the rest of the
                // gesture.
                velocityY > 0f -> isWebViewFlyingDown = true

                else -> {}
            }
            return false
        }
        //向上滑动，recycleView滑动到顶部
        if (velocityY < 0 && childRecycleView != null && !canRecycleViewScrollUp()) {
            // Only a negative velocity with the RecyclerView unable to move toward its start
            // starts this container fling.
            curFlyingType = FLYING_FROM_RECYCLE_VIEW_TO_PARENT
            parentFling(velocityY)
        }
        // isParentFling was set in dispatchTouchEvent on finger up, before super dispatched it, so
        // a fling already started there keeps the RecyclerView from flinging too.
        return isParentFling
    }

    /**
     * Post-fling callbacks are never consumed.
     */
    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean = false

    /***
     * 使用scroller来实现scrollView的惯性效果
     */
    private fun parentFling(velocityY: Float) {
        // Horizontal bounds are zero and vertical bounds unlimited; each frame's scrollTo supplies
        // the real clamp when a web view exists.
        scroller?.fling(0, scrollY, 0, velocityY.toInt(), 0, 0, Int.MIN_VALUE, Int.MAX_VALUE)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX.toInt()
                downY = event.rawY.toInt()
                mLastY = downY
            }
            MotionEvent.ACTION_MOVE -> {
                val x = event.rawX.toInt()
                val y = event.rawY.toInt()
                // Consumes the move without scrolling when the web view can still scroll up or the
                // move is more horizontal than vertical from the down point.
                if (canWebViewScrollUp() || (Math.abs(x - downX) > Math.abs(y - downY))) { //WebView可向上滑或横向移动的话 不滚动父容器
                    return true
                }
                // First move after UP or CANCEL only sets the baseline.
                if (mLastY == 0) {
                    mLastY = y
                    return true
                }
                // Finger moving down 20px gives dy = 20 and scrollBy(0, -20), moving the content
                // down with the finger.
                val dy = y - mLastY
                mLastY = y
                scrollBy(0, -dy)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> mLastY = 0

            else ->{}
        }
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Keeps currentPosition as is, without scrolling the web view.
        initWebView(currentPosition, true)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Example: children of 800 and 1200 in a 1000-tall view are laid out at 0–800 and
        // 800–2000, giving innerScrollHeight 2000 − 1000 = 1000.
        innerScrollHeight = 0
        var measureTop = 0
        var childHeight: Int
        var childWidth: Int
        var childTop = measureTop
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            childWidth = child.measuredWidth
            childHeight = child.measuredHeight
            childTop += childHeight
            child.layout(0, measureTop, childWidth, childTop)
            measureTop += childHeight
            innerScrollHeight += childHeight
        }
        innerScrollHeight -= measuredHeight
    }


    override fun scrollTo(x: Int, y: Int) {
        // With no web view, the base class applies its own limits.
        if (mChildWebView == null) super.scrollTo(x, y)
        else {
            var safeY = y
            when {
                safeY < 0 ->   safeY = 0
                // Example: with innerScrollHeight 1000, a request for 1400 becomes 1000 and −50
                // becomes 0.
                safeY > innerScrollHeight ->  safeY = innerScrollHeight
                else -> {}
            }
            super.scrollTo(x, safeY)
        }
    }

    /**
     * Clears an existing tracker so a new gesture does not mix in old samples.
     */
    private fun initOrResetVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        } else {
            velocityTracker!!.clear()
        }
    }

    private fun initVelocityTrackerIfNotExists() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
    }

    /**
     * recycle() returns the tracker to the pool; the null keeps it from being used again.
     */
    private fun recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker!!.recycle()
            velocityTracker = null
        }
    }

    private fun resetScroller() {
        // A finished Scroller is left alone; a running one stops at its current position.
        if (scroller != null && !scroller!!.isFinished) {
            scroller!!.abortAnimation()
        }
    }



    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            // Clears flags from the previous gesture; isSetFlying false allows one new handoff in
            // computeScroll.
            MotionEvent.ACTION_DOWN -> { //重置惯性滚动状态
                isParentFling = false
                isSetFlying = false
                isWebViewFlyingDown = false
                initOrResetVelocityTracker()
                resetScroller()
                dealWithError()
                downX = ev.rawX.toInt()
                downY = ev.rawY.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                initVelocityTrackerIfNotExists()
                // Only move events feed the tracker; the down event is not added.
                velocityTracker?.addMovement(ev)
                return super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                val isWebViewTop = (mChildWebView != null) && !canWebViewScrollUp()
                val isRecycleViewTop = (childRecycleView != null) && !canRecycleViewScrollUp()
                val consumed = isSubViewCanConsumed()
                Log.d(TAG, "isWebViewTop = $isWebViewTop  |||| isSubViewCanConsumed() = ${isSubViewCanConsumed()}")
                val scrollDeltaX = Math.abs(ev.rawX.toInt() - downX)
                val scrollDeltaY = Math.abs(ev.rawY.toInt() - downY)
                val tracker = velocityTracker
                // Starts a container fling only for a mostly vertical gesture with the web view at
                // its top, or the RecyclerView at its start while the container is short of
                // innerScrollHeight.
                if (Math.abs(scrollDeltaX) < Math.abs(scrollDeltaY) && (isWebViewTop || (!consumed && isRecycleViewTop)) && tracker != null) {
                    // Velocity in pixels per second, capped at the system maximum fling velocity.
                    tracker.computeCurrentVelocity(1000, maximumVelocity.toFloat())
                    // Negated so a finger moving up, with negative yVelocity, gives a positive
                    // value that increases scrollY.
                    val velocityY = -tracker.yVelocity.toInt()

                    curFlyingType = when {
                        // A negative velocity without a web view yields -1, meaning no container
                        // fling.
                        velocityY < 0 ->  if (mChildWebView != null) FLYING_FROM_WEBVIEW_TO_PARENT  else -1
                        else -> {
                            // A positive velocity hands off to the RecyclerView when it is at its
                            // start, otherwise to the web view.
                            if (isRecycleViewTop)  FLYING_FROM_PARENT_TO_RECYCLE_VIEW else FLYING_FROM_PARENT_TO_WEBVIEW
                        }
                    }
                    // The tracker is released once read; the next move obtains a new one.
                    recycleVelocityTracker()
                    if (curFlyingType != -1) {
                        // Set before super.dispatchTouchEvent so onNestedPreFling, if a child
                        // calls it while handling this event, sees the container already flinging.
                        isParentFling = true
                        parentFling(velocityY.toFloat())
                    }
                }else isParentFling = false
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Values of curFlyingType read by computeScroll; dispatchTouchEvent also uses -1 for no fling.
     */
    companion object {
        //webview向下惯性传递给父容器 -webview under scroll  to  parent
        private const val FLYING_FROM_WEBVIEW_TO_PARENT = 0

        //父容器上滑，惯性传递给WebView -parent scroll to webview
        private const val FLYING_FROM_PARENT_TO_WEBVIEW = 1

        //父容器上滑，惯性传递给RecyclerView -parent scroll to recycleView
        private const val FLYING_FROM_PARENT_TO_RECYCLE_VIEW = 2

        //RecyclerView向下到父容器  -recycleView under scroll to parent
        private const val FLYING_FROM_RECYCLE_VIEW_TO_PARENT = 3
    }

}
