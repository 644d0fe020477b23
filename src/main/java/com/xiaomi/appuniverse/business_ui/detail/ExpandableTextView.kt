/*
 * Shows text cut to a set number of lines, with a tappable hint below it that switches between the
 * full text and a shortened copy ending in "...". setCollapsedLines turns collapsing on; while
 * collapsedLines stays Int.MAX_VALUE, setText just shows the text and hides the hint. setText
 * posts its work so the view's measured width is known, then builds StaticLayouts to count lines
 * and trims the last visible line until that line plus the ellipsis, hint and icon placeholder
 * fit. expandOrCollapse swaps between the two stored texts, and onMeasure then adds height when
 * the expanded text's last line cannot share its row with the hint.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R

class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * 与外界沟通的参数
     */
    private var collapsedLines = Int.MAX_VALUE

    /**
     * 内部状态参数
     */
    private var expanded = false
    /**
     * Set only when the text needs more than collapsedLines lines; otherwise it keeps whatever an
     * earlier setText stored.
     */
    private var textCollapsed: CharSequence? = null
    /**
     * Holds the full text from the last setText that ran with collapsing on.
     */
    private var textExpanded: CharSequence? = null

    /**
     * 缓存的提示文字
     */
    private val expandHint: String
    private val collapseHint: String
    /**
     * Lays the text out at the view's inner width, using the given TextView's paint and spacing,
     * so that line counts and widths match what that TextView draws. A negative width, which can
     * occur before measurement, is clamped to 0.
     */
    private fun createTextLayout(view: TextView, text: CharSequence): Layout {
        val width = measuredWidth - paddingLeft - paddingRight
        return StaticLayout(text, view.paint, if (width < 0) 0 else width,
                        Layout.Alignment.ALIGN_NORMAL, view.lineSpacingMultiplier, view.lineSpacingExtra, view.includeFontPadding)
    }

    /**
     * Runs from the hint's click listener and only flips the flag and the displayed values; if
     * setText has not yet filled textCollapsed or textExpanded, the TextView receives null.
     */
    private fun expandOrCollapse() {
        expanded = !expanded
        if (expanded) {
            findViewById<TextView>(R.id.textView).text = textExpanded
            findViewById<TextView>(R.id.expandView).text = collapseHint
            findViewById<TextView>(R.id.expandView).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.detail_ic_tag_arrow_up, 0)
        } else {
            findViewById<TextView>(R.id.textView).text = textCollapsed
            findViewById<TextView>(R.id.expandView).text = expandHint
            findViewById<TextView>(R.id.expandView).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.detail_ic_tag_arrow_down, 0)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 如果已展开，且内容行数比要展开的行数多一行，则修正展开之后的高度
        val textExpandedCopy = textExpanded
        if (expanded && textExpandedCopy != null && textExpandedCopy.isNotEmpty()) {
            val textView = findViewById<TextView>(R.id.textView)
            val textLayout = createTextLayout(textView, textExpandedCopy)
            // Only overflowing text has the hint shown, so the height is corrected only in that
            // case.
            if (textLayout.lineCount > collapsedLines) {
                val expandView = findViewById<TextView>(R.id.expandView)
                val expandLayout = createTextLayout(expandView, expandHint + ICON_PLACEHOLDER)
                // The width of the last text line plus the width of the hint and placeholder; for
                // example, 300 + 80 = 380 against a measuredWidth of 360 puts the hint on its own
                // row, so the height becomes the padding plus the text height plus the hint
                // height.
                val textLineWidth = textLayout.getLineWidth(textLayout.lineCount - 1) + expandLayout.getLineWidth(0)
                if (textLineWidth > measuredWidth) {
                    setMeasuredDimension(measuredWidth, paddingTop + paddingBottom + textLayout.height + expandLayout.height)
                }
            }
        }
    }

    /**
     * Values below 1 throw. Int.MAX_VALUE hides the hint and disables collapsing. Text that is
     * already set is not laid out again until the next setText.
     */
    fun setCollapsedLines(collapsedLines: Int) {
        if (collapsedLines < 1) {
            throw RuntimeException("collapsedLines must not less than 1")
        }
        this.collapsedLines = collapsedLines
        findViewById<TextView>(R.id.expandView).visibility =
                if (collapsedLines == Int.MAX_VALUE)
                    View.GONE
                else View.VISIBLE
    }

    // 比较麻烦的地方：
    // 变更时需要判断是否需要折叠，如果需要，要分别给出折叠或展开的文本
    fun setText(text: CharSequence?) {
        // 需要延迟一下，否则获取的宽度可能是0
        post {
            // Null text, empty text, or collapsing turned off all take the else branch, which
            // shows the text unchanged.
            if (text != null && text.isNotEmpty() && collapsedLines != Int.MAX_VALUE) {
                textExpanded = text
                val textLayout = createTextLayout(findViewById(R.id.textView), text)
                val lineCount = textLayout.lineCount
                if (lineCount <= collapsedLines) {
                    // 不需要折叠的情况
                    findViewById<TextView>(R.id.expandView).visibility = View.GONE
                    findViewById<TextView>(R.id.textView).text = text
                } else {
                    // 需要折叠的情况
                    findViewById<TextView>(R.id.expandView).visibility = View.VISIBLE
                    // Measures the ellipsis, the collapse hint and ICON_PLACEHOLDER on one line;
                    // the placeholder reserves room for the arrow drawable.
                    val invisibleExpandLayout = createTextLayout(findViewById(R.id.expandView), ELLIPSIZE + collapseHint + ICON_PLACEHOLDER)
                    // 需要通过一定的算法计算出折叠展示的文本
                    var textCutIndex = textLayout.getLineEnd(collapsedLines - 1)
                    val textCopy = text.subSequence(0, textCutIndex).toString()

                    // 逐字裁掉末行，直到末行加上省略号和收起提示能放进一行
                    var collapsedLineWidth = textLayout.getLineWidth(collapsedLines - 1)
                    var extraWidth = invisibleExpandLayout.getLineWidth(0)
                    // Each pass subtracts the width of one character, measured alone, and moves
                    // the cut back by one.
                    while (collapsedLineWidth + extraWidth > measuredWidth) {
                        collapsedLineWidth -= createTextLayout(findViewById(R.id.textView), textCopy.substring(textCutIndex - 1, textCutIndex)).getLineWidth(0)
                        textCutIndex--
                    }
                    textCollapsed = text.subSequence(0, textCutIndex).toString() + ELLIPSIZE

                    // The current expanded state is kept, so calling setText again while expanded
                    // still shows the full text.
                    findViewById<TextView>(R.id.textView).text =
                            if (expanded) {
                                textExpanded
                            } else {
                                textCollapsed
                            }
                }
            } else {
                // 隐藏掉Expand的控件
                findViewById<TextView>(R.id.expandView).visibility = View.GONE
                findViewById<TextView>(R.id.textView).text = text
            }
        }
    }

    companion object {
        private const val ELLIPSIZE = "..."
        /**
         * Only measured to reserve width for the arrow icon; it is never displayed.
         */
        private const val ICON_PLACEHOLDER = "占位"
    }

    /**
     * 初始化
     */
    init {
        // The inflated layout must provide textView and expandView. The hint strings are assigned
        // here before any method reads them.
        LayoutInflater.from(context).inflate(R.layout.view_expandable_text, this)
        expandHint = resources.getString(R.string.expand)
        collapseHint = resources.getString(R.string.collapse)
        findViewById<TextView>(R.id.expandView).setOnClickListener {
            expandOrCollapse()
        }
    }
}
