/*
 * Runs a paged feed of assemble long images inside a tab and supplies the base feed fragment with
 * the request api, the request params and the load-more style. Before each request it saves the
 * first item's content id. After a later page-0 success, loadSuccess compares that saved id with
 * the new top item and shows a toast saying whether the refresh brought new content. When
 * load-more reaches the end, the last item's content id is kept, so onAssembleItemExpose can
 * report the bottom-text exposure when that item is exposed. A scroll listener shows the top title
 * background only while the list is at its top and dark mode is off.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.business_ui.main.app_assemble.utils.canVerifyAssembleSource
import com.xiaomi.appuniverse.business_ui.main.app_assemble.utils.AssembleReviewVerifyManager
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.showIf

import org.json.JSONObject

class NativeAppAssembleFragment : NativeInTabFragment() {

    private val TAG = "NativeAppAssembleFragment"
    /**
     * Top content id saved in getRequestParams before the request. loadSuccess compares it with
     * the new top id to tell whether a refresh changed anything.
     */
    private var lastTopAssembleContentId: String? = null
    /**
     * Set only by onLoadMoreEnd and reset to null by onLoadMoreComplete, so it is non-null only
     * while the feed has reached its end.
     */
    private var endAssembleContentId: String? = null
    //首次加载成功时不展示toast
    private var isFirstLoadSuccess = true
    private var topTitleBg: ImageView? = null

    override fun getFragmentLayoutId(): Int {
        return R.layout.native_assemble_fragment
    }

    override fun getPageRequestApi(): String {
        return "app/assemble"
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("native_app_assemble_home", 0L)
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return pageRefInfo.ref
    }

    override fun getRequestParams(): MutableMap<String, Any> {
        // Read before the response replaces the list, so it holds the old top id. If the list has
        // no AppInfoNative first item, it is null and loadSuccess shows no toast.
        lastTopAssembleContentId = getLastTopContentId()
        val params = mutableMapOf<String, Any>()
        if (currentPage != -1) {
            // The lastContentId cursor is added only when the last item is an AppInfoNative with a
            // non-empty content id. Otherwise the request goes out without it.
            mComponentList?.lastOrNull()?.dataBean?.run {
                // 加载更多时，上报最后一个长图的id
                (this as? AppInfoNative)?.assembleInfo?.contentId?.let {
                    if (it.isNotEmpty()) {
                        params["lastContentId"] = it
                    }
                }
            }
        }
        // 可验证来源时上报当前筛选的验证状态，否则按已完成验证上报
        params["filterStatus"] = if (canVerifyAssembleSource()) {
            AssembleReviewVerifyManager.manager.filterVerifyStatus.verifyStatusCode
        } else {
            AssembleVerifyStatus.FINISH_VERIFY.verifyStatusCode
        }
        return params
    }

    override fun getUIConfig(): NativeFeedFragment.UIConfig {
        return NativeFeedFragment.UIConfig(true)
    }

    override fun getLoadMoreType(): NativeLoadMoreView.LoadMoreType {
        return NativeLoadMoreView.LoadMoreType.APP_ASSEMBLE_TYPE
    }

    override fun onLoadMoreComplete() {
        endAssembleContentId = null
    }

    override fun onLoadMoreEnd() {
        // Null when the last item is not an AppInfoNative, and then onAssembleItemExpose reports
        // nothing.
        endAssembleContentId = (mComponentList?.lastOrNull()?.dataBean as? AppInfoNative)?.assembleInfo?.contentId
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        topTitleBg = view.findViewById(R.id.top_title_image)
        if (this.isRecyclerViewInitialized()) {
            this.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // canScrollVertically(-1) is false only when nothing is left above, so this is
                    // true exactly at the top of the list.
                    val isAtTop = !recyclerView.canScrollVertically(-1)
                    Log.i(TAG, "recyclerView is scroll top = $isAtTop, ${recyclerView.scrollState}")
                    // Recomputed on every scroll state change, so the background hides as soon as
                    // the list moves off the top.
                    topTitleBg?.showIf(isAtTop && !Client.isEnableDarkMode())
                }
            })
        }
    }

    override fun loadSuccess(requestPage: Int, responseJSONObj: JSONObject) {
        super.loadSuccess(requestPage, responseJSONObj)
        // Example: the top id was "a" before the refresh. If page 0 still starts with "a", the
        // no-new-content toast appears; if it now starts with "b", the refreshed toast appears.
        if (!isFirstLoadSuccess && currentPage == 0) {
            lastTopAssembleContentId?.let {
                if (it == getLastTopContentId()) {
                    MarketApp.showToast(this.context?.getString(R.string.app_assemble_refresh_assemble_api_no_content_txt), Toast.LENGTH_LONG)
                } else {
                    MarketApp.showToast(this.context?.getString(R.string.app_assemble_refresh_assemble_api_txt), Toast.LENGTH_LONG)
                }
            }
        }
        // Cleared after any success, on any page, so only the first load skips the toast.
        isFirstLoadSuccess = false
    }

    private fun getLastTopContentId(): String? {
        // Same lookup as onLoadMoreEnd, but on the first item.
        return (mComponentList?.firstOrNull()?.dataBean as? AppInfoNative)?.assembleInfo?.contentId
    }

    /**
     * <pre>
     * Params =
     *   'item_type' -> "text"
     *   'item_name' -> "bottom_text"
     * </pre>
     */
    private fun trackBottomEndTextExpose() {
        val params = HashMap<String, Any>()
        params["item_type"] = "text"
        params["item_name"] = "bottom_text"
        OneTrackAnalyticUtils.trackEvent("expose", params, pageRefInfo)
    }

    fun onAssembleItemExpose(items: List<AnalyticParams>?) {
        // 如果没有尾部元素，直接返回
        try {
            if (endAssembleContentId == null) return
            items?.run {
                // 曝光到尾部长图时上报底部文字曝光
                for (analyticParams in this) {
                    val oneTrackParams = analyticParams.get("oneTrackParams")
                    if (!oneTrackParams.isNullOrEmpty()) {
                        // A malformed string, or a missing content_id key in get, throws
                        // JSONException, which the catch below hands to throwExceptionIfDebug.
                        val jsonObject = JSONObject(oneTrackParams)
                        if (jsonObject.get("content_id") == endAssembleContentId) {
                            // Fires once for each exposed item whose content id matches, so a
                            // batch with repeated matches reports more than once.
                            trackBottomEndTextExpose()
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            ExceptionUtils.throwExceptionIfDebug(exception)
        }
    }

    fun onFilterStatusChange() {
        // Refreshes from the top, so getRequestParams sends the filterVerifyStatus just chosen.
        scrollToTopAndRefresh("refresh_type_assemble_filter_status_change")
    }
}
