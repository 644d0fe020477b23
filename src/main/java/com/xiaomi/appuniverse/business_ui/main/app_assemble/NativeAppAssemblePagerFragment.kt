/*
 * Runs a tabbed pager page whose header holds a gradient background, a search icon, a download
 * view and a title, all wrapped in a pull-to-refresh layout. onViewCreated builds and wires the
 * views, then registers with the event bus; onDestroyView unregisters. A pull gesture refreshes
 * the selected sub-fragment, and the spinner is cleared when its callback fires. Loading events
 * from feed fragments drive the same spinner, and the flag they set keeps a pull from starting a
 * second refresh. When canVerifyAssembleSource() is true, tapping the title opens a status filter
 * that changes both the sub-fragment and the title.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.business_ui.main.app_assemble.utils.AssembleReviewVerifyManager
import com.xiaomi.appuniverse.business_ui.main.app_assemble.utils.canVerifyAssembleSource
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.util.showIf
import com.xiaomi.appuniverse.widget.MainDownloadView
import com.xiaomi.appuniverse.widget.MainSearchContainer
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NativeAppAssemblePagerFragment : PagerWebFragmentInPrimaryTab(),
    SwipeRefreshLayout.OnRefreshListener {

    companion object {
        private const val TAG = "NativeAppAssemblePagerFragment"
    }

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var pageHeaderGradientBg: ImageView? = null
    private var searchIcon: ImageView? = null
    private var downloadIcon: MainDownloadView? = null
    private var topTabContainer: View? = null
    private var statusBarSpace: View? = null
    private var titleText: TextView? = null
    /**
     * Holds the last loadingVisible value from a matching RefreshLoadingEvent; while true,
     * onRefresh returns at once, so the spinner only mirrors the sub-fragment's own loading.
     */
    private var onlyRefreshLoadingUi = false

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("native_app_assemble", 0L)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_native_app_assemble
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // Registration follows initView so that event handlers see swipeRefreshLayout already set.
        EventBusWrapper.register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusWrapper.unregister(this)
    }

    private fun initView() {
        swipeRefreshLayout = rootView.findViewById(R.id.native_app_assemble_page_refresh_layout)
        swipeRefreshLayout?.setOnRefreshListener(this)
        // The spinner's end position is the search bar height plus 50dp, which keeps it below the
        // header rather than under it.
        swipeRefreshLayout?.setProgressViewEndTarget(
                false,
                MainSearchContainer.getSearchBarHeight() + ResourceUtils.dp2px(50f)
            )
        pageHeaderGradientBg = rootView.findViewById(R.id.page_header_gradient_bg)
        pageHeaderGradientBg?.setImageResource(R.drawable.native_assemble_top_title_bg)
        // The header gradient image is shown only when dark mode is off.
        pageHeaderGradientBg?.showIf(!Client.isEnableDarkMode())
        searchIcon = rootView.findViewById(R.id.search_icon)
        downloadIcon = rootView.findViewById(R.id.t_download_view)
        downloadIcon?.initView(pageRefInfo.ref)
        topTabContainer = rootView.findViewById(R.id.top_tab_container)
        statusBarSpace = rootView.findViewById(R.id.status_bar_space)
        titleText = rootView.findViewById(R.id.title_text)
        initStatusBarSpace()
        initListener()

        // With zero or one tag there is nothing to switch between, so the tab strip is hidden.
        if (pagerTabsInfo.tags.size <= 1) {
            basePagerTabContainer.visibility = View.GONE
        }
        titleText?.setOnClickListener {
            // Title taps do nothing unless the assemble source can be verified.
            if (!canVerifyAssembleSource()) {
                return@setOnClickListener
            }
            // After a filter is picked, only a NativeAppAssembleFragment sub-fragment is told to
            // reload; the title is updated in every case so it names the new filter.
            AssembleReviewVerifyManager.manager.showStatusFilterDialog(context) {
                val subFragment = getSelectedSubFragment()
                if (subFragment is NativeAppAssembleFragment) {
                    subFragment.onFilterStatusChange()
                }
                updateTitleText()
            }
        }
        updateTitleText()
        titleText?.setTextColor(AppGlobals.getResources().getColor(
            DarkUtils.adaptDarkRes(
                R.color.black_100_transparent,
                R.color.white_100_transparent
            )
        ))
        searchIcon?.setImageResource(
            DarkUtils.adaptDarkRes(
                R.drawable.native_home_search_icon_black,
                R.drawable.native_home_search_icon
            )
        )
    }

    private fun initListener() {
        searchIcon?.setOnClickListener {
            MarketUtils.startSearchActivity(
                context, MarketUtils.getSearchActivityIntent(), false
            )
            val params: HashMap<String, Any?> = HashMap()
            params["page_title"] = context?.getString(R.string.native_assemble_title)
            params["oneTrackRef"] = pageTag
            OneTrackAnalyticUtils.trackSearchClick(params)
        }
    }

    private fun initStatusBarSpace() {
        statusBarSpace?.let {
            it.layoutParams?.height = DeviceUtils.getAdaptStatusHeight()
        }
    }

    override fun onSelectedSubFragment(selectedSubFragment: Fragment) {
        // Pull-to-refresh is enabled only for NativeInTabFragment tabs, and the layout is touched
        // only when its current state differs.
        val needRefreshEnable = selectedSubFragment is NativeInTabFragment
        if (swipeRefreshLayout?.isEnabled != needRefreshEnable) {
            setSwipeRefreshLayoutEnable(needRefreshEnable)
        }
    }

    override fun onResumeAndSelectChange(isPagerResume: Boolean, isPagerSelected: Boolean) {
        super.onResumeAndSelectChange(isPagerResume, isPagerSelected)
        // Download tracking is registered only while the pager is both resumed and selected; any
        // other combination unregisters it.
        if (isPagerResume && isPagerSelected) {
            downloadIcon?.registerDownloadTrack()
        } else {
            downloadIcon?.unregisterDownloadTrack()
        }
    }

    override fun onRefresh() {
        // Ignores pulls while a sub-fragment's own loading is shown, so no second load starts.
        if (onlyRefreshLoadingUi) {
            return
        }
        // Whatever success value the callback receives, the spinner is stopped.
        refreshSubFragment {
            swipeRefreshLayout?.isRefreshing = false
        }
    }

    private fun refreshSubFragment(callback: (success: Boolean) -> Unit) {
        val subFragment = getSelectedSubFragment()
        // A NativeFeedFragment reloads with the "manual_load" source and calls back when done; any
        // other fragment gets callback(true) at once, so the spinner never waits on a page that
        // cannot reload.
        if (subFragment is NativeFeedFragment) {
            subFragment.refreshPage("manual_load", callback)
        } else {
            callback.invoke(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshLoadingVisible(loadingEvent: NativeFeedFragment.RefreshLoadingEvent) {
        // Events carry the hash of their parent fragment, so events from feeds hosted by other
        // pagers are ignored here.
        if (hashCode() == loadingEvent.parentFragmentHash) {
            onlyRefreshLoadingUi = loadingEvent.loadingVisible
            swipeRefreshLayout?.isRefreshing = loadingEvent.loadingVisible
        }
    }

    private fun setSwipeRefreshLayoutEnable(enable: Boolean) {
        swipeRefreshLayout?.isEnabled = enable
        // Disabling also clears any active spinner, so a spinner started on a refreshable tab does
        // not stay stuck after switching to a tab that cannot refresh.
        if (!enable) {
            swipeRefreshLayout?.isRefreshing = false
        }
    }

    internal fun updateTitleText() {
        // The filter's string resource is used when the source can be verified; otherwise the
        // fixed news title is shown.
        titleText?.text = context?.getString(
            if (canVerifyAssembleSource()) {
                AssembleReviewVerifyManager.manager.filterVerifyStatus.filterStringRes
            } else {
                R.string.native_assemble_news_title
            }
        )
    }

}
