/*
 * Renders the top header of an app detail screen: the app icon and title, a row of score, download
 * and size or subscription figures, a category link, security labels and a compatibility notice.
 * Rendering runs in two phases: bindLocalData draws what the passed AppDetail already holds, then
 * bindServerData calls renderText, which may schedule the security and compatibility views 800 ms
 * later. Theme colours come from localThemeConfig, which only bindLocalData sets. bindLocalData
 * must run first, because it also looks up rankScoreLayout, where the tag rows are appended. Later
 * methods depend on rankLayout and securityView, looked up in renderText and addSecurityTextViews.
 */
package com.xiaomi.appuniverse.ui.detail

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.HostConfig
import com.xiaomi.appuniverse.ui.RoundImageView
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils

class DetailHeaderView constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val TAG = DetailHeaderView::class.java.simpleName
    /**
     * Passed with the theme text colour to ColorUtils.stringToColorInt for every divider line in
     * the header.
     */
    private val DIVIDER_ALPHA = "33"
    private var rankOrSubscribeLayout: FrameLayout? = null
    private var rankScoreLayout: LinearLayout? = null
    private var rankLayout: LinearLayout? = null
    private var securityView: LinearLayout? = null
    /**
     * One LayoutParams instance is shared by every divider view created here; its margins are set
     * once in init, so changing it changes all dividers.
     */
    private val dividerLp = LayoutParams(ResourceUtils.dp2px(1f), ViewGroup.LayoutParams.MATCH_PARENT)
    private var localThemeConfig: ThemeConfig? = null
    private var needArrow = false
    private val headerContentView: View

    /**
     * Changes only the inflated content container, not this LinearLayout itself, so any background
     * drawn by this view keeps its opacity.
     */
    fun setContentViewAlpha(alpha: Float) {
        headerContentView.alpha = alpha
    }

    /**
     * Builds a 1 dp wide, full-height vertical divider; it is tinted only when a theme is set,
     * otherwise it keeps no background.
     */
    private fun getDividerLineView(uiContext: UIContext<*>): View {
        val dividerLineView = View(uiContext.context())
        dividerLineView.layoutParams = dividerLp
        dividerLineView.alpha = 0.7f
        if (localThemeConfig != null) {
            dividerLineView.setBackgroundColor(ColorUtils.stringToColorInt(localThemeConfig!!.textColor, DIVIDER_ALPHA))
        }
        return dividerLineView
    }

    /**
     * Local render phase; it stores the theme for every later render call, so a null theme leaves
     * all later text in layout defaults.
     */
    fun bindLocalData(uiContext: UIContext<*>, hasBanner: Boolean, appDetail: AppDetail, isDeepColorBgMode: Boolean, localThemeConfig: ThemeConfig?, placeholderAppIcon: Drawable?) {
        this.localThemeConfig = localThemeConfig
        // Lookups go through rootView, the topmost view of the hierarchy this header is attached
        // to, so ids are resolved across that whole tree.
        rankOrSubscribeLayout = rootView.findViewById(R.id.rank_or_subscribe_layout)
        rankScoreLayout = rootView.findViewById<View>(R.id.rank_score_layout) as LinearLayout?
        try {
            val appIconIV = rootView.findViewById<View>(R.id.app_icon_iv) as RoundImageView
            appIconIV.isClickable = false
            appIconIV.contentDescription = resources.getString(R.string.native_app_icon_content_description, appDetail.appInfo?.displayName)
            setAppIconTransitionNameIfSupport(uiContext, appIconIV)
            val realWidth: Int
            // Deep-colour mode draws a 76 dp icon with a white border; otherwise the icon is 74 dp
            // with the default image colour as border.
            if (isDeepColorBgMode) {
                realWidth = ResourceUtils.dp2px(76f)
                appIconIV.setBorderColorAndWidth(Color.WHITE, ResourceUtils.dp2px(1f))
            } else {
                realWidth = ResourceUtils.dp2px(74f)
                appIconIV.setBorderColorAndWidth(resources.getColor(R.color.app_detail_default_image_color), ResourceUtils.dp2px(1f))
            }
            val lp = appIconIV.layoutParams
            lp.width = realWidth
            lp.height = realWidth
            appIconIV.layoutParams = lp
            val url: String
            // Without a dynamic icon the URL asks the thumbnail service for a JPEG sized to 74 dp;
            // e.g. thumbnail "T", 222 px and icon "abc" give "T/jpeg/h222q100/abc". With a dynamic
            // icon, "thumbnail" in the base is replaced by "download" and the icon name is
            // appended after a slash.
            url = if (TextUtils.isEmpty(appDetail.appInfo?.dynamicIconByClientConfig)) {
                // The icon field is preferred as cache stamp; if it is empty, iconStamp is used,
                // and an empty string when both are missing.
                val imageUpdateStamp = if (TextUtils.isEmpty(appDetail.appInfo?.icon)) (appDetail.appInfo?.iconStamp ?: "") else appDetail.appInfo?.icon
                appDetail.thumbnail + "/jpeg/h" + ResourceUtils.dp2px(74f) + "q100" + "/" + imageUpdateStamp
            } else {
                appDetail.thumbnail?.replace("thumbnail", "download") + "/" + appDetail.appInfo?.dynamicIconByClientConfig
            }
            // The fallback icon is tinted white when a banner sits behind the header, otherwise
            // with the default image colour.
            val defaultDrawable: Drawable = if (hasBanner) {
                ImageUtils.tintDrawable(
                    resources.getDrawable(R.drawable.appstore_default_icon),
                    ColorStateList.valueOf(resources.getColor(R.color.white))
                )
            } else {
                ImageUtils.tintDrawable(
                    resources.getDrawable(R.drawable.appstore_default_icon),
                    ColorStateList.valueOf(resources.getColor(R.color.app_detail_default_image_color))
                )
            }
            // The passed-in icon is used as placeholder only inside AppDetailActivityInner, so the
            // icon shown during a shared transition is not swapped for the generic one.
            val placeHolder = getAppIconPlaceholder(uiContext, placeholderAppIcon, defaultDrawable)
            GlideUtil.loadImageBySize(uiContext.context(), appIconIV, url, realWidth, realWidth,
                placeHolder, placeHolder)
            val appTitle = rootView.findViewById<View>(R.id.app_title_tv) as TextView
            appTitle.text =
                com.xiaomi.appuniverse.util.TextUtils.getHtmlStyleText(appDetail.appInfo?.displayName)
                    .toString()
            if (localThemeConfig != null) {
                appTitle.setTextColor(ColorUtils.stringToColorInt(localThemeConfig.textColor))
            }
            val subscribeState = appDetail.appInfo?.subscribeState
            // 渲染预约信息设置
            if (subscribeState != null && (subscribeState == AppInfo.AppSubscribeState.CAN_SUBSCRIBE.state || subscribeState == AppInfo.AppSubscribeState.SUBSCRIBED.state)) {
                renderText(uiContext, appDetail, null)
            } else {
                // 渲染标签区域
                renderLocalTagsText(uiContext, appDetail)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * Server render phase; it relies on rankScoreLayout and localThemeConfig having been set by
     * bindLocalData.
     */
    fun bindServerData(uiContext: UIContext<*>, appDetail: AppDetail, detailV2AppInfo: AppDetailFragmentV2.DetailV2AppInfo) {
        // 渲染标签区域
        renderText(uiContext, appDetail, detailV2AppInfo)
    }

    /**
     * Copies the "appIconTransitionName" intent extra onto the icon, so a shared-element
     * transition from the launching screen can match it; null or empty extras are ignored.
     */
    private fun setAppIconTransitionNameIfSupport(uiContext: UIContext<*>, appIconIV: View) {
        val context = uiContext.context()
        if (context is AppDetailActivityInner) {
            val activity = context
            val appIconTransitionName = activity.intent.getStringExtra("appIconTransitionName")
            if (appIconTransitionName != null && !appIconTransitionName.isEmpty()) {
                appIconIV.transitionName = appIconTransitionName
            }
        }
    }

    private fun getAppIconPlaceholder(uiContext: UIContext<*>, bitmapDrawable: Drawable?, drawable: Drawable): Drawable {
        val context = uiContext.context()
        return if (context is AppDetailActivityInner && bitmapDrawable != null) {
            bitmapDrawable
        } else drawable
    }

    /**
     * Chooses between the subscribe row and the rank row; rankLayout is stored here because
     * setCompatibilityLayout later dereferences it with !!.
     */
    private fun renderText(uiContext: UIContext<*>, appDetail: AppDetail, appInfo: AppDetailFragmentV2.DetailV2AppInfo?) {
        rankLayout = rootView.findViewById<View>(R.id.rank) as LinearLayout
        val subscribeLayout = rootView.findViewById<View>(R.id.subscribe) as LinearLayout
        // A null subscribe state, or any state other than NO_SUBSCRIBE, shows the subscription
        // info and hides the rank row.
        if (appDetail.appInfo?.subscribeState == null || !(appDetail.appInfo?.subscribeState == AppInfo.AppSubscribeState.NO_SUBSCRIBE.state)) {
            rankLayout!!.visibility = GONE
            subscribeLayout.visibility = VISIBLE
            renderSubscribeText(uiContext, appDetail)
        } else {
            subscribeLayout.visibility = GONE
            // When security and tags are hidden, the header height is reduced by 42 dp, e.g. 600
            // px minus 126 px at density 3 gives 474 px.
            if (appDetail.appInfo!!.needHideSecurityAndTag()) {
                val lp = layoutParams
                lp.height = lp.height - ResourceUtils.dp2px(42f)
                rankLayout!!.visibility = GONE
            } else {
                rankLayout!!.visibility = VISIBLE
                // 渲染标签区域
                renderServerTagsText(uiContext, appDetail, appInfo)
            }
            // The security and compatibility views are added 800 ms later on the main thread; in
            // the subscribe branch they are never added.
            ThreadUtils.runOnMainThreadDelayed({ addSecurityTextViews(uiContext, appDetail, appInfo) }, 800)
        }
    }

    private fun renderSubscribeText(uiContext: UIContext<*>, appDetail: AppDetail) {
        val subscribeEndTimeTV = rootView.findViewById<View>(R.id.subscribe_end_time_tv) as TextView
        val subscribeCountTv = rootView.findViewById<View>(R.id.sub_count_tv) as TextView
        //订阅和下载的分割
        val divider = rootView.findViewById<View>(R.id.subscribe_divider)
        var subscribeEndTimeText: String? = ""
        var subscribeCountText: String? = ""
        val appInfo = appDetail.appInfo
        if (appInfo != null) {
            // A server-provided end-time text wins; otherwise subscribeEndTime (0 when null) is
            // formatted by getYYMMDD into the online-time string.
            subscribeEndTimeText = if (TextUtils.isEmpty(appInfo.subscribeEndTimeInfo)) resources.getString(R.string.app_detail_online_time,
                com.xiaomi.appuniverse.util.TimeUtils.getYYMMDD(if (appInfo.subscribeEndTime == null) 0 else appInfo.subscribeEndTime!!)) else appInfo.subscribeEndTimeInfo
            // A server-provided count text wins; otherwise a null subscribeNum yields "", and
            // isFollowTextType == true picks the follow wording over the subscribe wording.
            subscribeCountText = if (TextUtils.isEmpty(appInfo.subscribeNumInfo)) if (appInfo.subscribeNum == null) "" else if (appInfo.isFollowTextType == true) resources.getString(R.string.app_detail_follow_count,
                com.xiaomi.appuniverse.util.TextUtils.getNumberString(appInfo.subscribeNum!!, 1)) else resources.getString(R.string.app_detail_sub_count,
                com.xiaomi.appuniverse.util.TextUtils.getNumberString(appInfo.subscribeNum!!, 1)) else appInfo.subscribeNumInfo
        }
        subscribeEndTimeTV.text = subscribeEndTimeText
        subscribeCountTv.text = subscribeCountText
        if (localThemeConfig != null) {
            subscribeEndTimeTV.setTextColor(ColorUtils.stringToColorInt(localThemeConfig!!.textColor, "80"))
            subscribeCountTv.setTextColor(ColorUtils.stringToColorInt(localThemeConfig!!.reserveColor))
            divider.setBackgroundColor(ColorUtils.stringToColorInt(localThemeConfig!!.textColor, DIVIDER_ALPHA))
        }
    }

    /**
     * Truncates text to fit the view width by hand: starting from the width of "...", it adds each
     * character's width until the total exceeds the space. E.g. 100 px free, "..." 12 px and 10 px
     * per character keep 8 characters plus "...". If the view has not been laid out, the width is
     * 0 or less, so only "..." is returned.
     */
    private fun autoSplitText(tv: TextView?): String {
        if (tv == null) return ""
        try {
            val rawText = tv.text.toString() //原始文本
            val tvPaint = tv.paint //paint，包含字体等信息
            val tvWidth = (tv.width - tv.paddingLeft - tv.paddingRight).toFloat() //控件可用宽度
            val sb = StringBuilder()
            if (tvPaint.measureText(rawText) <= tvWidth) {
                //如果整行宽度在控件可用宽度之内，就不处理了
                return rawText
            } else {
                var textWidth = tvPaint.measureText("...")
                val rawTextLineChar = rawText.toCharArray()
                for (i in rawTextLineChar.indices) {
                    textWidth += tvPaint.measureText(rawTextLineChar[i].toString() + "")
                    if (textWidth > tvWidth) {
                        sb.append("...")
                        return sb.toString()
                    } else {
                        sb.append(rawTextLineChar[i])
                    }
                }
            }
            return sb.toString()
        } catch (e: Exception) {
            return tv.text as String
        }
    }

    /**
     * Appends score, divider and download count to rankScoreLayout, then possibly a second divider
     * and the package size; each call adds new views without clearing old ones.
     */
    private fun renderLocalTagsText(uiContext: UIContext<*>, appDetail: AppDetail) {
        val downloadNumber = TextView(uiContext.context())
        val score = TextView(uiContext.context())
        rankScoreLayout?.gravity = Gravity.CENTER_VERTICAL
        rankScoreLayout?.orientation = HORIZONTAL
        val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        downloadNumber.textSize = 12f
        downloadNumber.maxLines = 1
        downloadNumber.ellipsize = TextUtils.TruncateAt.END
        downloadNumber.layoutParams = lp
        score.textSize = 12f
        score.maxLines = 1
        score.ellipsize = TextUtils.TruncateAt.END
        score.layoutParams = lp
        if (localThemeConfig != null) {
            downloadNumber.setTextColor(ColorUtils.stringToColorInt(localThemeConfig!!.textColor, "80"))
            score.setTextColor(ColorUtils.stringToColorInt(localThemeConfig!!.textColor, "80"))
        }
        val scoreUnit = resources.getString(R.string.score_unit)
        // commentScore is preferred over ratingScore, and both are followed by the localized score
        // unit.
        val scoreString = (if (appDetail.appInfo?.commentScore != null) appDetail.appInfo!!.commentScore.toString() + scoreUnit else appDetail.appInfo?.ratingScore.toString() + scoreUnit)
        score.text = scoreString
        // A missing download count is shown as 0 in the formatted count string.
        val downloadCount = if (appDetail.appInfo?.downloadCount == null) 0L else appDetail.appInfo?.downloadCount
        val downloadNumberString = com.xiaomi.appuniverse.util.TextUtils.getDownloadNumberStringV2(downloadCount!!, 1)
        downloadNumber.text = resources.getString(R.string.app_detail_download_count, downloadNumberString)

        rankScoreLayout?.addView(score)

        // 添加第一行的竖条分割线
        rankScoreLayout?.addView(getDividerLineView(uiContext))
        rankScoreLayout?.addView(downloadNumber)

        // 添加应用大小
        if (LocalAppManager.getManager().isInstalled(appDetail.appInfo?.packageName) || ClientConfig.get().showSizeInAppDetailButton) {
            return
        }
        val size = TextView(uiContext.context())
        size.textSize = 12f
        size.maxLines = 1
        size.ellipsize = TextUtils.TruncateAt.END
        size.layoutParams = lp
        if (localThemeConfig != null) {
            size.setTextColor(ColorUtils.stringToColorInt(localThemeConfig!!.textColor, "80"))
        }
        val apkSize = if (appDetail.appInfo?.apkSize == null) 0L else appDetail.appInfo?.apkSize
        var appendSize = 0
        if (appDetail.appInfo != null && appDetail.appInfo?.appendSize != null) {
            appendSize = appDetail.appInfo?.appendSize!!
        }
        // The size shown is APK size plus appended size, e.g. 10,000,000 + 500,000 = 10,500,000
        // bytes; a total of 0 adds neither the divider nor the size view.
        val fileMixSize = apkSize!! + appendSize
        if (fileMixSize > 0L) {
            val mixSizeString = com.xiaomi.appuniverse.util.TextUtils.getByteString(fileMixSize)
            size.text = mixSizeString
            // 添加第二行的竖条分割线
            rankScoreLayout?.addView(getDividerLineView(uiContext))
            rankScoreLayout?.addView(size)
        }
    }

    //渲染服务端返回的分类信息
    private fun renderServerTagsText(uiContext: UIContext<*>, appDetail: AppDetail, appInfo: AppDetailFragmentV2.DetailV2AppInfo?) {
        // Width 0 with weight 1 lets the category text take the remaining row width and ellipsize
        // inside it.
        val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val cateTopTv = TextView(uiContext.context())
        cateTopTv.textSize = 12f
        cateTopTv.maxLines = 1
        cateTopTv.ellipsize = TextUtils.TruncateAt.END
        lp.weight = 1f
        lp.width = 0
        cateTopTv.layoutParams = lp
        val categoryName = appDetail.appInfo?.level1CategoryName
        // categoryTop falls back to the level-1 category name, but the click below checks and
        // sends categoryName as the page title.
        val categoryTop: String? = if (appDetail.appInfo?.categoryTop == null) categoryName else appDetail.appInfo?.categoryTop
        cateTopTv.text = categoryTop
        cateTopTv.setOnClickListener {
            val url = handleUrl(appDetail.appInfo?.categoryTopUrl, appInfo)
            val intent = MarketUtils.parseUrlIntoIntentForWeb(uiContext.context(), url)
            // The page opens only when the parsed intent exists and the category name is
            // non-empty; otherwise the tap does nothing and no click event is tracked.
            if (!TextUtils.isEmpty(categoryName) && intent != null) {
                intent.putExtra("title", categoryName)
                intent.putExtra(":miui:starting_window_label", categoryName)
                uiContext.startActivity(intent)
                DetailV2Analytics.trackItemClickEvent(uiContext, DetailV2Analytics.ITEM_POS_CATEGORY, DetailV2Analytics.ITEM_POS_CATEGORY, appInfo, appDetail.appInfo?.appId, appDetail.appInfo?.packageName)
            }
        }
        // Without a theme, the arrow is tinted with it while the text keeps its default colour.
        var cateTopTextColor = Color.WHITE
        if (localThemeConfig != null) {
            cateTopTextColor = ColorUtils.stringToColorInt(localThemeConfig!!.categoryTopColor)
            cateTopTv.setTextColor(cateTopTextColor)
        }
        // Only on KitKat is the text shortened by hand, 500 ms after posting, so the view has been
        // measured before autoSplitText reads its width.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            cateTopTv.postDelayed({ cateTopTv.text = autoSplitText(cateTopTv) }, 500)
        }
        // 添加第三行的竖条分割线
        val dividerLineView3 = View(uiContext.context())
        dividerLineView3.layoutParams = dividerLp
        dividerLineView3.alpha = 0.7f
        if (localThemeConfig != null) {
            dividerLineView3.setBackgroundColor(ColorUtils.stringToColorInt(localThemeConfig!!.textColor, DIVIDER_ALPHA))
        }
        //添加三角箭头符号
        if (!TextUtils.isEmpty(categoryTop)) {
            val arrowSize = resources.getDimension(R.dimen.app_detail_arrow_width).toInt()
            val lpArrow = LayoutParams(arrowSize, arrowSize)
            lpArrow.gravity = Gravity.CENTER_VERTICAL
            lpArrow.marginStart = resources.getDimension(R.dimen.app_detail_arrow_interval).toInt()
            val arrowImg = ImageView(uiContext.context())
            arrowImg.layoutParams = lpArrow
            arrowImg.setImageResource(R.drawable.icon_detail_header_arrow)
            arrowImg.scaleType = ImageView.ScaleType.FIT_XY
            arrowImg.setColorFilter(cateTopTextColor)
            ThreadUtils.runOnMainThreadDelayed({
                rankScoreLayout?.addView(dividerLineView3)
                rankScoreLayout?.addView(cateTopTv)
                rankScoreLayout?.addView(arrowImg)
            }, 300)
        }
    }

    /**
     * Runs from the delayed task in renderText; security labels appear only when
     * needHideSecurityAndTag is false, but the compatibility notice is handled in both cases.
     */
    private fun addSecurityTextViews(uiContext: UIContext<*>, appDetail: AppDetail, appInfo: AppDetailFragmentV2.DetailV2AppInfo?) {
        securityView = rootView.findViewById<View>(R.id.security) as LinearLayout
        if (!appDetail.appInfo!!.needHideSecurityAndTag()) {
            val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.marginStart = resources.getDimensionPixelSize(R.dimen.app_detail_security_margin)
            lp.marginEnd = resources.getDimensionPixelSize(R.dimen.app_detail_security_margin)
            addGoldLabel(appDetail, uiContext, lp)
            addSecurityTag(appDetail, uiContext, lp)
            // needArrow is set by addSecurityTag, so the arrow follows the labels only when at
            // least one security tag was added.
            if (needArrow) {
                addArrow(uiContext)
            }
            securityView!!.setOnClickListener {
                handleClickSecurityInfo(uiContext, appDetail, appInfo)
                DetailV2Analytics.trackItemClickEvent(uiContext, DetailV2Analytics.ITEM_POS_SECURITY, DetailV2Analytics.ITEM_POS_SECURITY, appInfo, appDetail.appInfo?.appId.toString(), appDetail.appInfo?.packageName)
            }
        }
        setCompatibilityLayout(uiContext, appDetail, appInfo)
    }

    private fun setCompatibilityLayout(uiContext: UIContext<*>, appDetail: AppDetail, appInfo: AppDetailFragmentV2.DetailV2AppInfo?) {

        //1、兼容性布局
        val compatibilityLayout = rootView.findViewById<View>(R.id.compat_alert_layout) as LinearLayout
        // 2、兼容性文案
        val compatibilityTxt = rootView.findViewById<View>(R.id.compat_alert_tv) as TextView
        // Only the first compatibility tag is used; a null list, an empty list or a null desc all
        // mean no notice.
        val tag = appDetail.appInfo?.compatibilityTagList?.firstOrNull()
        val text = tag?.desc

        // With no text the layout is hidden only when security views are shown; in the hidden case
        // its visibility is left as the layout defines it.
        if (text == null) {
            if (!appDetail.appInfo!!.needHideSecurityAndTag()) {
                compatibilityLayout.visibility = GONE
            }
        } else {
            // renderText hid the rank row in this case, so it is shown again to host the
            // compatibility notice.
            if (appDetail.appInfo!!.needHideSecurityAndTag()) {
                rankLayout!!.visibility = VISIBLE
            }
            if (localThemeConfig != null) {
                compatibilityTxt.setTextColor(ColorUtils.stringToColorInt(localThemeConfig!!.textColor, "80"))
            }
            compatibilityTxt.text = text
            compatibilityLayout.visibility = VISIBLE
            DetailV2Analytics.trackItemViewEvent(uiContext, DetailV2Analytics.ITEM_POS_COMPATIBILITY, appInfo, appDetail.appInfo!!.appId.toString(), appDetail.appInfo!!.packageName)
            // Privacy-risk tags and tags marked clickable == false get no click handler; a null
            // clickable value still counts as clickable.
            if ("privacyRiskDesc" == tag!!.type || tag.clickable == false) {
                compatibilityLayout.setOnClickListener(null)
            } else {
                compatibilityLayout.setOnClickListener {
                    handleClickSecurityInfo(uiContext, appDetail, appInfo)
                    DetailV2Analytics.trackItemClickEvent(uiContext, DetailV2Analytics.ITEM_POS_COMPATIBILITY, DetailV2Analytics.ITEM_POS_COMPATIBILITY, appInfo, appDetail.appInfo!!.appId.toString(), appDetail.appInfo!!.packageName)
                }
            }
        }
    }

    /**
     * Builds a rounded badge holding the gold label icon and text and adds it to securityView;
     * nothing is added when goldLabelConfig is null.
     */
    private fun addGoldLabel(appDetail: AppDetail, uiContext: UIContext<*>, lp: LayoutParams) {
        appDetail.appInfo?.goldLabelConfig ?: return
        val goldLabelConfig = appDetail.appInfo!!.goldLabelConfig
        val securityContainer = LinearLayout(uiContext.context())
        val goldLabel = TextView(uiContext.context())
        val goldLabelImg = ImageView(uiContext.context())
        DarkUtils.adaptDarkImageBrightness(goldLabelImg, 0.2f)
        goldLabel.text = goldLabelConfig!!.text
        goldLabel.textSize = 9.3f
        goldLabel.setTextColor(resources.getColor(R.color.window_background_color))
        goldLabel.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
        val url = UriUtils.connect(HostConfig.getImageHost(), goldLabelConfig.icon)
        GlideUtil.load(uiContext.context(), goldLabelImg, url, -1, -1)
        val goldHeight = resources.getDimensionPixelSize(R.dimen.app_detail_gold_height)
        // Both sides use app_detail_gold_height, so the icon is square.
        val goldWidth = resources.getDimensionPixelSize(R.dimen.app_detail_gold_height)
        val imageLp = LayoutParams(goldHeight, goldWidth)
        imageLp.gravity = Gravity.CENTER_VERTICAL
        imageLp.marginStart = resources.getDimensionPixelSize(R.dimen.app_detail_security_margin)
        imageLp.marginEnd = resources.getDimensionPixelSize(R.dimen.app_detail_gold_image_margin_end)
        goldLabelImg.layoutParams = imageLp
        securityContainer.background = ColorUtils.createRectangleDrawable(goldLabelConfig.bgColor, 0, 0, 30f)

        securityContainer.addView(goldLabelImg)
        securityContainer.addView(goldLabel)
        securityContainer.layoutParams = lp
        val horPadding = resources.getDimensionPixelSize(R.dimen.app_detail_text_padding_lr)
        val verPadding = resources.getDimensionPixelSize(R.dimen.app_detail_text_padding_tb)
        // The text has no start padding because the icon before it already has its own end margin.
        val leftPadding = 0
        goldLabel.setPadding(leftPadding, verPadding, horPadding, verPadding)
        securityView!!.addView(securityContainer)
    }

    /**
     * Adds one label per security tag to securityView, all sharing the same LayoutParams; a null
     * list adds nothing and leaves needArrow unchanged.
     */
    private fun addSecurityTag(appDetail: AppDetail, uiContext: UIContext<*>, lp: LayoutParams) {
        appDetail.appInfo ?: return
        val securityTagList = appDetail.appInfo!!.securityTagList ?: return
        // displays SecurityTagList
        for (securityTag in securityTagList) {
            val securityLabel = TextView(uiContext.context())
            securityLabel.text = securityTag.title
            securityLabel.textSize = 9.3f
            securityLabel.setTextColor(resources.getColor(R.color.window_background_color))
            // Ad tags get the ad background, every other type the security background, each with a
            // dark-mode variant chosen by DarkUtils.
            if (securityTag.type == "hasAdTag") {
                securityLabel.background = resources.getDrawable(DarkUtils.adaptDarkRes(R.drawable.app_detail_ad_bg, R.drawable.app_detail_ad_bg_dark))
            } else {
                securityLabel.background = resources.getDrawable(DarkUtils.adaptDarkRes(R.drawable.app_detail_security_bg, R.drawable.app_detail_security_bg_dark))
            }
            securityLabel.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
            securityLabel.layoutParams = lp
            val horPadding = resources.getDimensionPixelSize(R.dimen.app_detail_text_padding_lr)
            val verPadding = resources.getDimensionPixelSize(R.dimen.app_detail_text_padding_tb)
            securityLabel.setPadding(horPadding, verPadding, horPadding, verPadding)
            securityView!!.addView(securityLabel)
            needArrow = true
        }
    }

    /**
     * Appends a square arrow at the end of securityView, tinted with the security background
     * colour for the current light or dark mode.
     */
    private fun addArrow(uiContext: UIContext<*>) {
        val arrowSize = resources.getDimension(R.dimen.app_detail_arrow_width).toInt()
        val arrowLp = LayoutParams(arrowSize, arrowSize)
        arrowLp.gravity = Gravity.CENTER_VERTICAL
        val arrowImg = ImageView(uiContext.context())
        arrowImg.layoutParams = arrowLp
        arrowImg.setImageResource(R.drawable.icon_detail_header_arrow)
        val arrowColor = resources.getColor(DarkUtils.adaptDarkRes(R.color.app_detail_security_bg, R.color.app_detail_security_bg_dark))
        arrowImg.setColorFilter(arrowColor)
        securityView!!.addView(arrowImg)
    }

    /**
     * Opens the security report page with the tracking parameters added; if the URL cannot be
     * turned into an intent, nothing happens.
     */
    private fun handleClickSecurityInfo(uiContext: UIContext<*>, appDetail: AppDetail, appInfo: AppDetailFragmentV2.DetailV2AppInfo?) {
        val url = handleUrl(appDetail.appInfo?.securityTagUrl, appInfo)
        val intent = MarketUtils.parseUrlIntoIntentForWeb(uiContext.context(), url)
        val title = uiContext.getString(R.string.app_detail_security_report)
        if (intent != null) {
            intent.putExtra("title", title)
            intent.putExtra(":miui:starting_window_label", title)
            uiContext.context().startActivity(intent)
        }
    }

    /**
     * With a DetailV2AppInfo, refs and sid are appended only when non-empty, and exp_id is always
     * appended; without it the URL passes unchanged. A null result becomes "".
     */
    private fun handleUrl(originUrl: String?, appInfo: AppDetailFragmentV2.DetailV2AppInfo?): String {
        var url: String? = originUrl
        if (appInfo != null) {
            if (!TextUtils.isEmpty(appInfo.refs)) {
                url = UriUtils.appendParameter(url, "refs", appInfo.refs.toString())
            }
            if (!TextUtils.isEmpty(appInfo.sId)) {
                url = UriUtils.appendParameter(url, "sid", appInfo.sId.toString())
            }
            url = UriUtils.appendParameter(url, "exp_id", OneTrackParams.expId)
        }
        return if (url == null) "" else url
    }

    init {
        // inflate with a non-null root attaches the layout to this view and returns this view, so
        // the content lookup searches this header.
        val view = LayoutInflater.from(context).inflate(R.layout.detail_v2_header, this)
        headerContentView = view.findViewById(R.id.header_content_view)
        val horizontalMargin = ResourceUtils.dp2px(10f)
        val verticalMargin = resources.getDimension(R.dimen.app_detail_interval_margin_top).toInt()
        // Gives every divider 10 dp side margins and the detail interval as top and bottom margin,
        // through the shared dividerLp.
        dividerLp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
    }
}
