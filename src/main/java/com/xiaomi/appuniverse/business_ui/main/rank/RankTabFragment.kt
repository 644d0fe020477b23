package com.xiaomi.appuniverse.business_ui.main.rank

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.business_ui.main.rank.view.RankFilterItemView
import com.xiaomi.appuniverse.common.component.base.BaseNativeMapping
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.horizontalapps.HorizontalAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedListAppItemBinderV2
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedListBinder
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ExternalLaunchUtil
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class RankTabFragment : NativeInTabFragment() {
    private var recycleCacheConfig: NativeFeedFragment.RecycleViewCacheConfig? = null
    private var headerView: RankFilterItemView? = null

    private var isOnTop = true
    private var lastY = 0f
    private var rankAdSize = 0

    @SuppressLint("ClickableViewAccessibility")
    private val onTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent?): Boolean {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {}
                MotionEvent.ACTION_MOVE -> {
                    if (!isOnTop) {
                        return false
                    }
                    val y = event!!.y
                    // lastY of 0 means no baseline yet: the first MOVE of a gesture only records
                    // it, and UP/CANCEL clear it again.
                    if (lastY == 0f) {
                        lastY = y
                        return false
                    }
                    // Header state 0: filter shown, 8: filter hidden
                    if (y - lastY < 0) {
                        // Clearing isOnTop allows one toggle per arrival at the top. The scroll
                        // listener sets it again once the list rests with item 0 fully visible.
                        isOnTop = false
                        if (headerView?.state == 0) {
                            headerView?.hideFilter()
                        } else {
                            return false
                        }
                    } else {
                        if (headerView?.state == 8) {
                            isOnTop = false
                            headerView?.showFilter()
                        } else {
                            return false
                        }
                    }
                    return true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> lastY = 0f
                else -> {}
            }
            return false
        }
    }

    override fun supportRankPageRequestCache(): Boolean {
        return "native_rank_tab_v1_game_download" == pageTabTag
    }

    override fun createRefInfoOfPage(): RefInfo {
        val fragment = parentFragment
        if (fragment is NativeRankSubPageFragment) {
            var pageTag = pageTabTag
            if (PageConfig.isRankTabPage(pageTag)) {
                // Drops the first 19 characters of rank-tab tags before joining them to the
                // parent's sub-ref. Other tags are kept whole.
                pageTag = pageTag.substring(19)
            }
            return RefInfo(fragment.oneTrackSubRef + "-" + pageTag, 0)
        }
        return RefInfo(pageTabTag, 0)
    }

    override fun needParentLoading(): Boolean {
        return true
    }

    override fun getRecycleViewCacheConfig(): NativeFeedFragment.RecycleViewCacheConfig {
        // Built on first call and cached, so every caller gets the same config instance.
        var recycleCacheConfig = recycleCacheConfig
        if (recycleCacheConfig == null) {
            val sizeMap = HashMap<Int, Int>()
            sizeMap[BaseNativeMapping.getLayoutId(FeaturedListAppItemBinderV2::class.java)] =
                15
            sizeMap[BaseNativeMapping.getLayoutId(HorizontalAppsBinder::class.java)] = 10
            sizeMap[BaseNativeMapping.getLayoutId(FeaturedListBinder::class.java)] = 10
            recycleCacheConfig = NativeFeedFragment.RecycleViewCacheConfig(
                7, 10, 15, sizeMap
            )
            this.recycleCacheConfig = recycleCacheConfig
        }
        return recycleCacheConfig
    }

    override fun getTestPageTag(): String? {
        return pageTabTag
    }

    override fun getRequestParams(): MutableMap<String, Any>? {
        val requestParams = super.getRequestParams()
        requestParams?.put("tabkey", pageTabTag)
        requestParams?.put("ref", pageTabTag)
        // Only the two soar tabs ask for 40 items per page.
        if ((pageTabTag == "native_rank_tab_v1_game_soar" || pageTabTag == "native_rank_tab_v1_software_soar") && requestParams != null) {
            requestParams["pageSize"] = "40"
        }
        return requestParams
    }

    override fun loadSuccess(requestPage: Int, responseJSONObj: JSONObject) {
        super.loadSuccess(requestPage, responseJSONObj)
        handleRankSoar(requestPage)
    }

    override fun isNeedResetFromExternal(): Boolean {
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        @SuppressLint("InflateParams") val header =
            inflater.inflate(R.layout.native_rank_filter, null)
        if (header != null) {
            adapter.addHeaderView(header, 0)
            headerView = header as RankFilterItemView
            headerView!!.init(pageTabTag)
        }
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                if (parent.getChildAdapterPosition(view) == 0) {
                    // Indexed assignment calls Rect.set(left, top, right, bottom), so this gives
                    // the first adapter position, the header added at index 0, a bottom offset.
                    outRect[0, 0, 0] =
                        resources.getDimensionPixelSize(R.dimen.rank_first_top_padding)
                }
            }
        })
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                    isOnTop = layoutManager!!
                        .findFirstCompletelyVisibleItemPosition() == 0
                }
            }
        })
        recyclerView.setOnTouchListener(onTouchListener)
        // Registration here is paired with unregister in onDestroyView, so each view lifetime
        // subscribes once.
        EventBusWrapper.register(this)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusWrapper.unregister(this)
    }

    override fun tryFilter(componentList: MutableList<BaseNativeComponent>?): MutableList<BaseNativeComponent>? {
        // When the filter is open, only items whose app is not installed are kept. Every dataBean
        // is cast to BaseAppDataBean. A null list is returned as is.
        if (LocalAppManager.isRankFilterOpen() && componentList != null) {
            val temp: MutableList<BaseNativeComponent> = ArrayList()
            for (i in componentList.indices) {
                if (!LocalAppManager.getManager()
                        .isInstalled((componentList[i].dataBean as BaseAppDataBean).packageName)
                ) {
                    temp.add(componentList[i])
                }
            }
            return temp
        }
        return componentList
    }

    override fun tryAddRank(
        rank: Int,
        componentList: MutableList<BaseNativeComponent>?,
        isInit: Boolean
    ): MutableList<BaseNativeComponent>? {
        if (isInit) {
            rankAdSize = 0
        }
        if (componentList != null) {
            // Ads are numbered -1 and the ads counted so far shift later items down, so ranks stay
            // gapless. rankAdSize carries across pages and resets only on init. Example: rank 1
            // with [app, ad, app] gives 1, -1, 2.
            for ((i, bean) in componentList.withIndex()) {
                bean.dataBean?.apply {
                    if (isAd(this)) {
                        rankAdSize++
                        initRank(-1)
                    } else {
                        initRank(rank + i - rankAdSize)
                    }
                }
            }
        }
        return componentList
    }

    private fun isAd(nativeBean: BaseNativeBean?): Boolean {
        // Only BaseAppDataBean items that show the ad tag count as ads. Null and other bean types
        // never do.
        return nativeBean is BaseAppDataBean && nativeBean.isShowAdTag
    }

    private fun handleRankSoar(requestPage: Int) {
        val requestParams = getRequestParams()
        if (requestParams != null && !requestParams.isEmpty()) {
            val soarRequestUrls: MutableMap<String, Any?> =
                LinkedHashMap()
            // Collects params whose value is a soar tab tag. getRequestParams puts the tag under
            // both "tabkey" and "ref".
            for ((key, value) in requestParams) {
                if (value == "native_rank_tab_v1_game_soar" || value == "native_rank_tab_v1_software_soar") {
                    soarRequestUrls[key] = value
                }
            }
            // Soar tabs fetch again after a page below 2 loads. Later pages do not trigger this.
            if (!soarRequestUrls.isEmpty() && requestPage < 2) {
                fetchData()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterStateChange(rankFilterStateChange: RankFilterItemView.RankFilterStateChange) {
        if (rankFilterStateChange.isFilterOpen) {
            run {
                // Walks backwards so that removeDataAt does not shift the indices still to be
                // visited.
                var i = adapter.data.size - 1
                while (i >= 0) {
                    if (LocalAppManager.getManager()
                            .isInstalled(
                                ((adapter.data[i] as BaseNativeComponent).dataBean as BaseAppDataBean).packageName
                            )
                    ) {
                        adapter.removeDataAt(i)
                    }
                    i--
                }
            }
        } else {
            // Reinserts installed items at their index in mComponentList. Ascending order lets
            // each earlier insert restore the positions that later ones rely on.
            val currentRankItem = mComponentList
            currentRankItem?.apply {
                for (i in indices) {
                    if (LocalAppManager.getManager()
                            .isInstalled((get(i).dataBean as BaseAppDataBean).packageName)
                    ) {
                        adapter.appendData(i, this[i])
                    }
                }
            }
        }
        // Clears the external filter flag after either branch has run.
        ExternalLaunchUtil.isNeedMeddleFilter = false
    }
}
