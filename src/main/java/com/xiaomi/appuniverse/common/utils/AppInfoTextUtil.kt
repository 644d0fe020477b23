/*
 * Builds the styled CharSequence pieces that app list items show: names with tag chips, download
 * and size lines, brief descriptions, ratings with star icons, and badge drawables, all read from
 * AppInfoNative fields. Every piece is made by appending to a SpannableStringBuilder through a few
 * shared helpers. appendImageSpan places a drawable on a one-space placeholder. appendColorText
 * colours only the text it appends. appendSplitIcon and appendTagSplitIcon insert the separator
 * images between pieces. The getters only read the object, except getBriefShow, which writes
 * adaptBriefShow back, and loadScaleUrlDrawable, which loads an image asynchronously through Glide
 * into a TextView.
 */
package com.xiaomi.appuniverse.common.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseNativeMapping
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.horizontalapps.view.VerAppItemConfigView
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.TextUtils

import kotlin.math.min

/**
 * Alignment value that appendImageSpan passes to ImageSpanCompat for every image it inserts.
 */
const val ALIGN_CENTER = 2
/**
 * Same value as the literal 1 case in getIconTagType.
 */
const val ICON_TYPE_GOLD_MI_PRICE = 1
/**
 * Same value as the literal 2 case in getIconTagType.
 */
const val ICON_TYPE_MONTHLY_SELECTION = 2

/**
 * The colour value is DarkUtils.adaptDarkRes(color, colorInDarkModel), and colorInDarkModel
 * defaults to color, so one argument gives the same colour in both modes. The span covers only the
 * appended range; for example, appending "abc" to a 5-char builder spans 5..8. Returns the builder
 * so calls can be chained.
 */
fun SpannableStringBuilder.appendColorText(
    content: CharSequence,
    color: Int,
    colorInDarkModel: Int = color
): SpannableStringBuilder {
    val start = length
    append(content)
    val end = length
    setSpan(
        ForegroundColorSpan(
            DarkUtils.adaptDarkRes(
                color,
                colorInDarkModel
            )
        ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return this
}

/**
 * Convenience overload that uses the same padding on the left and the right.
 */
fun SpannableStringBuilder.appendImageSpan(
    id: Int,
    darkId: Int = id,
    width: Int = -1,
    height: Int = -1,
    padding: Int = 0,
    heightDiff: Int = 2
): SpannableStringBuilder {
    return appendImageSpan(id, darkId, width, height, padding, padding, heightDiff)
}
/**
 * Appends a single space and sets an ImageSpanCompat over it, so the image takes the place of that
 * character. A negative width or height falls back to the drawable's intrinsic size for that axis,
 * so the defaults keep the resource's own size. The resource id is whatever DarkUtils.adaptDarkRes
 * returns for the id and darkId pair.
 */
fun SpannableStringBuilder.appendImageSpan(
    id: Int,
    darkId: Int = id,
    width: Int = -1,
    height: Int = -1,
    paddingLeft: Int = 0,
    paddingRight: Int = 0,
    heightDiff: Int = 2
): SpannableStringBuilder {
    val start = length
    append(" ")
    val end = length
    val drawable = AppGlobals.getResources().getDrawable(
        DarkUtils.adaptDarkRes(id, darkId)
    )
    // Bounds must be set before the span is built, or the drawable would have no size to lay out
    // with.
    drawable.setBounds(
        0,
        0,
        if (width < 0) drawable.intrinsicWidth else width,
        if (height < 0) drawable.intrinsicHeight else height
    )
    setSpan(
        ImageSpanCompat(drawable, ALIGN_CENTER, paddingLeft, paddingRight, heightDiff), start, end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return this
}

/**
 * Chooses the separator image in priority order: the immersive video list type always gets its own
 * icon, then a caller-supplied splitIcon (used for both modes), then the default icon. Every
 * branch uses width 2, height dp2Px(8f) (8.727273f for the immersive one) and padding 16 on each
 * side.
 */
fun SpannableStringBuilder.appendSplitIcon(
        splitIcon: Int? = null,
        componentType: String? = null,
        needIgnoreDarkMode: Boolean = false
): SpannableStringBuilder {
    if (componentType == "nativeFeaturedHorizontalImmersiveVideoList"){
        return appendImageSpan(
            R.drawable.split_immersive_icon,
            R.drawable.split_icon_dark,
            2,
            dp2Px(8.727273f),
            16
        )
    }
    splitIcon?.let {
        // appendImageSpan returns the builder it was called on, so this returns as soon as a
        // custom splitIcon has been appended.
        appendImageSpan(it, it, 2, dp2Px(8f), 16)?.let {
            return it
        }
    }
    // With needIgnoreDarkMode the same light resource is passed for both modes.
    if (needIgnoreDarkMode) {
        return appendImageSpan(R.drawable.split_icon, R.drawable.split_icon, 2, dp2Px(8f), 16)
    } else {
        return appendImageSpan(R.drawable.split_icon, R.drawable.split_icon_dark, 2, dp2Px(8f), 16)
    }
}

/**
 * Separator between tag names, a square of dp2Px(2.18f) with dp2Px(4f) padding on both sides. The
 * resource depends on componentType: the immersive video list and verticalGroupApps have their own
 * icons, and every other type gets the default.
 */
fun SpannableStringBuilder.appendTagSplitIcon(
    componentType: String? = null
): SpannableStringBuilder {
    return if (componentType == "nativeFeaturedHorizontalImmersiveVideoList") {
        appendImageSpan(R.drawable.split_tag_immersive_icon, R.drawable.split_tag_immersive_icon, dp2Px(2.18f), dp2Px(2.18f), dp2Px(4f))
    } else if (componentType == "verticalGroupApps"){
        appendImageSpan(R.drawable.split_tag_rank_icon, R.drawable.split_tag_rank_icon, dp2Px(2.18f), dp2Px(2.18f), dp2Px(4f))
    }else{
        appendImageSpan(R.drawable.split_tag_icon, R.drawable.split_tag_icon, dp2Px(2.18f), dp2Px(2.18f), dp2Px(4f))
    }
}

/**
 * Returns an ad badge sized to dp2Px(width) by dp2Px(height), or null. It returns null whenever
 * TalkBackUtil.isTalkBackEnable() is true, even for ads.
 */
fun AppInfoNative.getAdStyleDrawable(width:Float = 22.18f,height:Float = 11.27f,isBlueStyle:Boolean = false): Drawable? {
    if(TalkBackUtil.isTalkBackEnable()) {
        return null
    }
    // Evaluated as (ads == 1 && adType != 2) || searchTopAdApp, so the searchTopAdApp type always
    // gets a badge regardless of ads and adType.
    if (ads == 1 && adType != 2 || (componentType == "searchTopAdApp")) {
        // isBlueStyle switches both the light and the dark resource.
        val resId = if (isBlueStyle) R.drawable.native_ad_blue_tag_icon else R.drawable.native_ad_tag_icon
        val darkResId = if (isBlueStyle) R.drawable.native_ad_blue_tag_icon_dark else R.drawable.native_ad_tag_icon_dark
        val drawable = AppGlobals.getResources().getDrawable(
            DarkUtils.adaptDarkRes(
                resId, darkResId
            )
        )
        drawable.setBounds(
            0,0,dp2Px(width),dp2Px(height)
        )
        return drawable
    }
    return null
}


/**
 * Wraps the whole extraDesc in one RoundBackgroundColorSpan so it draws as a chip. Returns "" when
 * extraDesc is empty.
 */
fun AppInfoNative.getExtraDesc(): CharSequence {
    if (TextUtils.isEmpty(extraDesc)) {
        return ""
    }
    val result = SpannableString(extraDesc)
    result.setSpan(RoundBackgroundColorSpan().apply {
        textSize = ResourceUtils.sp2px(9.45f).toFloat()
        bgColor = (
            DarkUtils.adaptDarkRes(
                Color.parseColor("#1A0BAE73"),
                Color.parseColor("#663BBE8F")
            )
        )
        radius = 21f
        textColor = (
            DarkUtils.adaptDarkRes(
                Color.parseColor("#FF0BAE73"),
                Color.parseColor("#FF3BBE8F")
            )
        )
        margin.right = 5f
        textTransY = -1f
        transY = 3f
        padding = (
            RectF(3f, 3f, 3f, 3f)
        )
    }, 0, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return result
}

/**
 * Picks the download-count text by priority: a custom launch time for the nativeGameRecApps type,
 * then subscribeNumInfo, then downloadCount formatted into R.string.native_install_count. When
 * none of these is set, it falls back to "<1000".
 */
fun AppInfoNative.getDownloadCntString(): CharSequence {
    if ("nativeGameRecApps" == componentType && !launchTimeCustom.isNullOrEmpty()) {
        return launchTimeCustom!!
    }
    if (!subscribeNumInfo.isNullOrEmpty()) {
        return subscribeNumInfo!!
    }
    val count = downloadCount
    if (count != null) {
        val cntString =

            TextUtils.getDownloadNumberStringV2(count.toLong(), 1)
        return AppGlobals.getResources()
            .getString(R.string.native_install_count, cntString) ?: "<1000"
    }
    return "<1000"
}

/**
 * Assembles the info line under an app name. Quick-game and publishType 91 items return a fixed
 * text early. Otherwise the pieces are appended in a fixed order: download count, size, subscribe
 * time, subscribe count, then category, vertical info and tag. A separator is added before a piece
 * only when text is already non-empty, so the line never starts with a separator.
 */
fun AppInfoNative.getExtraInfo(
    showApkSize: Boolean = true,
    showDldCnt: Boolean = true,
    needShowExtraInfo: Boolean,
    showSubscribeTime: Boolean = false,
    showSubscribeCnt: Boolean = true,
    downloadImageRes: Int? = null,
    splitIcon: Int? = null,
    needIgnoreDarkMode: Boolean = false,
): CharSequence {
    val text = SpannableStringBuilder()
    val componentType = componentType
    // The publishType 90 check comes before the componentType check. Such an item gets quick-game
    // text, a separator and the description no matter what componentType is.
    if ((publishType != null && publishType == 90L) || componentType == "quickGame") {
        return text.append(AppGlobals.getString(R.string.native_quick_game)).appendSplitIcon(
            splitIcon
        ).append(
            AppGlobals.getString(R.string.native_quick_game_desc)
        )
    } else if (publishType != null && publishType == 91L) {
        return text.append(AppGlobals.getString(R.string.native_quick_game_desc))
    } else {
        // For searchTopAdApp with a category, the result is the category, a separator and then the
        // size when it is positive. This branch ignores showApkSize and showDldCnt.
        if (componentType == "searchTopAdApp" && level1CategoryName?.isNotEmpty() == true) {
            text.append(level1CategoryName!!).appendSplitIcon(splitIcon)
            val apkSize: Long = apkSize ?: 0
            if (apkSize > 0) {
                text.append(TextUtils.getByteString(apkSize))
            }
            return text
        }
        // The download count is left out whenever subscribeNumInfo is present, because the
        // subscribe count takes its place later.
        if (showDldCnt && (subscribeNumInfo.isNullOrEmpty())) {
            downloadCount?.let {
                val cntString = TextUtils.getDownloadNumberStringV2(it.toLong(), 1)
                // The icon is chosen in this order: a caller resource used for both modes, then
                // one light resource when dark mode is ignored, then the light and dark pair.
                if (downloadImageRes != null) {
                    text.appendImageSpan(downloadImageRes, downloadImageRes, dp2Px(6.45f), dp2Px(9f))
                } else if (needIgnoreDarkMode) {
                    text.appendImageSpan(
                        R.drawable.download_count,
                        R.drawable.download_count,
                        dp2Px(6.45f),
                        dp2Px(9f)
                    )
                } else {
                    text.appendImageSpan(
                        R.drawable.download_count,
                        R.drawable.download_count_dark,
                        dp2Px(6.45f),
                        dp2Px(9f)
                    )
                }
                text.append(" ").append(cntString)
            }
        }
        // 大小
        val apkSize: Long = apkSize ?: 0
        // A null apkSize counts as 0 and is skipped. Only this separator passes componentType and
        // needIgnoreDarkMode; the other calls pass only splitIcon.
        if (showApkSize && apkSize > 0) {
            if (text.isNotEmpty()) {
                text.appendSplitIcon(
                    splitIcon,
                    componentType,
                    needIgnoreDarkMode = needIgnoreDarkMode
                )
            }
            text.append(TextUtils.getByteString(apkSize))
        }
        // The subscribe end time is shown only when a subscribe count also exists.
        if (showSubscribeTime
            && !subscribeEndTimeInfo.isNullOrEmpty()
            && !subscribeNumInfo.isNullOrEmpty()
        ) {
            if (text.isNotEmpty()) {
                text.appendSplitIcon(splitIcon)
            }
            text.append(subscribeEndTimeInfo)
        }
        if (showSubscribeCnt && !subscribeNumInfo.isNullOrEmpty()) {
            if (text.isNotEmpty()) {
                text.appendSplitIcon(splitIcon)
            }
            text.appendColorText(subscribeNumInfo!!, Color.parseColor("#E69317"))
        }

        // Since && binds tighter than ||, this returns when needShowExtraInfo is false, or when
        // both showApkSize and showDldCnt are false. For example, showApkSize=false and
        // showDldCnt=true goes on to the extra pieces.
        if (!needShowExtraInfo || !showApkSize && !showDldCnt) {
            return text
        }


        // Extra-small and extra-extra-small layouts of firstIntensifyApp stop after the basic
        // pieces.
        if (nativeItemUiConfig?.isXSmall == true || nativeItemUiConfig?.isXXSmall == true) {
            if (componentType == "firstIntensifyApp") {
                return text
            }
        }
        // The category is skipped while TalkBackUtil.isTalkBackEnable() is true.
        if (!categoryTop.isNullOrEmpty() && !TalkBackUtil.isTalkBackEnable()) {
            // 第三个位置显示分类/版本字段
            if (text.isNotEmpty()) {
                text.appendSplitIcon(splitIcon)
            }
            text.appendColorText(
                categoryTop!!,
                color = DarkUtils.adaptDarkRes(
                    Color.parseColor("#E69317"),
                    Color.parseColor("#BF9C67")
                )
            )
        }
        if (!verticalInfo.isNullOrEmpty()) {
            if (text.isNotEmpty()) {
                text.appendSplitIcon()
            }
            text.appendColorText(
                verticalInfo!!,
                color = DarkUtils.adaptDarkRes(
                    Color.parseColor("#E69317"),
                    Color.parseColor("#BF9C67")
                )
            )
        }
        if (isShowTag()) {
            if (text.isNotEmpty()) {
                text.appendSplitIcon(splitIcon)
            }
            text.appendColorText(
                AppGlobals.getResources().getString(R.string.miui_app_tag),
                color = DarkUtils.adaptDarkRes(
                    Color.parseColor("#E69317"),
                    Color.parseColor("#BF9C67")
                )
            )
        }
        return text
    }
}

/**
 * Returns an empty builder when recContent is empty, without adding the size. The size is shown
 * unless nativeItemUiConfig explicitly sets showApkSize to false; a null config still shows it.
 */
fun AppInfoNative.getRecContentIncludeApkSize(splitIcon: Int? = null): CharSequence {
    val text = SpannableStringBuilder()
    if (!recContent.isNullOrEmpty()) {
        val apkSize: Long = apkSize ?: 0
        if (nativeItemUiConfig?.showApkSize != false && apkSize > 0) {
            text.append(TextUtils.getByteString(apkSize))
        }
        if (text.isNotEmpty()) {
            text.appendSplitIcon(splitIcon)
        }
        text.appendColorText(recContent ?: "", Color.parseColor("#E59317"),Color.parseColor("#BF9C67"))
    }
    return text
}

/**
 * Builds a warning icon, a space and the description in a warning colour that has a separate
 * dark-mode value.
 */
private fun getCompatibilityInfo(compatibilityDesc: String): SpannableStringBuilder {
    val text = SpannableStringBuilder()
    text.appendImageSpan(R.drawable.warnning, R.drawable.warnning, dp2Px(10.18f), dp2Px(10.18f))
    val color = DarkUtils.adaptDarkRes(
        Color.parseColor("#EC2700"),
        Color.parseColor("#FF775B")
    )
    text.append(" ").appendColorText(compatibilityDesc, color)
    return text
}

//商品描述
fun AppInfoNative.getBriefShow(showDesc:Boolean,showTag:Boolean, needShowExtraInfo: Boolean, canShowTagCount: Int): CharSequence {
    val componentType = componentType
    if(componentType == "searchTopAdApp"){
        return ""
    }
    // A description is shown only when showDesc is set and the type is nativeFeaturedSingleApp or
    // one that BaseNativeMapping.isNewComponentType accepts.
    val needShowBriefShow = showDesc && (
            componentType == "nativeFeaturedSingleApp" ||
            BaseNativeMapping.isNewComponentType(componentType)
            )
    // Only types accepted by isNewComponentType return empty here. Other types with both flags
    // false still go on to the extra-info path below.
    if (!showDesc && !showTag) {
        if(BaseNativeMapping.isNewComponentType(componentType)){
            return ""
        }
    }
    if (needShowBriefShow && !briefShow.isNullOrEmpty()) {
        // A non-null adaptBriefShow is preferred over briefShow.
        return adaptBriefShow ?: briefShow!!
    }
    if (showTag) {
        val tags = appTags
        // Shows the first tag, then up to canShowTagCount tags in total with tag separators
        // between them. Example: 5 tags and canShowTagCount 3 give tagCount 3, and subList(1, 3)
        // adds tags 1 and 2. A canShowTagCount of 0 or 1 still shows the first tag.
        if (tags?.size ?: 0 > 0) {
            val briefShow = SpannableStringBuilder()
            briefShow.append(appTags!![0].tagName)
            val tagCount = min(appTags!!.size, canShowTagCount)
            if (tagCount > 1) {
                for (index in appTags!!.subList(
                    1,
                    tagCount
                )) {
                    val split = briefShow.appendTagSplitIcon(componentType)
                    split.append(index.tagName)
                }
            }
            return briefShow
        }
    }
    if (!needShowExtraInfo) {
        return ""
    }

    // A compatibility warning replaces every other content. The unfitness text is used only when
    // fitness is 1.
    if (!TextUtils.isEmpty(appInfo?.compatibilityDesc)) {
        return getCompatibilityInfo(appInfo!!.compatibilityDesc!!)
    } else if (fitness != null && fitness == 1 && !TextUtils.isEmpty(appInfo?.unfitnessDesc)) {
        return getCompatibilityInfo(appInfo!!.unfitnessDesc!!)
    }
    val benefitContentBuilder = SpannableStringBuilder()
    // When benefitDesc or externalActivityArticle has content, the benefit icon is added (except
    // in elder mode) and then the text is added, with benefitDesc taking priority. The call
    // returns at that point, so the brief text below is not appended.
    if (!TextUtils.isAllEmpty(benefitDesc, externalActivityArticle)) {
        if (!ElderChecker.isElderMode()) {
            benefitContentBuilder.appendImageSpan(
                R.drawable.benefit_icon,
                R.drawable.benefit_icon,
                dp2Px(36.36f),
                dp2Px(13.09f)
            ).append(" ")
        }
        if (!benefitDesc.isNullOrEmpty()) {
            return benefitContentBuilder.append(benefitDesc!!)
        }
        if (!externalActivityArticle.isNullOrEmpty()) {
            return benefitContentBuilder.append(externalActivityArticle!!)
        }
    } else {
        // Otherwise the extraDesc chip from getExtraDesc comes first, and the brief text is added
        // after it.
        benefitContentBuilder.append(getExtraDesc())
    }

    // This writes to the object: a missing adaptBriefShow is filled from briefShow, so later calls
    // read the stored value.
    adaptBriefShow = adaptBriefShow ?: briefShow
    if (!adaptBriefShow.isNullOrEmpty()) {
        return benefitContentBuilder.append(adaptBriefShow!!)
    }
    return benefitContentBuilder
}

/**
 * Returns "" only for a null forbidDownloadDesc. Any non-null value, including an empty string,
 * gets the grey warning icon and the text in R.color.color_40_transparent.
 */
fun AppInfoNative.getForbidDownloadContent(): CharSequence {
    if(forbidDownloadDesc == null)
        return ""
    val builder = SpannableStringBuilder()
    builder.appendImageSpan(
        R.drawable.icon_warnning_gray,
        R.drawable.icon_warnning_gray,
        dp2Px(10.91f),
        dp2Px(10.91f)
    )
    val color = ContextCompat.getColor(
        AppGlobals.getContext(),
        R.color.color_40_transparent
    )
    return builder.append(" ").appendColorText(forbidDownloadDesc!!, color) ?: ""
}

/**
 * Removes all four compound drawables; a null view is ignored.
 */
fun clearTvDrawable(textView: TextView?) {
    textView?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
}

/**
 * Loads url as the right-hand compound drawable of tv. An empty url clears any old drawable right
 * away. A null tv starts no load. A failed or cleared load also removes the drawable, so a
 * recycled view does not keep a stale image.
 */
@SuppressLint("CheckResult")
fun AppInfoNative.loadScaleUrlDrawable(
    context: Context,
    tv: TextView?,
    url: String?,
    height: Int,
    drawablePadding: Int
) {
    if (TextUtils.isEmpty(url)) {
        clearTvDrawable(tv)
        return
    }
    if (tv != null) {
        GlideUtil.loadAsDrawable(
            context,
            url,
            object : CustomTarget<Drawable?>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                    clearTvDrawable(tv)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    clearTvDrawable(tv)
                }

                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable?>?
                ) {
                    loadDrawable(tv, resource, height, drawablePadding)
                }
            })
    }
}

/**
 * Only a BitmapDrawable is shown. It is scaled so that its height becomes dp2Px(height / 2.75f),
 * keeping the aspect ratio. Example: height 44 asks for dp2Px(16f); if that gives 48 and the
 * bitmap is 120x60, diff is 0.8 and the bounds become 96x48. setCompoundDrawables uses these
 * bounds as they are. Any other drawable type, or any exception, clears the view.
 */
private fun loadDrawable(tv: TextView, resource: Drawable?, height: Int, drawablePadding: Int) {
    try {
        if (resource is BitmapDrawable) {
            val bd: BitmapDrawable = resource
            val oriHeight = bd.bitmap.height
            val diff = dp2Px(height / 2.75f).toFloat() / oriHeight
            bd.setBounds(
                0,
                0,
                (bd.bitmap.width * diff).toInt(),
                (bd.bitmap.height * diff).toInt()
            )
            // The padding is divided by 2.75 as well, so it stays in scale with the height.
            tv.compoundDrawablePadding = dp2Px((drawablePadding / 2.75f))
            tv.setCompoundDrawables(null, null, resource, null)
        } else {
            clearTvDrawable(tv)
        }
    } catch (e: Exception) {
        Log.e("KtExtension", e)
        clearTvDrawable(tv)
    }
}

/**
 * The score comes from commentScore converted to Double, so 4 shows as "4.0" and 4.5 as "4.5". A
 * star of dp2Px(9.09f) follows it, with the template's left padding, no right padding and the
 * default heightDiff of 2. Returns "" when there is no score.
 */
fun AppInfoNative.getCommentScore(): CharSequence {
    if (this.commentScore != null) {
        val commentScore: Double = this.commentScore!!.toDouble()
        val scoreString = SpannableStringBuilder("$commentScore")
        scoreString.appendImageSpan(
            R.drawable.comp_hori_appitem_score_star,
            R.drawable.comp_hori_appitem_score_star_dark,
            dp2Px(9.09f),
            dp2Px(9.09f),
            VerAppItemConfigView.AppItemUiTemplate.scoreDecisionLeftPadding,
            0
        )
        return scoreString
    }
    return ""
}

/**
 * Same as the overload above, but the star size is given in pixels by the caller.
 */
fun AppInfoNative.getCommentScore(width:Int,height:Int): CharSequence {
    if (this.commentScore != null) {
        val commentScore: Double = this.commentScore!!.toDouble()
        val scoreString = SpannableStringBuilder("$commentScore")
        scoreString.appendImageSpan(
            R.drawable.comp_hori_appitem_score_star,
            R.drawable.comp_hori_appitem_score_star_dark,
            width,
            height,
            VerAppItemConfigView.AppItemUiTemplate.scoreDecisionLeftPadding,
            0
        )
        return scoreString
    }
    return ""
}

/**
 * Unlike the other overloads, this one colours the score text with a 40%-alpha colour resource and
 * passes heightDiff 0. A null commentScore returns "" before anything is built.
 */
fun AppInfoNative.getCommentScore(width:Int,height:Int,leftPadding:Int, rightPadding:Int): CharSequence {
    val textColor = AppGlobals.getResources()
        .getColor(DarkUtils.adaptDarkRes(R.color.black_40_transparent, R.color.white_40_transparent))
    val commentScore: Double = this.commentScore?.toDouble()?: return ""
    val scoreString = SpannableStringBuilder()
    scoreString.appendColorText(
        commentScore.toString(),
        textColor
    )
    return scoreString.appendImageSpan(
        R.drawable.comp_hori_appitem_score_star,
        R.drawable.comp_hori_appitem_score_star_dark,
        width,
        height,
        leftPadding,
        rightPadding,
        0
    )?:""
}

/**
 * Uses leftPadding on both sides of the star.
 */
fun AppInfoNative.getCommentScore(width:Int,height:Int,leftPadding:Int): CharSequence {
    return getCommentScore(width,height,leftPadding,leftPadding)
}

/**
 * Score and star as above, with sizes given in dp. When there are tags, a regular separator and
 * then the first tag follow, and the other tags are joined with tag separators up to
 * canShowTagCount in total. Without a score it returns "" even if there are tags.
 */
fun AppInfoNative.getCommentScoreAndTag(
    width: Float,
    height: Float,
    paddingLeft: Float,
    canShowTagCount: Int
): CharSequence {
    if (this.commentScore != null) {
        val commentScore: Double = this.commentScore!!.toDouble()
        val scoreString = SpannableStringBuilder("$commentScore")
        scoreString.appendImageSpan(
            R.drawable.comp_hori_appitem_score_star,
            R.drawable.comp_hori_appitem_score_star_dark,
            dp2Px(width),
            dp2Px(height),
            dp2Px(paddingLeft),
            0,
            0
        )
        if (!appTags.isNullOrEmpty()) {
            //添加标签
            scoreString.appendSplitIcon()
            scoreString.append(appTags!![0].tagName)
            val tagCount: Int =
                min(appTags!!.size, canShowTagCount)
            if (tagCount > 1) {
                for (index in appTags!!.subList(1, tagCount)) {
                    scoreString.appendTagSplitIcon(componentType).append(index.tagName)
                }

            }
        }
        return scoreString
    }
    return ""
}

fun AppInfoNative.getRankScoreAndTag(canShowTagCount: Int): CharSequence {
    return getCommentScoreAndTag(10.18f, 10.18f, 2.91f, canShowTagCount)
}

fun AppInfoNative.getCommentScoreAndTag(canShowTagCount: Int): CharSequence {
    return getCommentScoreAndTag(10.54f, 10.54f, 2.18f, canShowTagCount)
}


/**
 * Starts from adaptDisplayName, falling back to displayName. When getIconTagType finds a badge,
 * the plain name is returned with no tag chip.
 */
fun AppInfoNative.getDisplayName(
    view: TextView?,
    needIgnoreDarkMode: Boolean = false,
    listener: AppTagClickListener? = null
): CharSequence {
    val spannable = SpannableStringBuilder(adaptDisplayName ?: displayName)
    if (getIconTagType(needIgnoreDarkMode) != null) {
        return spannable
    }
    // A chip is added only for nativeGameSingleApp and nativeGameLayerCard when at least one tag
    // has both a name and a link. The chip text and the click target are always the first tag.
    val hasFlag = (componentType == "nativeGameSingleApp" || componentType == "nativeGameLayerCard") && appTags?.any {
        !it.tagName.isNullOrEmpty() && !it.link.isNullOrEmpty()
    } == true
    if (hasFlag) {
        val tagStart = spannable.length
        val tagEnd = spannable.append(appTags!![0].tagName).length
        // The background colour comes from the item's appTagColor. The text is drawn white.
        spannable.setSpan(RoundBackgroundColorSpan().apply {
            textSize = (
                ResourceUtils.sp2px(
                    10.181818f
                ).toFloat()
            )
            bgColor = this@getDisplayName.appTagColor
            radius = 6f
            textColor = Color.WHITE
            margin.left = 20f
            margin.top = 2f
            textTransY = -1f
            padding = RectF(5f, 1.5f, 5f, 1.5f)
        }, tagStart, tagEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    listener?.onAppTagClick(this@getDisplayName.appTags!![0])
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Uses the paint's link colour without an underline, so the chip does not look
                    // like a default link.
                    ds.color = ds.linkColor
                    ds.isUnderlineText = false
                }
            }, tagStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod is what lets a TextView send touches to a ClickableSpan; without it
        // onClick would never fire.
        view?.movementMethod = LinkMovementMethod.getInstance()
    }
    return spannable
}

/**
 * The end time appears only when a subscribe count also exists, and the separator goes only
 * between the two pieces.
 */
fun AppInfoNative.getSubscribeInfo(splitIcon: Int? = null): CharSequence {
    val text = SpannableStringBuilder()
    if (!subscribeEndTimeInfo.isNullOrEmpty() && !subscribeNumInfo.isNullOrEmpty()) {
        text.append(subscribeEndTimeInfo)
    }
    if (!subscribeNumInfo.isNullOrEmpty()) {
        if (text.isNotEmpty()) {
            text.appendSplitIcon(splitIcon)
        }
        text.append(subscribeNumInfo)
    }
    return text
}

/**
 * Badge for the name line. iconTagType 1 and 2 have their own images. Any other value falls
 * through to publishType, where 90 and 91 get their own icons. A null publishType counts as 0 and
 * gives null.
 */
fun AppInfoNative.getIconTagType(
    needIgnoreDarkMode: Boolean = false
): Drawable? {
    val drawable = when (iconTagType) {
        1 -> {
            val resId: Int
            // With needIgnoreDarkMode the light resource is used directly instead of going through
            // adaptDarkRes.
            if(!needIgnoreDarkMode) {
                resId = DarkUtils.adaptDarkRes(R.drawable.golden_mi, R.drawable.golden_mi_dark)
            } else {
                resId = R.drawable.golden_mi
            }
            AppGlobals.getResources().getDrawable(resId).apply {
                setBounds(0, 0, dp2Px(52.73f), dp2Px(15.27f))
            }
        }

        2 -> // 本月精选
            AppGlobals.getResources().getDrawable(R.drawable.monthly_selection).apply {
                setBounds(0, 0, dp2Px(56.36f), dp2Px(15.27f))
            }

        else -> {
            when (publishType ?: 0L) {
                90L -> {
                    // 快游戏
                    AppGlobals.getResources().getDrawable(R.drawable.quick_game_icon).apply {
                        setBounds(0, 0, dp2Px(43.64f), dp2Px(15.27f))
                    }
                }
                91L -> {
                    // 快应用
                    AppGlobals.getResources().getDrawable(R.drawable.quick_app_icon).apply {
                        setBounds(0, 0, dp2Px(43.64f), dp2Px(15.27f))
                    }
                }
                else -> null
            }
        }
    }

    return drawable
}

/**
 * Same publishType check as the fallback branch of getIconTagType, but iconTagType is ignored.
 */
fun AppInfoNative.getPublishIconTagType(): Drawable? {
    val drawable = when (publishType ?: 0L) {
        90L -> {
            // 快游戏
            AppGlobals.getResources().getDrawable(R.drawable.quick_game_icon).apply {
                setBounds(0, 0, dp2Px(43.64f), dp2Px(15.27f))
            }
        }
        91L -> {
            // 快应用
            AppGlobals.getResources().getDrawable(R.drawable.quick_app_icon).apply {
                setBounds(0, 0, dp2Px(43.64f), dp2Px(15.27f))
            }
        }
        else -> null
    }

    return drawable
}
