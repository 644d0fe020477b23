package com.xiaomi.appuniverse.business_ui.main.app_assemble.widget

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.style.StyleSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.xiaomi.appuniverse.R

/**
 * Description of an assemble card: collapsed to a few lines with an "expand" hint when the text is
 * longer, and expanded or collapsed again by a tap.
 */
class AssembleExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    interface OnExpandListener {
        /**
         * @param isSet true when the state was set by code rather than by a tap
         */
        fun onExpand(view: AssembleExpandableTextView, isSet: Boolean)

        fun onShrink(view: AssembleExpandableTextView, isSet: Boolean)
    }

    private var expandListener: OnExpandListener? = null
    private var originText: CharSequence = ""
    private var availableWidth = 0
    private var collapsedLines = 1
    private var isExpanded = false
    private var showHintBtn = false

    init {
        setOnClickListener {
            if (showHintBtn) {
                toggle(false)
            }
        }
    }

    fun setExpandListener(listener: OnExpandListener?) {
        expandListener = listener
    }

    /**
     * True when the text is longer than the collapsed lines, so the hint is shown.
     */
    fun isShowHintBtn(): Boolean = showHintBtn

    /**
     * A recycled view starts collapsed for each new text; an expanded one reports the shrink with
     * isSet true.
     */
    fun updateForRecyclerView(text: CharSequence, availableWidth: Int, maxLines: Int) {
        originText = text
        this.availableWidth = availableWidth
        collapsedLines = maxLines.coerceAtLeast(1)
        val layout = createLayout(text)
        showHintBtn = layout.lineCount > collapsedLines
        if (isExpanded) {
            isExpanded = false
            expandListener?.onShrink(this, true)
        }
        setText(if (showHintBtn) collapsedText(layout) else text)
    }

    private fun toggle(isSet: Boolean) {
        isExpanded = !isExpanded
        if (isExpanded) {
            setText(SpannableStringBuilder(originText).append(' ').append(hint(R.string.collapse)))
            expandListener?.onExpand(this, isSet)
        } else {
            setText(collapsedText(createLayout(originText)))
            expandListener?.onShrink(this, isSet)
        }
    }

    private fun createLayout(text: CharSequence): Layout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, availableWidth.coerceAtLeast(1))
            .setIncludePad(includeFontPadding)
            .build()

    /**
     * The first lines as laid out, the last one cut so that "…" and the hint still fit in it.
     */
    private fun collapsedText(layout: Layout): CharSequence {
        val lastLine = (collapsedLines - 1).coerceAtMost(layout.lineCount - 1)
        val start = layout.getLineStart(lastLine)
        var end = layout.getLineEnd(lastLine)
        val hint = hint(R.string.expand)
        val suffixWidth = paint.measureText(ELLIPSIS) + paint.measureText(hint.toString())
        while (end > start && paint.measureText(originText, start, end) + suffixWidth > availableWidth) {
            end--
        }
        return SpannableStringBuilder(originText.subSequence(0, end)).append(ELLIPSIS).append(hint)
    }

    private fun hint(resId: Int): CharSequence {
        val text = context.getString(resId)
        return SpannableStringBuilder(text).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    companion object {
        private const val ELLIPSIS = "\u2026"
    }
}
