/*
 * Base binder for single-app list rows. A tap on the row goes through onClick into onChildClick.
 * That method picks among four paths: the more page, a mina app, the in-app jump with a download
 * ref, or the market deep link. The more path uses showMore, which either serializes the parent
 * bean with actionType 6 or, for cacheMoreRecApps, first writes a recommend list to H5 storage and
 * then jumps. Subclasses choose the exposure path through needOptExpose.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.JumpMarketDpUtil
import com.xiaomi.appuniverse.util.PrefUtils
import org.json.JSONArray
import org.json.JSONObject

abstract class SingleItemListAppsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    Three2TwoBinder<SingleItemListAppsComponent>(iNativeContext) {
    init {
        // Only more_layout gets the more-page path in onChildClick; a click on show_more_layout
        // takes the same app jump as a tap on the row.
        addChildClickViewIds(R.id.show_more_layout, R.id.more_layout);
    }

    private fun getOptExposeEventItems(
        itemView: View?,
        position: Int
    ): List<AnalyticParams>? {
        // Null when the layout manager has no view for this position, and such a null view also
        // fails the IAnalyticInterface check below.
        val viewCompleteVisible = itemView?.let {
            UIUtils.isOptViewCompleteVisible(
                it,
                false
            )
        }
        if (itemView is IAnalyticInterface) {
            val isOptViewCompleteVisible = UIUtils.isViewCompleteVisible(itemView)
            // Records the opt visibility in the bound app's itemRefInfo before the items are
            // built; the size check skips this when the position is past the adapter data.
            if (adapter.data.size > position) {
                val bean = adapter.data[position]
                val appInfoNative: AppInfoNative? = (bean as SingleItemListAppsComponent?)?.data
                appInfoNative?.itemRefInfo?.addLocalOneTrackParams(
                    "view_visible",
                    viewCompleteVisible
                )
            }
            // The returned items still use the standard full-visibility check, not the opt value
            // recorded above.
            return itemView.getExposeEventItems(isOptViewCompleteVisible)
        }
        return null
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        // Looks the row up through the layout manager, so a row with no laid-out view yields null
        // and no items.
        val layoutManager = adapter.recyclerView.layoutManager
        val itemView = layoutManager?.findViewByPosition(position)
        if (needOptExpose()) {
            return getOptExposeEventItems(itemView, position)
        }
        if (itemView is IAnalyticInterface) {
            return itemView.getExposeEventItems(UIUtils.isViewCompleteVisible(itemView))
        }
        return null
    }

    open fun showMore(nativeData: BaseNativeBean) {
        // A cacheMoreRecApps bean must be a ListAppsData, or the cast below throws.
        if (nativeData.componentType == "cacheMoreRecApps") {
            //缓存更多推荐的数据后跳转
            showMoreForCacheMoreRecApps(nativeData as ListAppsData)
        } else {
            val bannerJsonObj =
                JSONParser.get().objectToJSON(nativeData)
            // If serialization gives null or an empty string, no jump happens.
            if (!bannerJsonObj.isNullOrEmpty()) {
                val jsonObject = JSONObject(bannerJsonObj)
                jsonObject.put("actionType", 6)
                JumpUtils.dealWithBannerJumps(
                    iNativeContext,
                    jsonObject,
                    nativeData.itemRefInfo
                )
            }
        }
    }

    private fun showMoreForCacheMoreRecApps(nativeData: ListAppsData) {
        val bannerJsonObj = JSONParser.get().objectToJSON(nativeData)
        if (bannerJsonObj.isNullOrEmpty()) {
            return
        }
        // put returns the same JSONObject, so run yields the serialized bean with actionType 6 and
        // the link with ref_config appended, e.g. /list becomes
        // /list?ref_config=search_softwareV2; putting null under needFilterInstalled removes that
        // key in org.json.
        val linkObj = JSONObject(bannerJsonObj).run {
            put("actionType", 6)
            put("link", "${nativeData.link}?ref_config=search_softwareV2")
            put("needFilterInstalled", null)
        }
        // The stored list wraps that same link object as the data of one listApp entry, together
        // with the row's rId and hasMore, the page's sid and the experiment id.
        val recommendListObj = JSONObject().apply {
            put("rId", nativeData.rId)
            put("hasMore", nativeData.hasMore)
            put("sid", iNativeContext.analyticsParams["sid"])
            put("exp_id", OneTrackParams.getExpId())
            put("list", JSONArray().apply {
                put(JSONObject().apply {
                    put("data", linkObj)
                    put("type", "listApp")
                })
            })
        }
        // The list is written to storage before the jump below runs.
        PrefUtils.setString(
            "searchRecommendList",
            recommendListObj.toString(),
            PrefUtils.PrefFile.H5_STORAGE
        )
        JumpUtils.dealWithBannerJumps(
            iNativeContext,
            linkObj,
            nativeData.itemRefInfo
        )
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        component: SingleItemListAppsComponent,
        position: Int
    ) {
        val listAppsData: AppInfoNative? = component.data
        // With no bound app data, a click does nothing.
        if (listAppsData == null) {
            return
        }
        if (view.id == R.id.more_layout) {
            val nativeData: BaseNativeBean? = listAppsData.parentData
            if (nativeData != null) {
                // refInfo尚未初始化时，先用点击位置初始化
                if (!nativeData.isRefInfoInitialized()) {
                    nativeData.initPos(position)
                    nativeData.initRefInfo(iNativeContext, position)
                }
                // showMore hands nativeData.itemRefInfo to the jump, so the refInfo is initialized
                // just before this call.
                showMore(nativeData)
            }
            return
        }
        //mina应用跳转
        val publishType = listAppsData.publishType
        // Apps with publishType 91 open as a mina app and skip both download paths.
        if (publishType != null && publishType == 91L) {
            JumpUtils.openMinaApp(context, iNativeContext, listAppsData, false)
            return
        }
        // In-app jumps also carry the download ref; the shared element comes from
        // generateSharedElementIfSupport, which returns null.
        if (Client.useSelfDownload()) {
            JumpUtils.dealWithBannerJumps(
                iNativeContext,
                JSONObject(
                    JSONParser.get().objectToJSON(listAppsData)
                ),
                listAppsData.itemRefInfo,
                listAppsData.getDownloadRefInfo(iNativeContext).downloadRef,
                SharedElementAnimatorHelper.generateSharedElementIfSupport(view)
            )
        } else {
            // Without appInfo the market path does nothing.
            listAppsData.appInfo?.let { JumpMarketDpUtil.handleOpenMarketDp(it, 3) }
        }
    }

    /**
     * A tap on the row itself (BRVAH's item click) takes the app jump of onChildClick.
     */
    override fun onClick(holder: BaseViewHolder, view: View, data: SingleItemListAppsComponent, position: Int) {
        onChildClick(holder, view, data, position)
    }

    /**
     * 是否需要构造优化后的tracking Params上报
     */
    protected open fun needOptExpose(): Boolean {
        // Subclasses return true to make getExposeEventItems use getOptExposeEventItems.
        return false
    }
}
