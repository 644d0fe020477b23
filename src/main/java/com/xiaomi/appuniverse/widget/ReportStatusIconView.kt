/*
 * Shows a report icon with a count badge whose value is read from preferences under
 * prefFeedbackCount. The badge is refreshed after inflation and each time the view becomes
 * visible. Each refresh runs as a coroutine on the main dispatcher, and the count selects a hidden
 * badge, the plain number or a capped label.
 */
package com.xiaomi.appuniverse.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.util.PrefUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReportStatusIconView(context: Context, attrs: AttributeSet?) : RelativeLayout(
    context,
    attrs
), ICompatViewContext {
    override fun onFinishInflate() {
        super.onFinishInflate()
        setBadge()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            setBadge()
        }
    }

    /**
     * An empty string hides the badge; any other text is shown as the badge number.
     */
    private fun setBadge(count: String) {
        val badge = findViewById<NumberTextView>(R.id.report_badge)
        when (count) {
            "" -> {
                badge.visibility = GONE
            }
            else -> {
                badge.visibility = VISIBLE
                badge.setNumber(count)
            }
        }
    }

    private fun setBadge() {
        GlobalScope.launch(Dispatchers.Main) {
            val feedbackCount = PrefUtils.getInt("prefFeedbackCount", 0)
            // Example: 5 shows "5", 150 shows "99+", and 0 or a negative value hides the badge.
            if (1 <= feedbackCount && feedbackCount <= 99) {
                setBadge(feedbackCount.toString())
            } else if (feedbackCount > 99) {
                setBadge("99+")
            } else {
                setBadge("")
            }
        }
    }

    /**
     * Looked up on each access rather than cached.
     */
    val reportIcon: ImageView
        get() = findViewById(R.id.report_icon)
}
