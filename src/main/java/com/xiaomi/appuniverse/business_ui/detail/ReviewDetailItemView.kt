/*
 * Renders one review row on a detail screen, laid out by the review's type once the base class has
 * bound the data. onBindData delegates to ReviewItemView first, then toggles the divider, like
 * count, star bar and version views and sets the content text. Type 3 builds its text in
 * handleContent; a type outside 1 to 3, or null, changes nothing here.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client

class ReviewDetailItemView(context: Context, attrs: AttributeSet? = null) : ReviewItemView(context, attrs),
    IBindable {
    /**
     * Used only for type 3. Without a reply-target name it shows the content through
     * replaceCommentWrap; otherwise the formatted header and suffix come before content passed
     * through replaceReplyWrap.
     */
    private fun handleContent() {
        val sb = SpannableStringBuilder()
        if (reviewInfo.main?.toUserName.isNullOrBlank()) {
            reviewInfo.main?.content?.let { content ->
                sb.append(replaceCommentWrap(content))
            }
        } else {
            val userContent: CharSequence? = reviewInfo.main?.takeIf { !it.toUserName.isNullOrBlank() }
                ?.let { composeReplyUserName(it.toUserName!!, it.toUserTypes) } ?: ""
            // The first format argument is empty, so the span below assumes the user name is the
            // last text of the header.
            val contentHeader = context.getString(R.string.reply).format("", userContent)
            val contentEnd = context.getString(R.string.reply_end)
            sb.append(contentHeader)
            sb.append(contentEnd)

            reviewInfo.main?.content?.let { content ->
                sb.append(replaceReplyWrap(content))
            }

            // Grey out the reply-target user name and the reply suffix
            val colorSpan =
                ForegroundColorSpan(Color.parseColor("#66000000"))
            // The span starts where the name begins and ends after the suffix, so the content
            // keeps its normal colour. For example, a 12-character header ending in a 5-character
            // name, plus a 2-character suffix, greys offsets 7 to 14.
            sb.setSpan(
                colorSpan,
                contentHeader.length - (userContent?.length ?: 0),
                contentHeader.length + contentEnd.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        findViewById<ExpandableTextView>(R.id.tvReviewContent).setText(sb)
    }

    /**
     * Runs the ReviewItemView version first, then tints the divider translucent white in dark mode
     * and translucent black otherwise.
     */
    override fun adaptDarkMode() {
        super<ReviewItemView>.adaptDarkMode()
        if (Client.isEnableDarkMode()) {
            findViewById<View>(R.id.bottomLine).setBackgroundColor(context.resources.getColor(R.color.white_20_transparent))
        } else {
            findViewById<View>(R.id.bottomLine).setBackgroundColor(context.resources.getColor(R.color.black_15_transparent))
        }
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        super.onBindData(iNativeContext, data, position)
        // Each branch sets the visibility of all four views, so the outcome does not depend on
        // what an earlier binding of this view left.
        when (reviewInfo.type) {
            1 -> {
                findViewById<View>(R.id.bottomLine).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvLikeCount).visibility = View.VISIBLE
                findViewById<StarBar>(R.id.starBar).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvVersion).visibility = View.VISIBLE
                findViewById<ExpandableTextView>(R.id.tvReviewContent).setText(replaceCommentWrap(reviewInfo.main?.content))
            }

            2 -> {
                findViewById<View>(R.id.bottomLine).visibility = View.GONE
                findViewById<TextView>(R.id.tvLikeCount).visibility = View.GONE
                findViewById<StarBar>(R.id.starBar).visibility = View.GONE
                findViewById<TextView>(R.id.tvVersion).visibility = View.GONE
                findViewById<ExpandableTextView>(R.id.tvReviewContent).setText(replaceReplyWrap(reviewInfo.main?.content))
            }

            3 -> {
                findViewById<View>(R.id.bottomLine).visibility = View.GONE
                findViewById<TextView>(R.id.tvLikeCount).visibility = View.GONE
                findViewById<StarBar>(R.id.starBar).visibility = View.GONE
                findViewById<TextView>(R.id.tvVersion).visibility = View.GONE
                handleContent()
            }
        }

    }

    companion object {
        const val TAG = "ReviewDetailMainItemView"
    }
}
