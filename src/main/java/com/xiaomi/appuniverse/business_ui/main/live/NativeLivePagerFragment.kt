/*
 * Hosts the live primary tab as a pager of sub-tabs under a header holding tab titles, a search
 * icon and a download icon. onViewCreated binds the views, sizes the status-bar spacer, styles the
 * header and attaches the icon click listeners. When there is at most one tab, the tab strip is
 * hidden and the icons get a fixed top margin. The header switches between an immersive white look
 * and a normal look, and this is re-applied after each tab-content load and on each sub-fragment
 * selection.
 */
package com.xiaomi.appuniverse.business_ui.main.live

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import androidx.fragment.app.Fragment
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.homeV2.HomeVideoTabFragment
import com.xiaomi.appuniverse.common.component.pager.BasePagerTabContainer
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.DownloadListActivity
import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.MarketUtils

class NativeLivePagerFragment : PagerWebFragmentInPrimaryTab() {

    /**
     * These nullable views stay null until initView binds them, so any earlier style call skips
     * them through safe calls.
     */
    private var pagerTabContainer: BasePagerTabContainer? = null
    private var searchIcon: ImageView? = null
    private var downloadIcon: ImageView? = null
    private var topTabContainer: View? = null

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("native_market_live", 0L)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_native_live_page
    }

    private fun initView(rootView: View) {
        pagerTabContainer =
            rootView.findViewById<BasePagerTabContainer>(R.id.pager_tab_container)
        searchIcon = rootView.findViewById(R.id.search_icon)
        downloadIcon = rootView.findViewById(R.id.download_icon)
        topTabContainer = rootView.findViewById(R.id.top_tab_container)
        initStatusBarSpace()
        // Sets the starting header style from the sub fragment selected at view creation.
        handleHeaderStyle(selectedSubFragment is HomeVideoTabFragment)
        // With one tag or none, the base class's tab container is hidden and both icons are moved
        // down.
        if (pagerTabsInfo.tags.size <= 1) {
            basePagerTabContainer.visibility = View.GONE
            layoutTabContainer()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    private fun initListener() {
        searchIcon?.let {
            it.setOnClickListener {
                MarketUtils.startSearchActivity(context, MarketUtils.getSearchActivityIntent(), false);
            }
        }

        downloadIcon?.let {
            it.setOnClickListener {
                // The download list intent is labelled with this page's tag.
                val intent = DownloadListActivity.getDownloadListIntent("MainDownloadView_${pageTag}")
                context?.startActivity(intent)
            }
        }
    }

    override fun loadTabContent(isPreLoad: Boolean): Boolean {
        // The base result is returned unchanged, and the header is restyled after every load.
        val select = super.loadTabContent(isPreLoad)
        handleHeaderStyle(selectedSubFragment is LiveTabFragment)
        return select
    }

    private fun initStatusBarSpace() {
        // requireView throws when there is no view. This only runs from initView during
        // onViewCreated, where the view exists.
        val space = requireView().findViewById<Space>(R.id.status_bar_space)
        space.layoutParams.height = DeviceUtils.getAdaptStatusHeight()
    }

    private fun handleHeaderStyle(needWhiteStyle: Boolean) {
        // Tab color support is turned off so that the title color set below applies.
        pagerTabContainer?.setSupportTabColor(false)
        if (needWhiteStyle) {
            pagerTabContainer?.setTitleColor(
                resources.getColorStateList(
                    R.color.main_top_tab_text_color_immersive
                )
            )
            searchIcon?.setImageResource(R.drawable.native_home_search_icon)
            downloadIcon?.setImageResource(R.drawable.native_home_download_icon)
        } else {
            pagerTabContainer?.setTitleColor(
                resources.getColorStateList(
                    R.color.main_top_tab_text_color_normal
                )
            )
            // DarkUtils.adaptDarkRes chooses between the black and the plain icon variants.
            searchIcon?.setImageResource(
                DarkUtils.adaptDarkRes(
                    R.drawable.native_home_search_icon_black,
                    R.drawable.native_home_search_icon
                )
            )
            downloadIcon?.setImageResource(
                DarkUtils.adaptDarkRes(
                    R.drawable.native_home_download_icon_black,
                    R.drawable.native_home_download_icon
                )
            )
            // Only the normal style clears the background, and the white style leaves it as it is.
            topTabContainer?.background = null
        }
    }

    private fun layoutTabContainer() {
        // The existing layout params are edited in place, with px_100 resolved to pixels for the
        // top margin.
        val downloadLayoutParams = downloadIcon?.layoutParams as RelativeLayout.LayoutParams
        downloadLayoutParams.topMargin =
            AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_100)
        val searchLayoutParams = searchIcon?.layoutParams as RelativeLayout.LayoutParams
        searchLayoutParams.topMargin =
            AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_100)
    }

    override fun onSelectedSubFragment(selectedFragment: Fragment?) {
        // Restyles the header on each sub-tab switch, using white only for LiveTabFragment.
        handleHeaderStyle(selectedFragment is LiveTabFragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initListener()
    }

    companion object {
        const val TAG = "NativeLivePagerFragment"
    }
}
