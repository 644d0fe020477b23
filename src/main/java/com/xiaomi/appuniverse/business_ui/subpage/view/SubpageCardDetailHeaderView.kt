/*
 * Builds the header of a subpage card: it inflates a layout with an app icon, a title, an optional
 * tag row and an optional info bar, and sends clicks to the app detail screen, a tag link, a
 * secondary tag page or a rank handler. bindData stores the fragment context, app detail, card
 * data and card position in fields that the click handlers and both exposure methods read, so it
 * has to run before any of them. The click handlers return early until bindData has run. Each
 * click and exposure goes out as a map of item fields through DetailTrackUtils or
 * NativeAnalyticUtils. In elder mode inside a SubpageCardFragment, the tag row and info bar are
 * not filled.
 */
package com.xiaomi.appuniverse.business_ui.subpage.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.AppTagsView2
import com.xiaomi.appuniverse.business_ui.detail.DecideBarView
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardBean
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SubpageCardData
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.finalTextSize

import java.util.HashMap

import org.json.JSONObject

/**
 * Card header view that also reports its own exposure items through IAnalyticInterface.
 */
class SubpageCardDetailHeaderView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs), IAnalyticInterface {
    private lateinit var subpageCardData: SubpageCardData
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    private lateinit var appDetail: AppDetailV3;
    /**
     * Stays null until bindData. It is copied into every tracking map and stamped onto clicked
     * info-bar items.
     */
    private var cardPosition:Int ?=null
    private var tvAppTitle: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.detail_subpage_card_header, this)
        tvAppTitle = findViewById(R.id.tv_app_title)
        // A click anywhere on the header that no child handles opens the app detail.
        setOnClickListener { clickDetail() }
    }

    /**
     * Differs from clickDetail only in the third argument (1 instead of 0) and in the tracked item
     * type "comment".
     */
    private fun clickComment(){
        if (!this::appDetail.isInitialized||!this::subpageCardData.isInitialized) return
        MarketUtils.startAppDetailActivity(context,
            appDetail.appInfo?.appId.toString(),
            1,
            subpageCardData.itemRefInfo,
            appDetail.appInfo?.itemType
        )
        trackClick("comment")
    }
    private fun clickDetail(){
        if (!this::appDetail.isInitialized||!this::subpageCardData.isInitialized) return
        MarketUtils.startAppDetailActivity(
            context,
            appDetail.appInfo?.appId.toString(),
            0,
            subpageCardData.itemRefInfo,
            appDetail.appInfo?.itemType
        )
        // A level-1 category id of 15 is tracked as "game"; any other or missing id is tracked as
        // "app". The same test is used when opening tag pages and when building exposure items.
        trackClick(if (appDetail.appInfo?.level1CategoryId?.toInt() == 15) "game" else "app")
    }
    private fun displayAppIcon(appDetail: AppDetailV3) {
        appDetail.appInfo?.also { appInfo ->
            var imageUrl: String
            // A configured dynamic icon takes priority over the normal icon name.
            if (TextUtils.isEmpty(appInfo.dynamicIconByClientConfig)) {
                var iconName = appInfo.icon
                if (TextUtils.isEmpty(iconName)) {
                    // Falls back to iconStamp, or to an empty name if both are missing.
                    iconName = appInfo.iconStamp ?: ""
                }
                // Example: with thumbnail "T", icon "a.png" and a dp2px(74f) of 222 on a density-3
                // screen, the URL is "T/jpeg/h222q100/a.png".
                imageUrl = "${appInfo.thumbnail}/jpeg/h${ResourceUtils.dp2px(74f)}q100/$iconName"
            } else {
                // Dynamic icons are loaded from the download path instead of the thumbnail path
                imageUrl = "${appInfo.thumbnail?.replace("thumbnail", "download")}"
                imageUrl = "$imageUrl/${appInfo.dynamicIconByClientConfig}"
            }
            // Black at about 10% alpha, used as the icon's shadow.
            val shadowColor = Color.parseColor("#1A000000")
            val iconSize = resources.getDimensionPixelSize(R.dimen.dp_72_73)
            ImageUtils.loadNativeAppIcon(
                findViewById(R.id.ivAppIcon),
                iconSize, iconSize, imageUrl, dp2Px(16.36F), shadowColor
            )
        }
    }
    private fun displayAppTags(iNativeContext: INativeFragmentContext<BaseFragment>, appBasicInfo: AppInfoV3) {
        if (needAdapterElderMode()) return
        // Clears tags left from a previous bind before the empty check, so an empty list leaves
        // the row empty.
        findViewById<AppTagsView2>(R.id.appTagsView).removeAllViews()
        if (appBasicInfo.appTags.isNullOrEmpty()) {
            return
        }
        findViewById<AppTagsView2>(R.id.appTagsView).setTags(
            iNativeContext,
            appBasicInfo.appTags,
            false
        )
        findViewById<AppTagsView2>(R.id.appTagsView).visibility = View.VISIBLE
        findViewById<AppTagsView2>(R.id.appTagsView).setOnItemClickListener { position, appTag ->
            val jsonObject = JSONObject(JSONParser.get().objectToJSON(appBasicInfo))
            // Tags with iconTagType 1 follow their link. All other tags open a secondary page
            // built from SubpageCardBean(2) that carries the tag and the page ref info.
            if (appTag.iconTagType == 1) {
                jsonObject.put("link", appTag.link)
                JumpUtils.dealWithBannerJumps(iNativeContext, jsonObject, null)
            } else {
                MarketUtils.startSecondaryPageActivity(context, SubpageCardBean(
                    2).apply {
                    // The game flag is read from the card data's app info, not from appBasicInfo.
                    isGame = subpageCardData.appInfo?.level1CategoryId?.toInt() == 15
                    tagBean = appTag
                    refInfo = iNativeContext.pageRefInfo
                })
            }
            // Track the tag click
            val map = HashMap<String, Any?>()
            map["item_type"] = "tag"
            map["item_name"] = appTag.tagName
            map["item_id"] = appTag.tagId
            map["card_position"] = cardPosition
            map["item_position"] = position
            DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", map)
        }
    }
    private fun displayHeaderCardInfo(appDetail: AppDetailV3) {
        if (needAdapterElderMode()) return
        // The bar is left untouched when the list is null or empty.
        if (!appDetail.appInfo?.headerCardInfos.isNullOrEmpty()) {
            findViewById<DecideBarView>(R.id.basInfoView).apply {
                // Bar width is the usable screen width minus 29.09dp. For example, 1080px on a
                // density-3 screen gives about 993px.
                setViewWidth(DeviceUtils.getUsableScreenWidth(this@SubpageCardDetailHeaderView.context) - dp2Px(29.09F))
                isMatchParent = true
                isDarkBackground = true
                bindData(
                    iNativeContext,
                    headerCardInfoList = appDetail.appInfo?.headerCardInfos,
                    appDetail.fromCache
                )
                setOnItemClickListener { data, position ->
                    cardPosition?.let { data.initCardPosition(it) }
                    // "rank" goes to the rank handler, "comment" to the comment entry of app
                    // detail, and any other type to the plain detail entry.
                    when (data.type) {
                        "rank" -> {
                            AppDetailUtils.clickRank(iNativeContext, data, position)
                        }
                        "comment" -> {
                          clickComment()
                        }
                        else -> {
                           clickDetail()
                        }
                    }
                }
            }
        }
    }
    /**
     * True only when elder mode is on and the host is a SubpageCardFragment. Other hosts always
     * get tags and the info bar.
     */
    private fun needAdapterElderMode()  =  ElderChecker.isElderMode()&&iNativeContext is SubpageCardFragment

    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appDetail: AppDetailV3,
        data: SubpageCardData,
        cardPosition:Int
    ) {
        // The fields are assigned before any display call, because the helpers and the click
        // listeners they install read them.
        this.iNativeContext=iNativeContext
        this.appDetail = appDetail
        this.subpageCardData=data
        this.cardPosition  = cardPosition
        displayAppIcon(appDetail)
        appDetail.appInfo?.run {
            // hasAppTags true always tries the tag row. When it is null, the non-empty tag list
            // decides. When it is false, or null with no tags, the row is hidden and the top
            // layout is centered.
            if (appDetail.hasAppTags == true) {
                displayAppTags(iNativeContext, this)
            } else if (appDetail.hasAppTags == null && !appTags.isNullOrEmpty()) {
                displayAppTags(iNativeContext, this)
            } else {
                findViewById<LinearLayout>(R.id.topLayout).gravity = Gravity.CENTER_VERTICAL
                // Replaces the top padding with the bottom padding, so the title sits with equal
                // vertical padding when no tags follow it.
                tvAppTitle.setPadding(
                    tvAppTitle.paddingLeft,
                    tvAppTitle.paddingBottom,
                    tvAppTitle.paddingRight,
                    tvAppTitle.paddingBottom
                )
                findViewById<AppTagsView2>(R.id.appTagsView).visibility = View.GONE
            }
            if(needAdapterElderMode()){
                // In elder mode the title is enlarged to 19.64dp, passed through finalTextSize.
                tvAppTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,finalTextSize(19.64F))
           }
            tvAppTitle.text = TextUtils.getHtmlStyleText(displayName)
            // The info bar is shown only when the card style sets showInformationList to true. A
            // false or null style hides it.
            if (data.style?.showInformationList == true) {
                displayHeaderCardInfo(appDetail)
            } else {
                findViewById<DecideBarView>(R.id.basInfoView).visibility = View.GONE
            }
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val refInfo = subpageCardData.itemRefInfo
        val activeParams = mutableListOf<AnalyticParams>()
        // Produces no item unless the app icon is fully visible. The result is then an empty list.
        if (UIUtils.isViewCompleteVisible(findViewById<ImageView>(R.id.ivAppIcon))) {
            var itemType =
                if (appDetail.appInfo?.level1CategoryId?.toInt() == 15) "game" else "app"
            val itemParams = NonNullMap(HashMap<String, Any?>())
                .apply {
                    put("item_type", itemType)
                    put("card_position", cardPosition)
                    appDetail.appInfo?.let { appInfo ->
                        put("item_name", appInfo.displayName)
                        put("item_id", appInfo.appId)
                        put("category", appInfo.level1CategoryName)
                        put("subcategory", appInfo.level2CategoryName)
                    }
                }
                // Item fields are added to the card's ref info first; createItemParams then builds
                // the exposure entry from that ref info. A null result adds nothing.
                refInfo.addLocalOneTrackParams(itemParams)
                NativeAnalyticUtils.createItemParams(refInfo, checkFirst = false)
                    ?.let { activeParams.add(it) }
        }
        return activeParams
    }

    fun tryTrackExposureEvent() {
        // Tag exposure is delegated to the tag view whenever a tag list exists, even an empty one.
        appDetail.appInfo?.appTags?.let {
            findViewById<AppTagsView2>(R.id.appTagsView).tryTrackExposureEvent(cardPosition)
        }
        appDetail.appInfo?.headerCardInfos?.let {
            // Info-bar items are exposed only when the whole bar is visible. Each item then sends
            // its own "expose" event, with its index as item_position.
            if (UIUtils.isViewCompleteVisible(findViewById(R.id.basInfoView))) {
                it.forEachIndexed { index, appBasicCardInfo ->
                    val map = HashMap<String, Any?>()
                    map["item_position"] = index
                    map["item_type"] = appBasicCardInfo.type
                    map["card_position"] = cardPosition
                    // Example: topValue "4.5" and bottomValue "Rating" give the item name
                    // "4.5/Rating".
                    map["item_name"] =
                        "${appBasicCardInfo.topValue}/${appBasicCardInfo.bottomValue}"
                    DetailTrackUtils.trackOneTrackEvent(
                        iNativeContext, "expose",
                        map
                    )
                }
            }
        }
    }

    private fun trackClick(itemType: String) {
        val map = HashMap<String, Any?>()
        map["card_position"] = cardPosition
        // toString on a null app id yields the text "null", so item_id is never a Kotlin null.
        map["item_id"] =appDetail.appInfo?.appId.toString()
        map["item_type"] = itemType
        map["item_name"] = appDetail.appInfo?.displayName
        map["category"] = appDetail.appInfo?.level1CategoryName
        map["subcategory"] = appDetail.appInfo?.level2CategoryName
        DetailTrackUtils.trackOneTrackEvent(
            iNativeContext, "click",
            map
        )
    }
}
