/*
 * Renders one row of a ranking list by binding an AppInfoNative bean into views looked up in
 * onFinishInflate. onBindData drives the flow: it stores the bean and context and reads
 * newRankStyle from the UI config. It then loads the icon, shows or hides the action container,
 * and fills the texts through setAppInfoText before adapting margins and the rank column through
 * adapterRankNewStyle. Rank 0 to 2 and -1 show an image, higher ranks show a bold number, and a
 * parsed change value adds an up or down arrow. The newRankStyle field is read by many later
 * helpers, so it must be set before they run.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.business_ui.detail.Lev2And3TagView
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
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
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.MiuiTypefaceUtil
import com.xiaomi.appuniverse.util.TextUtils
import kotlin.math.abs

/**
 * 排行榜样式
 */
class RankListAppItemView(context: Context, attrs: AttributeSet?) : BaseVerticalItemView(context, attrs) {
    /**
     * Nullable views filled in onFinishInflate; every access goes through ?. so a missing id only
     * skips that step.
     */
    private var appRankTv: TextView? = null
    private var rankChangeTv: TextView? = null
    private var appRankIv: ImageView? = null
    private var appIcon: ImageView? = null
    private var flRanking: FrameLayout? = null

    /**
     * Assigned in onFinishInflate; touching these before inflation finishes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var llExtraInfoNewStyle: LinearLayout
    private lateinit var tvCommentScoreNewStyle: TextView
    private lateinit var lev2And3TagView: Lev2And3TagView
    /**
     * Stays nullable because the UI config may be absent; isNewRankStyle treats null the same as
     * false.
     */
    private var newRankStyle: Boolean? = false
    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_61_09)
    }

    override fun getAppIconRadius(): Int {
        return dp2Px(13.090909f)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // The cast throws ClassCastException for any other bean type, and the later data.appInfo
        // access relies on it.
        setAppInfoNative(data as AppInfoNative?)
        setINativeContext(iNativeContext)
        contentView.handleDebugInfo(getAppInfoNative())
        // Read before setAppInfoText and adapterRankNewStyle, which both branch on isNewRankStyle.
        newRankStyle = getAppInfoNative().nativeItemUiConfig?.newRankStyle
        val appInfoBean = data.appInfo
        if (appInfoBean != null) {
            loadIcon(appInfoBean)
            appIconIv.contentDescription = resources.getString(R.string.native_app_icon_content_description, TextUtils.getHtmlStyleText(appInfoBean.displayName))
            // For onePageScreen components the action button is always hidden and disabled,
            // whatever the showDldBtn config says.
            if ("onePageScreen" != data.componentType) {
                // Only an explicit false hides the button; any other result rebinds it with the
                // download ref info and enables it.
                if (showDldBtn(getAppInfoNative().nativeItemUiConfig?.showDldBtn) == false) {
                    actionContainer.visibility = GONE
                    actionContainer.isEnabled = false
                } else {
                    actionContainer.visibility = VISIBLE
                    actionContainer.rebindForNative(getAppInfoNative(), getAppInfoNative().getDownloadRefInfo(iNativeContext))
                    actionContainer.isEnabled = true
                }
            } else {
                actionContainer.visibility = GONE
                actionContainer.isEnabled = false
            }
            setAppInfoText(appInfoBean)
        }
        // Assumes the parent supplies MarginLayoutParams; reassigning layoutParams makes the new
        // 1.09dp top and bottom margins take effect.
        val marginLayoutParams = layoutParams as MarginLayoutParams
        marginLayoutParams.bottomMargin = dp2Px(1.0909091f)
        marginLayoutParams.topMargin = dp2Px(1.0909091f)
        layoutParams = marginLayoutParams
        // Runs on every bind, even when appInfo is null.
        adapterRankNewStyle()
    }

    private fun setAppInfoText(appInfoBean: AppInfo) {
        showDisplayName()

        showExtraInfo(appInfoBean)

        // getRank is zero-based, so rank 0 is shown as "1" and rank 9 as "10".
        val ranking = getAppInfoNative().getRank()
        appRankTv?.text = (ranking + 1).toString()
        MiuiTypefaceUtil.adjustFontSizeDP(appRankTv, 16F)
        MiuiTypefaceUtil.adjustFontSize(getExtraInfoTv(), 10.91f)
        MiuiTypefaceUtil.adjustFontSize(rankChangeTv, 10.18f)
        if (Client.isHighMiuiVersion()) {
            (appRankIv?.layoutParams as FrameLayout.LayoutParams).height = dp2Px(15.272727f)
        }
        // Ranks 3 and above show the number; 0, 1, 2 and any negative value show the image
        // instead, and INVISIBLE keeps the number's space in the layout.
        if (ranking > 2) {
            appRankTv?.visibility = VISIBLE
            appRankIv?.visibility = GONE
            MiuiTypefaceUtil.adjustBoldStyle(appRankTv)
        } else {
            appRankTv?.visibility = INVISIBLE
            appRankIv?.visibility = VISIBLE
            setBackgroundAndImage(ranking)
        }
        // Parsed as text: "3" shows an up arrow with 3, "-2" a down arrow with 2, while "0", null
        // or an unparsable value like "abc" hide the change view.
        val rankChange = getAppInfoNative().rankChangeValue
        if (rankChange != null) {
            try {
                val changeRank = rankChange.toInt()
                if (changeRank == 0) {
                    rankChangeTv?.visibility = GONE
                } else if (changeRank > 0) {
                    setRankChange(true, changeRank)
                } else if (changeRank < 0) {
                    // abs turns a drop into a positive count, so the arrow direction alone carries
                    // the sign.
                    setRankChange(false, abs(changeRank))
                }
            } catch (e: NumberFormatException) {
                rankChangeTv?.visibility = GONE
            }
        } else {
            rankChangeTv?.visibility = GONE
        }
    }

    /**
     * The small extra-info tag is shown only for the invalid rank value -1.
     */
    override fun isNeedShowExtraInfo(): Boolean {
        val ranking = getAppInfoNative().getRank()
        //非法值-1的时候展示小标
        return ranking == -1
    }

    /**
     * Counts as an ad only when ads is 1 and adType is anything but 2.
     */
    private fun isAd(): Boolean {
         return getAppInfoNative().ads == 1 && getAppInfoNative().adType != 2
    }

    /**
     * First sizes the image for a 0 to 2 rank (70px square in the new style, 39px high otherwise).
     * The -1 branch then overrides this with 20px. Negative values other than -1 get the sizing
     * but no image.
     */
    private fun setBackgroundAndImage(ranking: Int) {
        val highMiuiVersion = Client.isHighMiuiVersion()
        appRankIv?.let {
            //适配layout
            adapterRankingIvLayout(it,
                    AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_70),
                    AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_70),
                    AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_39))
            // For ranks 0 to 2 the new style uses v2 images; the old style picks the misans
            // variant on high MIUI versions.
            when (ranking) {
                0 -> {
                    if (isNewRankStyle()) {
                        it.setImageResource(R.drawable.native_rank_item_1_v2)
                    } else {
                        if (highMiuiVersion) {
                            it.setImageResource(R.drawable.native_rank_item_svg_1_misans)
                        } else {
                            it.setImageResource(R.drawable.native_rank_item_svg_1)
                        }
                    }
                }
                1 -> {
                    if (isNewRankStyle()) {
                        it.setImageResource(R.drawable.native_rank_item_2_v2)
                    } else {
                        if (highMiuiVersion) {
                            it.setImageResource(R.drawable.native_rank_item_svg_2_misans)
                        } else {
                            it.setImageResource(R.drawable.native_rank_item_svg_2)
                        }
                    }
                }
                2 -> {
                    if (isNewRankStyle()) {
                        it.setImageResource(R.drawable.native_rank_item_3_v2)
                    } else {
                        if (highMiuiVersion) {
                            it.setImageResource(R.drawable.native_rank_item_svg_3_misans)
                        } else {
                            it.setImageResource(R.drawable.native_rank_item_svg_3)
                        }
                    }
                }
                -1 -> {
                    //适配layout
                    adapterRankingIvLayout(it,
                            AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_20),
                            AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_20),
                            AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_39))
                    //广告强制改为AD
                    if (isNewRankStyle()) {
                        it.setImageResource(R.drawable.native_rank_item_ad_v2)
                    } else {
                        // Old style picks the light or dark ad image through DarkUtils.
                        it.setImageResource(DarkUtils.adaptDarkRes(R.drawable.native_rank_item_svg_ad_light, R.drawable.native_rank_item_svg_ad_dark))
                    }
                }
            }
        }
    }


    /**
     * Styles the change view with a colour and arrow; the bounds must be set because
     * setCompoundDrawables draws a drawable at its own bounds.
     */
    private fun setRankChange(isUp: Boolean, changRank: Int) {
        if (changRank == -1) {
            return
        }
        rankChangeTv?.visibility = VISIBLE
        val textColor: Int
        val rankChangeDrawable: Drawable
        if (isUp) {
            textColor = resources.getColor(R.color.native_rank_up_color)
            rankChangeDrawable = AppGlobals.getResources().getDrawable(R.drawable.native_rank_up)
            rankChangeDrawable.setBounds(0, 0, dp2Px(5.81f), dp2Px(4.73f))
        } else {
            textColor = resources.getColor(R.color.native_rank_down_color)
            rankChangeDrawable = AppGlobals.getResources().getDrawable(R.drawable.native_rank_down)
            rankChangeDrawable.setBounds(0, 0, dp2Px(5.81f), dp2Px(4.73f))
        }
        rankChangeTv?.text = changRank.toString()
        rankChangeTv?.setTextColor(textColor)
        rankChangeTv?.setCompoundDrawables(rankChangeDrawable, null, null, null)
    }



    /**
     * Looks up every child view once; onBindData depends on these being set.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        appRankTv = findViewById(R.id.tv_app_ranking)
        rankChangeTv = findViewById(R.id.tv_rank_change)
        appRankIv = findViewById<ImageView>(R.id.iv_app_ranking)
        llExtraInfoNewStyle = findViewById(R.id.ll_extra_info_new_tag_style)
        tvCommentScoreNewStyle = findViewById(R.id.tv_comment_score_new_style)
        lev2And3TagView = findViewById(R.id.new_tag_style_tag_view)
        appIcon = findViewById(R.id.app_icon)
        flRanking = findViewById(R.id.fl_rank)
    }

    /**
     * Defaults to WRAP_CONTENT for both sizes; does nothing if the view's params are not
     * FrameLayout.LayoutParams.
     */
    private fun convertRankIvStyle(iv: ImageView, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, width: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        (iv.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.width = width
            it.height = height
        }
    }

    /**
     * Checked in priority order: forbid-download text, then subscribe info, then the new tag
     * style, then score plus tags. Only the first match is applied.
     */
    private fun showExtraInfo(appInfo: AppInfo) {
        if (getAppInfoNative().isShowForbidDownloadDesc) {
            getExtraInfoTv()?.setTextContent(getAppInfoNative().getForbidDownloadContent())
            llExtraInfoNewStyle.visibility = GONE
        } else if (appInfo.shouldUseSubscribeButton(getAppInfoNative().getItemRefInfo())) {
            getExtraInfoTv()?.setTextOrGone(getAppInfoNative().getSubscribeInfo())
        } else if (isNewTagStyle()) {
            llExtraInfoNewStyle.visibility = VISIBLE
            getExtraInfoTv()?.visibility = GONE
            // The new style shows the score in its own view, passing two 9.8dp sizes, and the tags
            // in lev2And3TagView.
            tvCommentScoreNewStyle.setTextOrGone(getAppInfoNative().getCommentScore(dp2Px(9.818182f), dp2Px(9.818182f)))
            displayNewStyleTags()
        } else {
            llExtraInfoNewStyle.visibility = GONE
            //展示评分和tag信息
            getExtraInfoTv()?.visibility = VISIBLE
            // canShowTagCount limits how many tags are joined after the score.
            getExtraInfoTv()?.setTextOrGone(getAppInfoNative().getCommentScoreAndTag(canShowTagCount()))
            getExtraInfoTv()?.let { showAdTag(it) }
        }
    }

    /**
     * Sets or clears the end drawable, so a recycled row that is no longer an ad loses its ad
     * mark.
     */
    private fun showAdTag(textView: TextView) {
        textView.setCompoundDrawables(null, null,
                if (isAd()) getAppInfoNative().getAdStyleDrawable() else null, null)
    }

    /**
     * In elder mode it returns before touching the tag view, leaving its visibility unchanged.
     */
    private fun displayNewStyleTags() {
        if (ElderChecker.isElderMode()) return

        val list: List<String>? = getNewStyleTags()
        if (!list.isNullOrEmpty()) {
            lev2And3TagView.visibility = VISIBLE
            //不展示算法tag
            lev2And3TagView.setNeedShowAlgorithmTag(false)
            //非底纹样式
            lev2And3TagView.setShowTagStyle(false)
            // Algorithm tags and the shaded tag style are both turned off before the list is
            // shown.
            lev2And3TagView.displayAppTags(list)
        } else {
            lev2And3TagView.visibility = GONE
        }
    }

    /**
     * 广告不展示一级标签
     */
    private fun showDisplayName() {
        // In the new tag style, ads put the ad mark on the name line, while other apps load the
        // first-level tag icon there instead.
        getDisplayNameTv()?.let {
            it.setTextOrGone(getAppInfoNative().displayName)
            if (isNewTagStyle()) {
                if (isAd()) {
                    showAdTag(it)
                } else {
                    loadFirstLevelTagIcon()
                }
            }
        }
    }

    private fun isNewRankStyle(): Boolean {
       return newRankStyle == true
    }

    /**
     * Rebuilds the layout on every bind so a recycled row switches cleanly between the two styles.
     */
    private fun adapterRankNewStyle() {
        //按样式调整guideline比例
        (findViewById<ConstraintLayout>(R.id.content_view)).apply {
            // Clones the current constraints, moves the fl_rank guideline to 50% (new style) or
            // 79.7% (old), and applies them back to the same layout.
            val cs = ConstraintSet()
            cs.clone(this)
            cs.setGuidelinePercent(R.id.fl_rank, if (isNewRankStyle()) 0.5f else 0.797f)
            cs.applyTo(this)
        }
        //动态调整
        (appIcon?.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            // The icon's start margin is px_150 in the new style and dp_57_45 otherwise.
            it.marginStart = AppGlobals.getResources().getDimensionPixelOffset(
                if (isNewRankStyle()) R.dimen.px_150 else R.dimen.dp_57_45)
        }
        (flRanking?.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            // The rank column's width follows the same switch, px_150 versus px_89.
            it.width = AppGlobals.getResources().getDimensionPixelOffset(
                if (isNewRankStyle() ) R.dimen.px_150 else R.dimen.px_89
            )
        }
    }

    /**
     * The new style sets both width and height; the old style sets only the height and leaves the
     * width at WRAP_CONTENT.
     */
    private fun adapterRankingIvLayout(rankIv: ImageView, height: Int, width: Int, layoutParamsHeight: Int) {
        if (isNewRankStyle()) {
            convertRankIvStyle(rankIv, height, width)
        }
        else {
            convertRankIvStyle(rankIv, layoutParamsHeight)
        }
    }

}
