/*
 * Ranking page fragment that adds a download view and a search header above the pager: it ties the
 * download view's tracking to the started state, builds a header background from the gradient
 * image, search bar and current tab info, and, like the other rank fragments, enables tab swiping,
 * nested web scrolling and rank-time recording on resume.
 */
package com.xiaomi.appuniverse.business_ui.main.rank

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.pager.PagerTabContainer
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.PageHeaderBgCtr
import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab
import com.xiaomi.appuniverse.widget.MainDownloadView
import com.xiaomi.appuniverse.widget.MainSearchContainer

/**
 * 原生排行榜页面 Fragment
 */
class NativeRankPageFragment : PagerWebFragmentInPrimaryTab() {

    /**
     * Assigned in onViewCreated; onStart and onStop rely on that, which the fragment lifecycle
     * ensures because the view is created before onStart.
     */
    private lateinit var mainDownloadView: MainDownloadView
    private lateinit var headerSearchBarView: MainSearchContainer

    override fun getLayoutResId(): Int {
        return R.layout.fragment_native_rank_page
    }

    override fun getUIContext(): BaseFragment {
        return this
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("native_market_rank", 0)
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregistration in onStop, so tracking runs only while the fragment is
        // started.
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

        this.view!!.findViewById<PagerTabContainer>(R.id.pager_tab_container).setSupportTabColor(false)

        val gradientBgView = this.view!!.findViewById<ImageView>(R.id.page_header_gradient_bg)
        val pagerTabsInfo = currentTabInfo
        // The controller is not kept; initHeaderBg is called once with the tab info current at
        // view creation.
        val pageHeaderBgCtr = PageHeaderBgCtr(gradientBgView, headerSearchBarView, pagerTabsInfo)
        pageHeaderBgCtr.initHeaderBg()
    }

    override fun initCompleted() {
        super.initCompleted()
        getCurrentWebView()?.let {
            it.enableNestedScrollInCoordinateLayout()
        }
    }

    override fun checkViewPagerSwipeEnabled() {
        pager.setSwipeEnabled(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        WebResourceManager.getManager().setLastShowRankTime()
    }
}
