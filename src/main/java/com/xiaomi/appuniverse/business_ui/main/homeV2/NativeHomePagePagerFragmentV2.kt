/*
 * Hosts the home page's top pager, a header holding tab titles, a search icon and a download view.
 * handleHeaderStyle restyles the header each time the view is created, a sub-fragment is selected,
 * or tab content loads. It uses the immersive style when the selected sub-fragment is a
 * HomeVideoTabFragment, LiveTabFragment or ShortPlayTabFragment, and the normal style otherwise.
 * The search icon opens search with the currently browsed video info attached.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space

import androidx.fragment.app.Fragment

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.live.LiveTabFragment
import com.xiaomi.appuniverse.common.component.pager.BasePagerTabContainer
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.widget.MainDownloadView

class NativeHomePagePagerFragmentV2 : PagerWebFragmentInPrimaryTab() {

    companion object {
        const val TAG = "NativeHomePagePagerFragmentV2"
    }

    private var headerContent: RelativeLayout? = null
    private var pagerTabContainer: BasePagerTabContainer? = null
    private var searchIcon: ImageView? = null
    private var downloadView: MainDownloadView? = null
    private var topTabContainer: View? = null

    /**
     * The views are nullable, so calls before initView change nothing. The normal branch picks the
     * icon through DarkUtils for dark mode and clears the top tab container background.
     */
    private fun handleHeaderStyle(isImmersive: Boolean){
        pagerTabContainer?.setSupportTabColor(false)
        if (isImmersive) {
            pagerTabContainer?.setTitleColor(resources.getColorStateList(R.color.main_top_tab_text_color_immersive))
            searchIcon?.setImageResource(R.drawable.native_home_search_icon)
        } else {
            pagerTabContainer?.setTitleColor(resources.getColorStateList(R.color.main_top_tab_text_color_normal))
            searchIcon?.setImageResource(DarkUtils.adaptDarkRes(R.drawable.native_home_search_icon_black, R.drawable.native_home_search_icon))
            topTabContainer?.setBackground(null)
        }
    }

    private fun initListener() {
        searchIcon?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = MarketUtils.getSearchActivityIntent()
                val currentBrowsingVideoInfo = FeedbackManager.getManager().currentBrowsingVideoInfo
                // With no video being browsed, the extra is put as null.
                intent.putExtra("extra_current_browsing_video_info", currentBrowsingVideoInfo?.toJson())
                MarketUtils.startSearchActivity(context, intent, false)
            }
        })
    }

    private fun initStatusBarSpace() {
        requireView().findViewById<Space>(R.id.status_bar_space).apply {
            // requireView needs the view to exist; this runs only from initView inside
            // onViewCreated.
            layoutParams.height = DeviceUtils.getAdaptStatusHeight()
        }
    }

    private fun initView(rootView: View) {
        headerContent = rootView.findViewById(R.id.header_content)
        pagerTabContainer = rootView.findViewById(R.id.pager_tab_container)
        searchIcon = rootView.findViewById(R.id.search_icon)
        downloadView = rootView.findViewById(R.id.download_view)
        downloadView?.adapterVideoScene(true)
        // The download view is put into its video scene before being initialised with this page's
        // ref.
        downloadView?.initView(pageRefInfo.ref)
        topTabContainer = rootView.findViewById(R.id.top_tab_container)
        initStatusBarSpace()
        // Sets the header style at creation, matching whichever sub-fragment is selected by then.
        handleHeaderStyle(isNativeVideoPage())
        // With zero or one tag, for example a single tab, the tab strip is hidden.
        if (pagerTabsInfo.tags.size <= 1) {
            basePagerTabContainer.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initListener()
    }

    override fun getLayoutResId(): Int {
        return R.layout.native_home_page_fragment_v2
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun isNativeVideoPage() = selectedSubFragment is HomeVideoTabFragment || selectedSubFragment is LiveTabFragment || selectedSubFragment is ShortPlayTabFragment

    override fun onSelectedSubFragment(selectedSubFragment: Fragment) {
        handleHeaderStyle(isNativeVideoPage())
    }

    override fun loadTabContent(isPreLoad: Boolean): Boolean {
        // The result of super is returned unchanged; the header is restyled after loading, since
        // the selected sub-fragment may have changed.
        return super.loadTabContent(isPreLoad).also {
            handleHeaderStyle(isNativeVideoPage())
        }
    }

    override fun createRefInfoOfPage(): RefInfo {
       return RefInfo("native_market_home", 0L)
    }
}
