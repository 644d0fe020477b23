/*
 * Shows a vertically scrolling list of recommended apps, either one per row or in a three-column
 * grid. onCreateView reads the launching intent's URI query, reports a page view, wires up the
 * RecyclerView, adapter and ViewModel, starts loading through initPageList, and only then sets the
 * layout manager and decoration. Each non-empty paged list the observer receives replaces the
 * adapter's contents. A null or empty list shows the inflated error view on the first load and a
 * toast after that. isLoadDataFirst is shared by the observer and onRefresh to choose between
 * those two failure paths.
 */
package com.xiaomi.appuniverse.ui.applist

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.model.LoadError
import com.xiaomi.appuniverse.ui.RestoreIgnorableFragment
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.widget.SimpleLodingView

@PageSettings(needShowAppInstallNotification = true)
class AppListFragment : RestoreIgnorableFragment(), SwipeRefreshLayout.OnRefreshListener {

    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var mRecyclerView: RecyclerView? = null
    private var mSimpleLoadingView: SimpleLodingView? = null
    private var mNetErrorViewStub: ViewStub? = null
    private var rId: String? = null
    private var layoutType = 0 // 默认情况下0 表示一行一个应用
    private var isLoadDataFirst = true

    /**
     * Shows the loading view in its network-error state when the caller passes true or the device
     * reports no connection; otherwise it hides the view. The visibility callback set in
     * initLoadingView switches the swipe layout's visibility along with it.
     */
    private fun checkIfShowNetError(hasNetError: Boolean) {
        if (hasNetError || !ConnectivityManagerCompat.isConnected()) {
            mSimpleLoadingView?.visibility = View.VISIBLE
            mSimpleLoadingView?.stopLoading(false, LoadError.NETWORK_ERROR)
        } else {
            mSimpleLoadingView?.visibility = View.GONE
        }
    }

    /**
     * For 5 items, position 0 gets a 16.7dp top and positions 1 to 4 get 20dp. Only position 4 (4
     * + 1 == 5) gets a 20dp bottom. With no adapter the count is 0, so no item gets a bottom
     * offset.
     */
    private val decorationForOneLine: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // app左右边距为20dp
            outRect.left = ResourceUtils.dp2px(20f)
            outRect.right = ResourceUtils.dp2px(20f)
            if (parent.getChildLayoutPosition(view) == 0) { // 如果是第一行则上边距为16.7dp
                outRect.top = ResourceUtils.dp2px(16.7f)
            } else { // 如果不是第一行则上边距为20dp
                outRect.top = ResourceUtils.dp2px(20f)
            }
            if (parent.getChildLayoutPosition(view) + 1 == (parent.adapter?.itemCount ?: 0)) { // 如果是最后一行则下边距为20dp
                outRect.bottom = ResourceUtils.dp2px(20f)
            }
        }
    }

    /**
     * The column is pos % 3. The outer columns take 20dp at the screen edge and 6.66dp inward, and
     * the middle column takes 13.33dp on each side, so every cell loses 26.66dp in total and the
     * three columns stay the same width.
     */
    private val decorationForThreeColumns: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.getChildLayoutPosition(view)
            when (pos % 3) {
                0 -> {
                    outRect.left = ResourceUtils.dp2px(20f)
                    outRect.top = ResourceUtils.dp2px(20f) // 三个列表的每一行上边距为20dp
                    outRect.right = ResourceUtils.dp2px(6.66f)
                    // Each branch steps to the first position of the next row: +3 from column 0,
                    // +2 from column 1, +1 from column 2. If that position is past the end, this
                    // item is in the last row and gets a bottom margin. For 7 items only position
                    // 6 qualifies (6 + 3 = 9 ≥ 7), while 3, 4 and 5 all reach 6 < 7.
                    val nextPos = pos + 3
                    if (nextPos >= (parent.adapter?.itemCount ?: 0)) {
                        outRect.bottom = ResourceUtils.dp2px(20f)
                    }
                }
                1 -> {
                    outRect.left = ResourceUtils.dp2px(13.33f)
                    outRect.top = ResourceUtils.dp2px(20f)
                    outRect.right = ResourceUtils.dp2px(13.33f)
                    val nextPos = pos + 2
                    if (nextPos >= (parent.adapter?.itemCount ?: 0)) {
                        outRect.bottom = ResourceUtils.dp2px(20f)
                    }
                }
                2 -> {
                    outRect.left = ResourceUtils.dp2px(6.66f)
                    outRect.top = ResourceUtils.dp2px(20f)
                    outRect.right = ResourceUtils.dp2px(20f)
                    val nextPos = pos + 1
                    if (nextPos >= (parent.adapter?.itemCount ?: 0)) {
                        outRect.bottom = ResourceUtils.dp2px(20f)
                    }
                }
            }
        }
    }

    /**
     * parseIntent overwrites both refs values when the URI carries refs, and appends the pos value
     * to refs when it carries pos.
     */
    private var refs = "defaultAppList" // 默认的埋点refs
    private var refsForServer = "default-more" // 默认传递给服务器的refs值
    private var pos = ""
    private var mPagedListAdapter: AppListPagedAdapter? = null
    private var mAppListViewModel: AppListViewModel? = null

    /**
     * Only LAYOUT_TYPE_THREE_COLUMNS (1) gives a 3-span grid. Any other value, including unknown
     * ones from the URI, falls back to the single-column list.
     */
    private fun initLayoutType() {
        if (layoutType == LAYOUT_TYPE_THREE_COLUMNS) {
            mRecyclerView?.layoutManager = GridLayoutManager(context(), 3, GridLayoutManager.VERTICAL, false)
            mRecyclerView?.addItemDecoration(decorationForThreeColumns)
        } else {
            mRecyclerView?.layoutManager = LinearLayoutManager(context(), RecyclerView.VERTICAL, false)
            mRecyclerView?.addItemDecoration(decorationForOneLine)
        }
    }

    /**
     * The stub is inflated only while no loading view exists, so a later call keeps the existing
     * view and its callbacks.
     */
    private fun initLoadingView() {
        if (mSimpleLoadingView == null) {
            mSimpleLoadingView = mNetErrorViewStub?.inflate() as SimpleLodingView
            mSimpleLoadingView?.setTransparent(true)
            mSimpleLoadingView?.setVisibilityChangeCallback { hide -> mSwipeRefreshLayout?.visibility = if (hide) View.GONE else View.VISIBLE }
            // The loading view's retry action reloads through onRefresh, the only refresh trigger,
            // since pull-to-refresh is disabled in onCreateView.
            mSimpleLoadingView?.args?.setRefreshable { onRefresh() }
        }
    }

    /**
     * Turns the spinner on before loading, points the repository at rId and refsForServer, then
     * observes the ViewModel's paged list.
     */
    private fun initPageList() {
        mSwipeRefreshLayout?.isRefreshing = true
        mAppListViewModel?.initRepository(AppListRepository.TYPE.RECOMMEND, AppListRepository.Params(rId,
                refsForServer))
        mAppListViewModel?.getAppList()?.observe(this, Observer { pagedList ->
            Log.d("AppListRepository", "dataBeans size : " + pagedList?.size)
            mSwipeRefreshLayout?.isRefreshing = false
            // A null or empty page is treated as a failed load, and the observer returns before
            // isLoadDataFirst is cleared.
            if (pagedList == null || pagedList.isEmpty()) {
                if (isLoadDataFirst) {
                    checkIfShowNetError(true)
                } else {
                    showNetWorkErrorToast()
                }
                return@Observer
            }
            // After the first non-empty result, later failures only show a toast instead of the
            // full error view.
            isLoadDataFirst = false
            // Submitting null first empties the adapter, so the new list is shown as a full
            // replacement rather than merged with the old one.
            mPagedListAdapter?.submitList(null)
            mPagedListAdapter?.submitList(pagedList)
            mRecyclerView?.scheduleLayoutAnimation()
        })
    }

    /**
     * With refs=home and pos=3, refs becomes "home_3_more" and refsForServer becomes "home-more".
     * With pos alone, refs becomes "defaultAppList_3_more".
     */
    private fun parseIntent(intent: Intent?) {
        val uri = intent?.data
        Log.d(TAG, "uri : " + uri?.toString())
        rId = uri?.getQueryParameter("rId")
        uri?.getQueryParameter("layoutType")?.let {
            // A non-numeric layoutType makes toInt throw NumberFormatException.
            layoutType = it.toInt()
        }
        uri?.getQueryParameter("refs")?.let {
            refs = it
            refsForServer = it + "-more"
        }
        uri?.getQueryParameter("pos")?.let {
            pos = it // 上个页面的posid
            refs += "_"
            refs += it
            refs += "_more"
        }
    }

    /**
     * The toast is shown only while the fragment is resumed, so a load that finishes in the
     * background shows nothing.
     */
    private fun showNetWorkErrorToast() {
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            MarketApp.showToast(activity, R.string.no_network, Toast.LENGTH_SHORT)
        }
    }

    /**
     * The context-derived fields are added only when context() is non-null. The PV event is sent
     * from inside apply, after refs has been added.
     */
    private fun trackPvEvent() {
        val params = AnalyticParams.commonParams()
                .apply {
                    if (context() != null) {
                        add("pageRef", context().pageRef)
                        add("sourcePackage", context().sourcePackage)
                        add("callerPackage", context().callingPackage)
                    }
                    add("refs", refs)
                    AnalyticsUtils.trackEvent("MARKET_STAT_PV", refs, this)
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // parseIntent has to run before trackPvEvent and before the adapter is built, because both
        // read refs, layoutType and pos.
        val view = inflater.inflate(R.layout.app_list_fragment, null)
        parseIntent(activity?.intent)
        trackPvEvent()
        mRecyclerView = ViewUtils.getViewById(view, R.id.recycler_view_app_list) as RecyclerView?
        mRecyclerView?.isNestedScrollingEnabled = false
        mSwipeRefreshLayout = ViewUtils.getViewById(view, R.id.swipe_refresh_app_list) as SwipeRefreshLayout?
        mSwipeRefreshLayout?.setOnRefreshListener(this)
        mSwipeRefreshLayout?.isEnabled = false
        mPagedListAdapter = AppListPagedAdapter(context(), layoutType, refs, pos)
        mAppListViewModel = ViewModelProviders.of(this).get(AppListViewModel::class.java)
        mRecyclerView?.adapter = mPagedListAdapter
        mRecyclerView?.scheduleLayoutAnimation()
        // The stub has to be looked up before initLoadingView, which inflates it.
        mNetErrorViewStub = ViewUtils.getViewById(view, R.id.network_error) as ViewStub?
        initLoadingView()
        initPageList()
        initLayoutType()
        return view
    }

    /**
     * On the first load this hides the error view if the device is connected, or keeps it in the
     * error state if not, and then loads again.
     */
    override fun onRefresh() {
        if (isLoadDataFirst) {
            checkIfShowNetError(false)
        }
        initPageList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * These constants match the numeric values accepted in the layoutType query parameter.
     */
    companion object {
        val TAG = "AppListFragment"
        val LAYOUT_TYPE_ONE_LINE = 0
        val LAYOUT_TYPE_THREE_COLUMNS = 1
    }
}
