/*
 * Hosts pager sub-pages under a header with search bar, download view and gradient background, and
 * adds pull-to-refresh for the selected sub-page. onViewCreated binds the views, makes this
 * fragment the refresh listener and registers it on the event bus; onDestroyView undoes that and
 * removes the back listener added in onActivityCreated. A pull calls refreshSubFragment, whose
 * callback stops the spinner. A RefreshLoadingEvent for this instance can show the spinner itself
 * and block pulls until it hides it. One back press can return to the first sub-page after an
 * intervening selection.
 */
package com.xiaomi.appuniverse.business_ui.main.game

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.component.pager.PagerTabContainer
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.PageHeaderBgCtr
import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.widget.MainDownloadView
import com.xiaomi.appuniverse.widget.MainSearchContainer
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NativeGamePageFragment : PagerWebFragmentInPrimaryTab(),
    SwipeRefreshLayout.OnRefreshListener,
    BaseActivity.OnBackListener {

    /**
     * While true, onRefresh returns at once; only onRefreshLoadingVisible sets it, together with
     * the spinner state.
     */
    private var onlyRefreshLoadingUi = false
    private lateinit var mainDownloadView: MainDownloadView
    private lateinit var headerSearchBarView: MainSearchContainer
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var tabContainer: PagerTabContainer
    private lateinit var headerFullBgView: ImageView
    /**
     * Index of a sub-page selected from outside, -1 meaning none. onBackPressed always resets it
     * to -1, so it affects at most one back press.
     */
    private var interveneSelectedSubIndex = -1

    fun setInterveneSelectedSubIndex(index: Int) {
        interveneSelectedSubIndex = index
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_native_game_page
    }

    override fun getUIContext(): BaseFragment = this

    /**
     * Uses a prepared content view from the activity's quick-launch helper only when hosted by
     * MarketTabActivity; otherwise null.
     */
    override fun getLayoutContentView(parent: ViewGroup): View? {
        return getContext().let {
            if (it is MarketTabActivity) {
                it.quickLaunchHelper?.getGameBottomTabContentView()
            } else {
                null
            }
        }
    }

    override fun createRefInfoOfPage(): RefInfo = RefInfo("native_market_game", 0L)

    override fun notifyExposeEvent() {}

    override fun initCompleted() {
        super.initCompleted()
        currentWebView?.enableNestedScrollInCoordinateLayout()
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        // The tab strip is hidden only when the single tag is "native_market_suggest", e.g. tags
        // ["native_market_suggest", "x"] keep it visible.
        if (pagerTabsInfo.tags.size == 1 && pagerTabsInfo.tags[0] == "native_market_suggest") {
            basePagerTabContainer.visibility = View.GONE
        } else {
            basePagerTabContainer.visibility = View.VISIBLE
        }
        (activity as BaseActivity).addOnBackPressedListener(this)
    }

    override fun onBackPressed(): Boolean {
        val interveneSelectSubIndex = interveneSelectedSubIndex
        var interceptBack = false
        // Back is consumed only if the stored index is above 0, is still the selected sub-page,
        // and the pager has children; e.g. stored 2 with page 2 selected switches to page 0, while
        // stored 0 never intercepts.
        if (interveneSelectSubIndex > 0
            && interveneSelectSubIndex == selectedSubIndex
            && (pager?.childCount ?: 0 > 0)
        ) {
            handleSelectedSubIndex(0)
            interceptBack = true
        }
        // Cleared in every case, so the next back press is not intercepted again.
        interveneSelectedSubIndex = -1
        return interceptBack
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call at the end of onViewCreated.
        EventBusWrapper.unregister(this)
        (activity as BaseActivity).removeOnBackPressedListener(this)
    }

    override fun onRefresh() {
        // An event-driven loading spinner is already showing, so a pull must not start a second
        // refresh.
        if (onlyRefreshLoadingUi) {
            return
        }
        refreshSubFragment {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Each branch invokes the listener once: a NativeFeedFragment calls it itself, another
     * BaseFragment gets it after 1000 ms, and any other value, null included, completes
     * immediately.
     */
    private fun refreshSubFragment(responseListener: ((Boolean) -> Unit)) {
        when (val subFragment = selectedSubFragment) {
            is NativeFeedFragment -> {
                subFragment.refreshPage("manual_load", responseListener)
            }
            is BaseFragment -> {
                subFragment.refreshData()
                // no completion callback here, so report done after a fixed delay
                ThreadUtils.runOnMainThreadDelayed({ responseListener.invoke(true) }, 1000L)
            }
            else -> {
                responseListener.invoke(true)
            }
        }
    }

    private fun setSwipeRefreshLayoutEnable(enable: Boolean) {
        swipeRefreshLayout.isEnabled = enable
        if (!enable) {
            // Stops a running spinner so it is not left showing on a disabled layout.
            swipeRefreshLayout.isRefreshing = false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshLoadingVisible(loadingEvent: NativeFeedFragment.RefreshLoadingEvent) {
        // Events reach every subscriber, so only those whose parentFragmentHash equals this
        // instance's hashCode are applied.
        if (hashCode() == loadingEvent.parentFragmentHash) {
            onlyRefreshLoadingUi = loadingEvent.loadingVisible
            swipeRefreshLayout.isRefreshing = loadingEvent.loadingVisible
        }
    }

    override fun onSelectedSubFragment(selectedSubFragment: Fragment?) {
        val curInTabFragment = selectedSubFragment is NativeInTabFragment
        // Pull-to-refresh is enabled only for NativeInTabFragment sub-pages, and the layout is
        // touched only when that state changes.
        if (swipeRefreshLayout.isEnabled != curInTabFragment) {
            setSwipeRefreshLayoutEnable(curInTabFragment)
        }
    }

    override fun onStart() {
        super.onStart()
        // Download tracking runs only between onStart and onStop.
        mainDownloadView.registerDownloadTrack()
    }

    override fun onStop() {
        super.onStop()
        mainDownloadView.unregisterDownloadTrack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainDownloadView = rootView.findViewById(R.id.download_view)
        headerSearchBarView = rootView.findViewById(R.id.search_view_container)
        swipeRefreshLayout = rootView.findViewById(R.id.native_game_page_swipe_refresh_layout)
        swipeRefreshLayout.setColorSchemeResources(R.color.native_refresh_scheme_color)
        context()?.let {
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(it.getColor(R.color.native_refresh_bg_scheme_color))
        }
        // The spinner settles below the search bar height plus 50 dp so the header does not cover
        // it.
        swipeRefreshLayout
            .setProgressViewEndTarget(
                false,
                MainSearchContainer.getSearchBarHeight() + ResourceUtils.dp2px(50f)
            )
        swipeRefreshLayout.setOnRefreshListener(this)
        view.findViewById<PagerTabContainer>(R.id.pager_tab_container).setSupportTabColor(false)
        tabContainer = rootView.findViewById(R.id.pager_tab_container)
        headerFullBgView = rootView.findViewById(R.id.page_header_gradient_bg)
        PageHeaderBgCtr(
            headerFullBgView,
            headerSearchBarView,
            currentTabInfo
        ).apply {
            initHeaderBg()
        }
        // Registered after swipeRefreshLayout is bound, since onRefreshLoadingVisible writes to
        // it.
        EventBusWrapper.register(this)
    }
}
