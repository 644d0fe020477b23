/*
 * Handles the detail page's top bar actions on behalf of an AppDetailFragmentV2, reading appDetail
 * and pageRefInfo from it. Each click is logged through trackItemClickEvent, with the same
 * constant passed for both position arguments. Back records an exit reason for popup pages and
 * then goes back through the activity. Report opens a feedback web page built from the app's
 * identifiers. Share and favourite also send a OneTrack event seeded with the page's source track
 * parameters.
 */
package com.xiaomi.appuniverse.ui.detail

import android.content.Intent

import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.ui.CommonWebActivity
import com.xiaomi.appuniverse.ui.ShareController

class TopBarCallbacks(private val fragment: AppDetailFragmentV2) :
    AppDetailTopBar.TopBarCallback {
    /**
     * The click is tracked even when fragment.activity is null, in which case no back navigation
     * happens.
     */
    override fun onBackIconClick() {
        fragment.trackItemClickEvent(DetailV2Analytics.ITEM_POS_TOP_BACK,
            DetailV2Analytics.ITEM_POS_TOP_BACK)
        // Only popup-style pages record exit_type "close", matching what the mini card's close
        // button stores.
        if (fragment.isPopupStyle()){
            // 如果popup详情页关闭，上报ref info
            fragment.pageRefInfo.addTransmitParam("exit_type",
                "close")
        }
        fragment.activity?.onBackPressed()
    }

    override fun onReportIconClick() {
        // The query string is built from string templates, so any null package name, version code
        // or tag id appears as the text "null".
        val intent = Intent(fragment.activity, CommonWebActivity::class.java)
        val packageName = fragment.appDetail.appInfo?.packageName
        val versionCode = fragment.appDetail.appInfo?.versionCode
        val tagId = fragment.appDetail.appInfo?.tagId
        val senderPkg = fragment.pageRefInfo.getExtraParam("senderPackageName")
        // appName belongs to the installed app named by the senderPackageName ref parameter, not
        // to the app being shown.
        val localAppInfo = LocalAppManager.getManager().getLocalAppInfo(senderPkg)
        val appName = localAppInfo.displayName
        intent.putExtra("url",
            "https://app.market.example/hd/apm-h5-cdn/cdn-feedbackV2.html?packageName=" +
                "$packageName&appVersionCode=$versionCode&tagId=$tagId&appName=$appName")
        fragment.startActivity(intent)
    }

    override fun onMenuIconClick() {
        fragment.trackItemClickEvent(DetailV2Analytics.ITEM_POS_TOP_MENU,
            DetailV2Analytics.ITEM_POS_TOP_MENU)
    }

    override fun onSearchIconClick() {
        fragment.trackItemClickEvent(
            DetailV2Analytics.ITEM_POS_TOP_SEARCH, DetailV2Analytics.ITEM_POS_TOP_SEARCH)
        fragment.onSearchViewClick()
    }

    /**
     * Sharing starts only when getAppInfoV1 returns a value; the "share" OneTrack event is sent
     * from the lambda given to ShareController, while the item click is tracked in every case.
     */
    override fun onShare() {
        val appInfoV1 = fragment.getAppInfoV1(fragment.appDetail)
        appInfoV1?.let { appInfo ->
            ShareController.share(appInfo, fragment.activity) {
                val trackData = HashMap<String, Any?>()
                fragment.pageRefInfo.sourceOneTrackParamsAsMap?.let { trackData.putAll(it) }
                DetailTrackUtils.trackOneTrackEvent(fragment,
                    "share", trackData)
            }
        }
        fragment.trackItemClickEvent(DetailV2Analytics.ITEM_POS_TOP_MENU_SHARE,
            DetailV2Analytics.ITEM_POS_TOP_MENU_SHARE)
    }

    /**
     * Sends an item click carrying an isFavorite ext, plus a "collect" OneTrack event; isFavorite
     * is set after the source params are copied, so it overrides any source key of the same name.
     */
    override fun onFavorite(isFavorite: Boolean) {
        val params = AnalyticParams.newInstance()
            .addExt("isFavorite",isFavorite)
        fragment.trackItemClickEvent(DetailV2Analytics.ITEM_POS_TOP_MENU_FAVORITE,
            DetailV2Analytics.ITEM_POS_TOP_MENU_FAVORITE,params)
        val trackData = HashMap<String, Any?>()
        fragment.pageRefInfo.sourceOneTrackParamsAsMap?.let { trackData.putAll(it) }
        trackData["isFavorite"] = isFavorite
        DetailTrackUtils.trackOneTrackEvent(fragment,
            "collect", trackData)
    }
}
