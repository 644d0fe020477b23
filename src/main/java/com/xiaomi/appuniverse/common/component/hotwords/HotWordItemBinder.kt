/*
 * Binds hot-word beans in a list adapter and handles taps on the word view. A tap first runs the
 * base click handling. It then opens a search result page for the word, or a page loaded through
 * MarketApi when the item carries a link, and reports click analytics. On the search result page
 * it also marks the tapped tag as selected. Exposure items come from the item's root view when
 * that view implements IAnalyticInterface, together with whether the view is fully visible. The
 * navigation and tracking helpers are companion functions that take the context and bean as
 * arguments.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeBeanBinder
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.MarketApi
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import org.json.JSONObject

open class HotWordItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeBeanBinder<HotWordBean>(iNativeContext) {

    init {
        // Registers the word view so that taps on it are delivered to onChildClick.
        addChildClickViewIds(R.id.word)
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        // Returns null, and so reports no exposure, when no root view is found for the position or
        // the view does not implement IAnalyticInterface.
        return (adapter.getViewByPosition(position, R.id.hot_word_root))?.let {
            if (it is IAnalyticInterface) {
                it.getExposeEventItems(UIUtils.isViewCompleteVisible(it))
            } else null
        }
    }

    override fun onChildClick(holder: BaseViewHolder, view: View, data: HotWordBean, position: Int) {
        super.onChildClick(holder, view, data, position)
        jumpHotWordPage(iNativeContext, data)
        trackHotWordClickEvent(iNativeContext, data)
        // Selection state is changed only on the search result page; elsewhere a tap just
        // navigates and tracks.
        if (iNativeContext is NativeSearchResultFragment) {
            changeSelectedItemState(data, position)
        }
    }

    /**
     * 如果在搜索结果页面需要修改tag选中状态, 并只有一个选中状态
     */
    private fun changeSelectedItemState(data: HotWordBean, position: Int) {
        // Tapping a tag that is already selected changes nothing and triggers no refresh.
        if (data.isSelected != true) { //wordItem不是选中状态
            // For pinnedHotwords only one tag stays selected, so every other selected bean in the
            // adapter is cleared and refreshed first. Other component types are not cleared and
            // can keep several selected tags.
            if (data.componentType == "pinnedHotwords") {
                //搜索结果页面的历史搜索词/推荐词组件, 需清除之前选中项目的状态
                adapter.data.forEachIndexed { iIndex, iItem ->
                    (iItem as? HotWordBean)?.let { iBean ->
                        if (iBean.isSelected == true) {
                            iBean.isSelected = false
                            adapter.notifyItemChanged(iIndex)
                        }
                    }
                }
            }
            data.isSelected = true
            adapter.notifyItemChanged(position)
        }
    }

    companion object {
        private const val TAG = "HotWordItemBinder"

        /**
         * Does nothing when the UI context yields no Android context. Without a link, a null
         * hotWord also skips navigation.
         */
        fun jumpHotWordPage(iNativeContext: INativeFragmentContext<BaseFragment>, data: HotWordBean) {
            (iNativeContext.uiContext.context())?.let {
                if (!data.isLinkValid()) { //热词link地址无效时
                    data.hotWord?.let { iHotWord ->
                        if (iNativeContext is NativeSearchResultFragment) {
                            JumpUtils.openNewSearchResultPage(
                                it,
                                SearchQuery(
                                    iHotWord,
                                    data.componentType,
                                    false,
                                    null,
                                    iNativeContext.currentSearchWord
                                )
                            )
                        } else {
                            JumpUtils.openSearchResultPage(it, iHotWord, data.componentType)
                        }
                    }
                } else { //link地址有效
                    try {
                        // Describes the target for MarketApi.loadPage: the link URL,
                        // Intent.FLAG_ACTIVITY_CLEAR_TOP as the launch mode, and type 3.
                        JSONObject().apply {
                            put("url", data.link)
                            put("launchMode", Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            put(
                                "type",
                                3
                            )
                            MarketApi.loadPage(this, it, null)
                        }
                    } catch (e: Exception) {
                        // A failure while building or loading the page is caught here, logged at
                        // info level and handed to ExceptionUtils.throwExceptionIfDebug.
                        Log.i(TAG, "hot word jump error=" + e.message)
                        ExceptionUtils.throwExceptionIfDebug(e)
                    }
                }
            }
        }

        fun trackHotWordClickEvent(iNativeContext: INativeFragmentContext<BaseFragment>, data: HotWordBean) {
            // Sends two separate events from the same ref info. The first is a native click event
            // tagged with the component type as actionSource. The second is a OneTrack "click"
            // event. Either one is skipped when its params builder returns null.
            data.itemRefInfo.let { iItemRefInfo ->
                NativeAnalyticUtils.createItemParams(iItemRefInfo)?.run {
                    addExt("actionSource", data.componentType)
                    NativeAnalyticUtils.trackNativeAdClickEvent(
                        iNativeContext.analyticsParams,
                        this
                    )
                }
                OneTrackAnalyticUtils.createOneTrackParams(iItemRefInfo)?.run {
                    OneTrackAnalyticUtils.trackEvent("click", this)
                }
            }
        }
    }
}
