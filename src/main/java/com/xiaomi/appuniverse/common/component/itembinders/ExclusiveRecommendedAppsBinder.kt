/*
 * Binds a show-more list of recommended apps that has three clickable app views. Tapping one of
 * those views jumps to the matching app in the filtered list. The show-more action serializes the
 * list data and saves it, with session details, to H5 preference storage. It then dispatches a
 * banner jump built from the same JSON.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ExclusiveRecommendedAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.PrefUtils
import org.json.JSONArray
import org.json.JSONObject

class ExclusiveRecommendedAppsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    ListShowMoreBinder<ExclusiveRecommendedAppsComponent>(iNativeContext) {
    init {
        // Registers the three app views for child clicks. getAppPosition maps each of these ids to
        // its index in the filtered app list.
        addChildClickViewIds(R.id.app_view1, R.id.app_view2, R.id.app_view3)
    }

    private fun getAppPosition(appView: View): Int {
        when (appView.id) {
            R.id.app_view1 -> return 0
            R.id.app_view2 -> return 1
            R.id.app_view3 -> return 2
        }
        return -1
    }

    override fun showMore(nativeData: BaseNativeBean) {
        // The cast throws for any bean that is not ListAppsData. If serialization fails or gives
        // an empty string, both the storage write and the jump are skipped.
        val data = nativeData as ListAppsData
        JSONParser.get().objectToJSON(data)?.takeIf { it.isNotEmpty() }?.let {
            val listData = JSONObject(it)
            listData.put("actionType", 6)
            listData.put("link", data.link.toString())
            // With org.json, putting null removes any needFilterInstalled key copied over from the
            // serialized data.
            listData.put("needFilterInstalled", null)

            // storage
            val storage = JSONObject().apply {
                put("rId", data.rId)
                put("hasMore", data.hasMore)
                put("sid", iNativeContext.analyticsParams["sid"])
                val components = JSONArray()
                JSONObject().run {
                    put("data", listData)
                    put("type", "listApp")
                    components.put(this)
                }
                put("list", components)
            }
            // Written before the jump is dispatched. It holds one listApp component that wraps the
            // modified list data.
            PrefUtils.setString("gameRecommendList", storage.toString(),
                PrefUtils.PrefFile.H5_STORAGE)
            JumpUtils.dealWithBannerJumps(iNativeContext, listData, data.itemRefInfo)
        }
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: ExclusiveRecommendedAppsComponent,
        position: Int
    ) {
        super.onChildClick(holder, view, data, position)
        data.data?.getFilteredApps()?.apply {
            val index = getAppPosition(view)
            // A tap on any other view gives -1 and is ignored once the base handler has run.
            if (index != -1) {
                val appData = get(index) as AppInfoNative
                JumpUtils.dealWithBannerJumps(
                    iNativeContext,
                    JSONObject(JSONParser.get().objectToJSON(appData)),
                    appData.itemRefInfo,
                    appData.getDownloadRefInfo(iNativeContext).downloadRef,
                    SharedElementAnimatorHelper.generateSharedElementIfSupport(view)
                )
            }
        }
    }
}
