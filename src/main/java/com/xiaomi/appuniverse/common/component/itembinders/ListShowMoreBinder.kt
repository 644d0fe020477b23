/*
 * Base binder for list cards that have a "show more" entry. Taps on more_layout serialize the
 * card's data bean to JSON, set actionType to 6 and pass it to JumpUtils.dealWithBannerJumps.
 * Beans whose componentType is "cacheMoreRecApps" take a separate path. That path rewrites the
 * link and saves a rebuilt recommendation list to H5 storage before jumping. Subclasses may
 * override showMore.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.PrefUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * 可以显示一个"显示更多"的文案
 */
abstract class ListShowMoreBinder<T : BaseNativeComponent>(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeComponentBinder<T>(iNativeContext) {

    init {
        // Registering more_layout is what routes its taps to onChildClick.
        addChildClickViewIds(R.id.more_layout)
    }

    override fun onChildClick(holder: BaseViewHolder, view: View, data: T, position: Int) {
        if (view.id == R.id.more_layout) {
            // Needs the component to carry a dataBean, because the !! throws when it is null.
            showMore(data.dataBean!!)
        }
    }

    private fun showMoreForCacheMoreRecApps(listAppsData: ListAppsData) {
        val json = JSONParser.get().objectToJSON(listAppsData)
        // Nothing is saved and no jump happens when the bean serializes to null or an empty
        // string.
        if (json.isNullOrEmpty()) return

        val dataJSONObject = JSONObject(json)
        dataJSONObject.put("actionType", 6)
        // 请求url地址带 ref_config
        dataJSONObject.put("link", listAppsData.link + "?ref_config=search_softwareV2")
        // In org.json, putting null removes needFilterInstalled from the copy rather than storing
        // a null value.
        dataJSONObject.put("needFilterInstalled", null)

        //构建新的 searchRecommendList
        val rootObject = JSONObject()
        // The saved root holds rId, hasMore, the fragment's sid analytics value and the experiment
        // id. Its list has one element of type listApp that wraps the modified bean.
        rootObject.put("rId", listAppsData.rId)
        rootObject.put("hasMore", listAppsData.hasMore)
        rootObject.put("sid", iNativeContext.getAnalyticsParams()["sid"])
        rootObject.put("exp_id", OneTrackParams.expId)
        val listJSONArray = JSONArray()
        val listJSONObject = JSONObject()
        listJSONObject.put("data", dataJSONObject)
        listJSONObject.put("type", "listApp")
        listJSONArray.put(listJSONObject)
        rootObject.put("list", listJSONArray)

        // Stored under searchRecommendList in the H5_STORAGE pref file before the jump is
        // dispatched.
        PrefUtils.setString("searchRecommendList", rootObject.toString(), PrefUtils.PrefFile.H5_STORAGE)
        JumpUtils.dealWithBannerJumps(iNativeContext, dataJSONObject,
            listAppsData.itemRefInfo)
    }

    open fun showMore(nativeData: BaseNativeBean) {
        // cacheMoreRecApps 的 更多 按钮点击，需要特殊处理
        if (nativeData.componentType == "cacheMoreRecApps") {
            showMoreForCacheMoreRecApps(nativeData as ListAppsData)
            return
        }

        val dataJSONObjectStr = JSONParser.get().objectToJSON(nativeData)
        if (dataJSONObjectStr.isNullOrEmpty()) return

        val dataJSONObject = JSONObject(dataJSONObjectStr)
        dataJSONObject.put("actionType", 6)

        // Unlike the cacheMoreRecApps path, the bean's link is left unchanged here and the jump is
        // flagged with isListShowMoreClick = true.
        JumpUtils.dealWithBannerJumps(iNativeContext, dataJSONObject,
            nativeData.itemRefInfo,
            isListShowMoreClick = true)
    }
}
