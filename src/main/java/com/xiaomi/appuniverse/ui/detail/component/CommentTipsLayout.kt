/*
 * Inflates a tips layout holding one text view. When bindData supplies a description, the layout
 * shows it on a dark-mode-aware background and makes the whole layout open feedback for the given
 * url, logging a click. A null description changes nothing: visibility, background, text and
 * listener keep their current values.
 */
package com.xiaomi.appuniverse.ui.detail.component

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import java.util.HashMap

class CommentTipsLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var tvCompatAlert: TextView
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    init {
        // Inflating with this as root attaches the layout's children to this LinearLayout, so
        // findViewById finds the text view among them.
        tvCompatAlert = LayoutInflater.from(context).inflate(R.layout.layout_comment_tips, this)
            .findViewById(R.id.tvCompatAlert)
    }

    /**
     * The context is stored first so the click listener set in initView can use it.
     */
    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, desc: SpannableString?, url: String) {
        this.iNativeContext = iNativeContext
        initView(desc, url)
    }

    /**
     * Public, but if it is called without an earlier bindData, iNativeContext stays unset and a
     * later click throws.
     */
    fun initView(
        desc: SpannableString?,
        url: String
    ) {
        if (desc != null) {
            // adaptDarkRes picks between the light and dark tip drawables.
            setBackgroundResource(
                DarkUtils.adaptDarkRes(
                    R.drawable.app_detail_comment_tips,
                    R.drawable.app_detail_commment_tips_dark
                )
            )
            visibility = VISIBLE
            tvCompatAlert.text = desc
            // The whole layout, not just the text, takes the click and passes the url to the
            // feedback handler.
            setOnClickListener {
                AppDetailUtils.handleClickFeedback(iNativeContext, context, url)

                val oneTrackMap = HashMap<String, Any?>()
                oneTrackMap["item_type"] = "button"
                oneTrackMap["item_name"] = "app_report_btn"
                DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", oneTrackMap)

            }
        }
    }

}
