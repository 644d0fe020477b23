/*
 * Binds a GoldLabelData item to a title row. When the data says no title, the whole view is
 * hidden; otherwise the "more" text is tinted, the title image is shown, and "more" is toggled.
 * onFinishInflate must run before onBindItem, because it resolves the lateinit ivTitle and
 * moreLayout that the bind step uses. In dark mode a bundled drawable replaces the remote title
 * picture.
 */
package com.xiaomi.appuniverse.common.component.label

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.GoldLabelData
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils

class FeaturedGoldLabelView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private lateinit var labelData: GoldLabelData
    private lateinit var moreLayout: TextView
    private lateinit var ivTitle: ImageView

    public fun onBindItem(fragmentContext: INativeFragmentContext<*>, data: Any) {
        Trace.beginSection("FeaturedGoldLabelView.onBindItem")
        // data must be a GoldLabelData, or this cast throws ClassCastException.
        labelData = data as GoldLabelData

        if (!labelData.showTitle()) {
            visibility = View.GONE
            return
        } else {
            visibility = View.VISIBLE
        }

        DarkUtils.adaptDarkTextColorValue(moreLayout, Color.parseColor("#808080"))
        val fragment = fragmentContext.getThumbnail()
        // The URL is built from the thumbnail context and titlePic but is only used in the
        // light-mode branch below.
        val uri = UriUtils.getImageUrl(
            fragment, labelData.titlePic,
            -1, -1, 80
        )
        // Dark mode ignores titlePic and always shows the local title drawable.
        if (Client.isEnableDarkMode()) {
            ivTitle.setImageResource(R.drawable.featured_gold_title)
        } else {
            // While loading, the banner placeholder stands in for the remote title image.
            GlideUtil.load(
                context,
                ivTitle,
                uri,
                R.drawable.native_banner_placeholder,
                R.drawable.native_banner_placeholder,
                false
            )
        }

        if (labelData.showMore()) {
            moreLayout.visibility = View.VISIBLE
        } else {
            moreLayout.visibility = View.GONE
        }

        Trace.endSection()
    }

    /**
     * Resolves the child views and applies the dark background once per inflation, before any bind
     * call.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        ivTitle = findViewById(R.id.iv_title)
        moreLayout = findViewById(R.id.more_layout)
        DarkUtils.adaptDarkBackground(this)
    }
}
