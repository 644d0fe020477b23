/*
 * Renders one app row of a search collection on top of BaseVerticalItemView, with a fixed icon
 * size and no extra info. Each bind lets the base class bind first, then puts an ad-tag drawable
 * after the app name and fills the recommend_text view with either a recommendation icon plus text
 * or the brief description. Press and dark-mode handling keep the backgrounds transparent.
 */
package com.xiaomi.appuniverse.common.component.search_collection

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.appendImageSpan
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.TalkBackUtil

class NativeSearchCollectionAppItem(context: Context, attrs: AttributeSet?) : BaseVerticalItemView(context, attrs) {

    private var recommendText: TextView? = null

    /**
     * Built fresh on each read at 24.7 x 13.8 dp, picking the dark variant when needed; it is null
     * when TalkBack is on, when there is no app info, or when isShowAdTag is false.
     */
    private val adTagIcon: Drawable?
        get() {
            if (TalkBackUtil.isTalkBackEnable()) {
                return null
            }
            val appInfoNative = appInfoNative ?: return null
            if (appInfoNative.isShowAdTag) {
                val adTagIdRes = DarkUtils.adaptDarkRes(R.drawable.native_collection_ad_tag_icon,
                        R.drawable.native_collection_ad_tag_icon_dark)
                val adTagDrawable = AppGlobals.getResources().getDrawable(adTagIdRes)
                adTagDrawable.setBounds(0, 0,
                        dp2Px(24.727272F), dp2Px(13.818182F))
                return adTagDrawable
            } else {
                return null
            }
        }

    /**
     * A non-empty recommendText gives an image span of 46.5 x 14.5 dp, a space, then that text;
     * otherwise briefShow is used, and the result is empty when both are missing.
     */
    private val searchCollectionRecIcon: CharSequence
        get() {
            val builder = SpannableStringBuilder()
            val appInfoNative = appInfoNative ?: return builder
            val recText = appInfoNative.recommendText
            if (recText.isNullOrEmpty()) {
                val briefShow = appInfoNative.briefShow
                if (!briefShow.isNullOrEmpty()) {
                    builder.append(briefShow)
                }
            } else {
                builder.appendImageSpan(
                        R.drawable.search_collection_rec_icon,
                        R.drawable.search_collection_rec_icon_dark,
                        dp2Px(46.545456F),
                        dp2Px(14.545455F),
                        0, 0
                )
                builder.append(" ").append(recText)
            }
            return builder
        }

    override fun getAppIconSize(): Int {
        return dp2Px(54.545456F)
    }

    override fun getAppIconRadius(): Int {
        return dp2Px(13.090909F)
    }

    override fun isNeedShowExtraInfo(): Boolean {
        return false
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        super.onBindData(iNativeContext, data, position)
        val appInfoNative = appInfoNative ?: return
        // The start, top and bottom slots are passed as null, so a tag from an earlier bind is
        // removed whenever adTagIcon is null.
        displayNameTv?.setCompoundDrawables(null, null, adTagIcon, null)
        // The top margin is set to about 0.36 dp when a recommendation with its icon shows, and to
        // about 1.8 dp for brief text or an empty line.
        recommendText?.setTextOrGone(searchCollectionRecIcon)
        (recommendText?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin =
                dp2Px(if (appInfoNative.recommendText.isNullOrEmpty()) 1.8181819F else 0.36363637F)
    }

    override fun handlePressEnd() {
        contentView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun handleDarkMode() {
        super.handleDarkMode()
        // Both this view and its content view are cleared after super runs, so the row stays
        // transparent whatever the base dark-mode handling set.
        setBackgroundColor(Color.TRANSPARENT)
        contentView.setBackgroundColor(Color.TRANSPARENT)

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        recommendText = findViewById(R.id.recommend_text)
    }
}
