/*
 * Arranges child views left to right in wrapping rows and treats the last child as an expand
 * control that can collapse the rows. onMeasure measures every visible child and turns the row
 * breaks into the layout's own size. onLayout repeats the row breaking and positions each child.
 * Both read the shared expanded flag and the gaps loaded in init. When collapsed, the first break
 * ends the pass and the expand view goes at the end of the current row, replacing the last item if
 * it does not fit. expandOrNo flips the flag but does not request a new layout itself.
 */
package com.xiaomi.appuniverse.business_ui.detail.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.xiaomi.appuniverse.R
import kotlin.math.max

open class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {

    /**
     * Whether every row is shown; it is toggled only by expandOrNo and read by both onMeasure and
     * onLayout.
     */
    private var expanded = false
    /**
     * Rows built in each onLayout pass; entry i pairs with lineHeights[i].
     */
    private var allLineViews = ArrayList<ArrayList<View>>()
    /**
     * Row currently being filled; it is replaced with a fresh list whenever a row is closed, so
     * the closed list stays intact inside allLineViews.
     */
    private var lineViews = ArrayList<View>()
    private var lineHeights = ArrayList<Int>()
    /**
     * Pixel gaps read once in init; lineUsedWidth counts one gap after every child, the trailing
     * one included.
     */
    private var horizontalGap: Int = 0
    private var verticalGap: Int = 0

    /**
     * In onLayout, false stops the collapsed branch from inserting the expand view, and the last
     * child is then placed like any other item.
     */
    var needShowExpanded: Boolean = true

    /**
     * Assumes the expand view is always the last child; with no children this returns -1.
     */
    private fun getChildCountExcludeExpand(): Int {
        return childCount - 1
    }

    /**
     * Zeroes every child's bounds first so views left out of the next layout pass do not keep
     * their old positions, then flips expanded and returns the new state.
     */
    fun expandOrNo(): Boolean {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.layout(0, 0, 0, 0)
        }
        expanded = !expanded
        return expanded
    }

    init {
        // Reads the first two attributes of the FlowLayout styleable as pixel offsets, defaulting
        // to 0; recycle hands the TypedArray back to the framework.
        val a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout)
        horizontalGap = a.getDimensionPixelOffset(0, 0)
        verticalGap = a.getDimensionPixelOffset(1, 0)
        a.recycle()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // All three lists are rebuilt from scratch on every layout pass.
        allLineViews.clear()
        lineHeights.clear()
        lineViews.clear()
        val width = width
        val lineWidth = width - paddingLeft - paddingRight
        var lineUsedWidth = 0 // 在这一行中
        var lineMaxHeight = 0 // 一行的高度
        var lastLineMaxHeight = 0
        var lastUsedView: View? = null
        // Set once any row break or collapse has happened; after that, the trailing expand view is
        // placed like a normal item.
        var needExpandView = false
        val childCount = childCount
        label@ for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == View.GONE) {
                continue
            }

            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight

            // A break happens when the layout is collapsed with more than four items once index
            // passes 3, or when the child plus its gap exceeds lineWidth. Example: six items plus
            // the expand view, collapsed: index 4 triggers the break, so only items 0 to 3 come
            // before the expand view.
            if ((!expanded && index > 3 && getChildCountExcludeExpand() > 4) || (lineUsedWidth + childWidth + horizontalGap > lineWidth)) {
                if (!expanded && needShowExpanded) {
                    val expandView = getChildAt(getChildCount() - 1)
                    val viewWidth = expandView.measuredWidth
                    val viewHeight = expandView.measuredHeight

                    // If the expand view fits after the row's items it is appended; otherwise it
                    // replaces the last placed item, and the row height falls back to the value
                    // recorded before that item was added.
                    if (lineUsedWidth + viewWidth + horizontalGap <= lineWidth) {
                        lineViews.add(expandView)
                        lineMaxHeight = Math.max(lineMaxHeight, viewHeight)
                    } else {
                        lastUsedView?.let { lineViews.remove(it) }
                        lineViews.add(expandView)
                        lineMaxHeight = Math.max(lastLineMaxHeight, viewHeight)
                    }

                    needExpandView = true
                    break@label
                }

                // Closes the current row and starts a new one whose height begins at the wrapping
                // child's height.
                allLineViews.add(lineViews)
                lineHeights.add(lineMaxHeight)
                lineViews = ArrayList()
                needExpandView = true
                lineUsedWidth = 0
                lineMaxHeight = childHeight
            }

            // If nothing has wrapped, the last child (the expand view) is left out, so a single
            // row of items shows no expand control.
            if (!needExpandView && needShowExpanded && (index == childCount - 1)) {
                continue
            }

            lineViews.add(child)
            lastUsedView = child
            // Row height before this child, kept so the replacement branch above can undo this
            // child's contribution.
            lastLineMaxHeight = lineMaxHeight

            lineUsedWidth += childWidth + horizontalGap
            lineMaxHeight = Math.max(lineMaxHeight, childHeight)
        }

        // Adds the final open row; with no visible children this is an empty row of height 0.
        lineHeights.add(lineMaxHeight)
        allLineViews.add(lineViews)

        // When expanded with more than four items and nothing wrapped, the expand view gets a row
        // of its own below the items.
        if (!needExpandView && expanded && getChildCountExcludeExpand() > 4) {
            val expandView = getChildAt(getChildCount() - 1)
            val viewHeight = expandView.measuredHeight
            lineViews = ArrayList()
            lineViews.add(expandView)

            lineHeights.add(viewHeight)
            allLineViews.add(lineViews)
        }

        // Places each row from the left padding edge with children aligned to the row top; rows
        // advance by their stored height plus verticalGap.
        var top = paddingTop
        for (i in 0 until allLineViews.size) {
            lineViews = allLineViews[i]
            val lineHeight = lineHeights[i]
            var left = paddingLeft
            for (j in 0 until lineViews.size) {
                val childView = lineViews[j]
                if (childView.visibility == View.GONE) {
                    continue
                }
                val lc = left
                val tc = top
                val rc = lc + childView.measuredWidth
                val bc = tc + childView.measuredHeight
                childView.layout(lc, tc, rc, bc)
                left += childView.measuredWidth + horizontalGap
            }
            top += lineHeight + verticalGap
        }
    }

    /**
     * Uses the same width rule as onLayout; realWidth tracks the widest row and realHeight sums
     * row heights and gaps.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // Example: width 300 with 10px padding on each side gives lineWidth 280; with a gap of 8,
        // two 100px children use 216, and a third would need 324, so it wraps.
        val lineWidth = width - paddingLeft - paddingRight
        var lineUsedWidth = 0 // 在这一行中
        var lineMaxHeight = 0 // 一行的高度
        var right: Int
        var bottom: Int
        var realWidth = 0
        var realHeight = 0
        // 上一行留下的 lineUsedWidth,lineMaxHeight
        var lastLineUsedWidth = 0
        var lastLineMaxHeight = 0
        val childCount = childCount
        var needExpandView = false
        label@ for (index in 0 until childCount) {
            val child = getChildAt(index)
            // 获取子View 支持 GONE
            if (child.visibility == View.GONE) {
                // A GONE last child still adds the open row to the totals here, because the
                // end-of-loop accounting below is skipped for it.
                if (index == childCount - 1) {
                    realWidth = max(lineUsedWidth, realWidth)
                    realHeight += lineMaxHeight
                }
                continue
            }
            // 多个子元素测量
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            if (lineUsedWidth + childWidth + horizontalGap > lineWidth) { // 换行
                // Collapsed: the size becomes the current row with the expand view appended, or
                // swapped in for the last item when it does not fit, and measuring stops.
                if (!expanded) { // 可以展开，尝试将展开按钮添加，采用替换方式
                    // 添加展开按钮
                    val expandView = getChildAt(childCount - 1)
                    measureChild(expandView, widthMeasureSpec, heightMeasureSpec)
                    val viewWidth = expandView.measuredWidth
                    val viewHeight = expandView.measuredHeight
                    if (lineUsedWidth + viewWidth + horizontalGap <= lineWidth) {
                        // Assignment rather than addition, since a collapsed pass has never closed
                        // an earlier row when it reaches here.
                        realHeight = max(lineMaxHeight, viewHeight)
                        realWidth = lineUsedWidth + viewWidth + horizontalGap
                    } else {
                        realHeight = max(lastLineMaxHeight, viewHeight)
                        realWidth =
                            lastLineUsedWidth + viewWidth + horizontalGap
                    }
                    needExpandView = true
                    break@label
                } else {
                    // Expanded: adds the finished row to the totals and starts a new row holding
                    // only this child.
                    realWidth = max(realWidth, lineUsedWidth)
                    realHeight += lineMaxHeight + verticalGap
                    needExpandView = true
                    // 新起一行
                    right = childWidth
                    bottom = childHeight
                }
            } else {
                right = childWidth + horizontalGap + lineUsedWidth
                bottom = max(lineMaxHeight, childHeight)
                // Row state before this child, kept for the swap case above.
                lastLineUsedWidth = lineUsedWidth
                lastLineMaxHeight = lineMaxHeight
            }
            lineUsedWidth = right
            lineMaxHeight = bottom
            // The last child adds the open row to the totals.
            if (index == childCount - 1) {
                realWidth = max(right, realWidth)
                realHeight += bottom
            }
        }

        // Matches the extra expand row that onLayout adds, using the height measured in the loop.
        if (!needExpandView && expanded && getChildCountExcludeExpand() > 4) {
            val expandView = getChildAt(childCount - 1)
            val viewHeight = expandView.measuredHeight
            realHeight += (viewHeight + verticalGap)
        }

        // EXACTLY keeps the parent's size; any other mode uses the content size plus padding.
        val wSize: Int = if (widthMode == MeasureSpec.EXACTLY) {
            width
        } else {
            realWidth + paddingLeft + paddingRight
        }

        val hSize: Int = if (heightMode == MeasureSpec.EXACTLY) {
            height
        } else {
            realHeight + paddingTop + paddingBottom
        }

        // 测量 宽，高
        setMeasuredDimension(wSize, hSize)
    }

    /**
     * Only sets needShowExpanded; no layout is requested here.
     */
    fun setShowExpanded(show: Boolean = true) {
        needShowExpanded = show
    }

    companion object {
        private const val TAG = "FlowLayout"
        const val LINE_NO_LIMITED = -1
    }
}
