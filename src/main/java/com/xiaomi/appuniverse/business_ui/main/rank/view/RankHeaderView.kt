/*
 * Draws one row of a rank list on top of CardsAppItemView: a 1-based rank number or an ad icon,
 * the app name with an ad badge or first-level tag, and one of four extra-info layouts.
 * onFinishInflate looks up the new-tag-style views once. Each onBindData call runs the parent
 * binding first, then the rank badge, then the name and extra info.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.Lev2And3TagView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.cards.CardsAppItemView
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.getAdStyleDrawable
import com.xiaomi.appuniverse.common.utils.getCommentScore
import com.xiaomi.appuniverse.common.utils.getCommentScoreAndTag
import com.xiaomi.appuniverse.common.utils.getForbidDownloadContent
import com.xiaomi.appuniverse.common.utils.getSubscribeInfo
import com.xiaomi.appuniverse.common.utils.shouldUseSubscribeButton
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setTextContent
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.MiuiTypefaceUtil
import com.xiaomi.appuniverse.util.ResourceUtils

class RankHeaderView constructor(context: Context, attrs: AttributeSet?) :
    CardsAppItemView(context, attrs) {
    private var appRankTv: TextView? = null
    private var appRankIv: ImageView? = null
    private var tvCommentScoreNewStyle: TextView? = null
    private var llExtraInfoNewStyle: LinearLayout? = null

    // 新标签 nativeItemView
    private var lev2And3TagView: Lev2And3TagView? = null

    /**
     * Radius of 10.909091dp, converted to px.
     */
    override fun getAppIconRadius(): Int {
        return dp2Px(10.909091f)
    }

    override fun onBindData(
        context: INativeFragmentContext<BaseFragment>,
        bean: BaseNativeBean,
        position: Int
    ) {
        super.onBindData(context, bean, position)
        // Looked up again on every bind.
        appRankTv = findViewById(R.id.tv_app_ranking)
        appRankIv = findViewById(R.id.iv_app_ranking)
        // Rank is zero-based, so ranks 0–2 (shown as 1–3) get the highlight color.
        if (getAppInfoNative().getRank() < 3) {
            appRankTv?.setTextColor(resources.getColor(R.color.color_FF4B32))
        } else {
            appRankTv?.setTextColor(resources.getColor(R.color.color_100_transparent))
        }
        MiuiTypefaceUtil.adjustBoldStyle(appRankTv)
        MiuiTypefaceUtil.adjustFontSizeDP(appRankTv, 16F)
        // Rank -1 marks an ad slot, which shows a light or dark ad drawable instead of a number.
        if (getAppInfoNative().getRank() == -1) {
            appRankIv?.setImageResource(
                DarkUtils.adaptDarkRes(
                    R.drawable.native_rank_item_svg_ad_light,
                    R.drawable.native_rank_item_svg_ad_dark
                )
            )
            appRankIv?.visibility = VISIBLE
            appRankTv?.visibility = GONE
        } else {
            appRankIv?.visibility = GONE
            appRankTv?.visibility = VISIBLE
            // Converts to 1-based for display; for example, rank 4 shows "5".
            appRankTv?.text = (getAppInfoNative().getRank() + 1).toString()
        }
        extraInfoTv?.let {
            // This default text may be replaced by showExtraInfo below when appInfo is non-null.
            it.setTextOrGone(appInfoNative.getCommentScoreAndTag(canShowTagCount()))
        }
        val appInfo = appInfoNative.appInfo
        appInfo?.let {
            showDisplayName()
            showExtraInfo(it)
        }
    }

    private fun isAd(): Boolean {
        // True only when ads is 1 and adType is anything other than 2, with null counting as not
        // 2.
        return appInfoNative.ads != null && appInfoNative.ads == 1 && (appInfoNative.adType == null || appInfoNative.adType != 2)
    }

    private fun showDisplayName() {
        displayNameTv?.let { textView ->
            textView.setTextOrGone(appInfoNative.displayName)
            // Name decorations appear only in the new tag style.
            if (isNewTagStyle()) {
                if (isAd()) {
                    showAdTag(textView)
                } else {
                    loadFirstLevelTagIcon() // 展示一级标签
                }
            }
        }
    }

    /**
     * 展示广告标签
     */
    private fun showAdTag(textView: TextView) {
        // Puts the badge in the end (right) drawable slot; when the row is not an ad, it clears
        // that slot.
        textView.setCompoundDrawables(
            null,
            null,
            if (isAd()) appInfoNative.getAdStyleDrawable() else null,
            null
        )
    }

    private fun showExtraInfo(appInfo: AppInfo) {
        // Branches in priority order: forbid-download text, then subscribe info, then the new tag
        // style, then the plain score-and-tag text.
        if (appInfoNative.isShowForbidDownloadDesc) {
            extraInfoTv?.let {
                it.setTextContent(appInfoNative.getForbidDownloadContent())
            }
            llExtraInfoNewStyle?.visibility = GONE
        } else if (shouldUseSubscribeButton(appInfo, appInfoNative.getItemRefInfo())) {
            extraInfoTv?.let { textView ->
                textView.setTextOrGone(appInfoNative.getSubscribeInfo())
            }
        } else if (isNewTagStyle()) {
            // 新版标签样式
            llExtraInfoNewStyle?.visibility = VISIBLE
            // Hides the old single TextView so that only the new-style container shows.
            extraInfoTv?.visibility = GONE
            tvCommentScoreNewStyle?.let {
                it.setTextOrGone(
                    appInfoNative.getCommentScore(dp2Px(9.818182f), dp2Px(9.818182f))
                )
            }
            displayNewStyleTags()
        } else {
            llExtraInfoNewStyle?.visibility = GONE
            extraInfoTv?.visibility = VISIBLE
            extraInfoTv?.let {
                it.setTextOrGone(appInfoNative.getCommentScoreAndTag(canShowTagCount()))
            }
        }
    }

    override fun isNeedShowExtraInfo(): Boolean {
        // Extra info is required only for the ad slot (rank -1).
        return appInfoNative.getRank() == -1
    }

    override fun getAppIconSize(): Int {
        // Icon size of 50.9dp, in px.
        return ResourceUtils.dp2px(50.9f)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // These views are found once after inflation; binding leaves them untouched when they are
        // absent, because every use is null-safe.
        llExtraInfoNewStyle = findViewById(R.id.ll_extra_info_new_tag_style)
        tvCommentScoreNewStyle = findViewById(R.id.tv_comment_score_new_style)
        lev2And3TagView = findViewById(R.id.new_tag_style_tag_view)
    }

    private fun displayNewStyleTags() {
        // 老年模式不展示标签
        if (ElderChecker.isElderMode()) {
            // Returns without changing the tag view's visibility.
            return
        }
        val newTagStyleTags = newStyleTags
        // A null or empty tag list hides the tag view.
        if (newTagStyleTags != null && newTagStyleTags.size > 0) {
            lev2And3TagView?.let {
                it.visibility = VISIBLE
                // Algorithm tags and the tag style are switched off before the tags are set.
                it.setNeedShowAlgorithmTag(false)
                it.setShowTagStyle(false)
                it.displayAppTags(newTagStyleTags)
            }
        } else {
            lev2And3TagView?.visibility = GONE
        }
    }

}
