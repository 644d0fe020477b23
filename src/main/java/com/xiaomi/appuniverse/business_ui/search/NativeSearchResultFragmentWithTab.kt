/*
 * Hosts a two-tab search result pager: the native result list always sits at index 0 under
 * TAG_SEARCH, and a web business tab under TAG_BUSINESS is added only when a
 * "searchResultBusinessTab" LiveEventBus event brings a non-empty title and URL. onCreateView sets
 * things up in a fixed order: it builds the Base64 URL params, then the pager and adapter, then
 * restores keyword and refs and subscribes to the event. Page changes go through the pager
 * listener. It updates selectedPosition, tells sub-fragments they were selected or left, reports
 * analytics and starts the web tab's load with the encoded params. Hiding this fragment or
 * starting a new search calls clearAllData, which drops the business tab and resets the shared
 * keyword, refs, position and first-load state.
 */
package com.xiaomi.appuniverse.business_ui.search

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.viewpager.widget.OriginalViewPager
import androidx.viewpager.widget.ViewPager

import com.alibaba.android.arouter.facade.annotation.Route
import com.jeremyliao.liveeventbus.LiveEventBus
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.RouterHelper
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentInTab
import com.xiaomi.appuniverse.common.component.pager.PagerTabContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SearchResultBusinessTabItem
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.CommonViewPager
import com.xiaomi.appuniverse.ui.FragmentPagerAdapter
import com.xiaomi.appuniverse.ui.IFragmentInTab
import com.xiaomi.appuniverse.ui.RestoreIgnorableFragment
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.ui.SearchFragmentInterface
import com.xiaomi.appuniverse.ui.WebViewLazyLoadFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UriUtils

import java.util.HashMap

import org.json.JSONObject

@Route(path = "/h52native/search/Result")
class NativeSearchResultFragmentWithTab : RestoreIgnorableFragment(), SearchFragmentInterface,
    BaseActivity.OnBackListener, WebViewLazyLoadFragment.WebViewInitCallback {

    /**
     * Both views are looked up in initView and stay null if the layout lacks those ids, so every
     * use goes through a safe call.
     */
    private var pagerTabContainer: PagerTabContainer? = null
    private var commonViewPager: CommonViewPager? = null

    /**
     * Created in initView on the child fragment manager; a count of 2 is used throughout to mean
     * the business tab is present.
     */
    private var pagerAdapter: SearchResultPagerAdapter? = null
    /**
     * Title of the business tab from the last accepted event; showBusinessTab sends an exposure
     * for it.
     */
    private var mWebTitle: String? = null

    /**
     * Assigned by initUrlParams, which onCreateView runs before initView, so it is set before the
     * pager listener appends it to the business URL.
     */
    private lateinit var searchUrlEncodeParams: String

    /**
     * Referral chain for analytics; falls back to "native_market_search_result" when neither saved
     * state nor the intent carries "refs".
     */
    private var refs = ""
    private var currentSearchWord = ""

    /**
     * Index last handled by onPageSelected; -1 until the first selection, so selectedSubFragment
     * returns null before then, and clearAllData puts it back to 0.
     */
    private var selectedPosition = -1

    /**
     * Gates reportPageShow so the business page view is reported once per cycle; clearAllData
     * re-arms it.
     */
    private var isFirstLoad = true

    /**
     * Returns the screen to the single native tab: hides the tab strip, disables swiping and jumps
     * to page 0. It then wipes the keyword and refs before clearing the native fragment's own
     * data.
     */
    private fun clearAllData() {

        pagerTabContainer?.visibility = View.GONE
        commonViewPager?.setSwipeEnabled(false)
        commonViewPager?.currentItem = 0
        selectedPosition = 0
        isFirstLoad = true
        currentSearchWord = ""
        refs = ""

        // Page 0 is fetched by index rather than through selectedSubFragment, so the native list
        // is cleared whichever tab was showing.
        val searchResultFragment = getResultSubFragment()
        if (searchResultFragment is NativeSearchResultFragment) {
            searchResultFragment.clearAllData()
        }
        // With the business tab present, its fragment is first removed from the child manager,
        // then its adapter entry and title are dropped by tag.
        if (pagerAdapter?.count == 2) {
            val webFragment = pagerAdapter?.getFragment(1, false) as WebViewLazyLoadFragment?
            if (webFragment != null) {
                val transaction = childFragmentManager.beginTransaction()
                transaction?.let {
                    it.remove(webFragment)
                    it.commit()
                }
            }
            pagerAdapter?.removeFragment(TAG_BUSINESS)
        }
    }

    /**
     * Maps selectedPosition to a page only inside 0 until count; e.g. -1 before the first
     * selection, or 1 once the business tab is gone, both yield null.
     */
    private val selectedSubFragment: Fragment?
        get() {
            val count = pagerAdapter?.count ?: 0
            return if (selectedPosition in 0..<count) {
                pagerAdapter?.getFragment(selectedPosition, false)
            } else {
                null
            }
        }

    /**
     * Restores keyword and refs, registers for back presses on the host activity, and subscribes
     * to the business-tab event bound to this fragment's lifecycle.
     */
    private fun initData(savedInstanceState: Bundle?) {
        val activity = mWeakActivity?.get()
        initParamsByNewIntent(savedInstanceState)

        activity?.addOnBackPressedListener(this)

        LiveEventBus.get("searchResultBusinessTab", SearchResultBusinessTabItem::class.java)
            .observe(this, object : Observer<SearchResultBusinessTabItem> {
                override fun onChanged(item: SearchResultBusinessTabItem) {
                    val tabInfo = item.businessTabInfo
                    if (null != tabInfo) {
                        val title = tabInfo.optString("title")
                        mWebTitle = title
                        // The "a_hide" and "s_layoutAsHide" query parameters are stripped from the
                        // event URL before it goes into the tab arguments.
                        val url = UriUtils.removeParameter(
                            UriUtils.removeParameter(tabInfo.optString("url"), "a_hide"), "s_layoutAsHide"
                        )
                        // Both title and URL must be non-empty; otherwise the event is ignored and
                        // the screen stays single-tab.
                        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
                            val args = Bundle()
                            args.putString("title", title)
                            args.putString("url", url)
                            pagerAdapter?.addFragment(
                                title,
                                TAG_BUSINESS,
                                WebViewLazyLoadFragment::class.java,
                                args
                            )
                            // After the adapter grows, the pager goes back to the native tab and
                            // swiping is enabled so the new tab can be reached.
                            pagerAdapter?.notifyDataSetChanged()
                            commonViewPager?.currentItem = 0
                            commonViewPager?.setSwipeEnabled(true)
                            showBusinessTab()

                            // Reports 0 to 0 with type "init", which reportPageSelected lets
                            // through despite the equal indices.
                            reportPageSelected("init", 0, 0)
                        }
                    }
                }
            })
    }

    /**
     * Saved state takes priority over the intent; from the intent, "keyword" is preferred and "q"
     * is used when it is empty.
     */
    private fun initParamsByNewIntent(savedInstanceState: Bundle? = null) {
        if (savedInstanceState != null) {
            currentSearchWord = savedInstanceState.getString("keyword") ?: ""
            refs = savedInstanceState.getString("refs")
                ?: "native_market_search_result"
        } else {
            val intent = activity?.intent
            currentSearchWord = intent?.getStringExtra("keyword") ?: ""
            if (TextUtils.isEmpty(currentSearchWord)) {
                currentSearchWord = intent?.getStringExtra("q") ?: ""
            }
            refs = intent?.getStringExtra("refs")
                ?: "native_market_search_result"
        }

        // Values reach the native fragment only when it is the selected page; right after creation
        // selectedPosition is still -1, so this applies on later calls such as
        // onHiddenChanged(false).
        val fragment = selectedSubFragment
        if (fragment is NativeSearchResultFragment) {
            fragment.currentSearchWord = currentSearchWord
            fragment.pageRefInfo.addRefs(refs)
            fragment.setHasMoreTab(false)
        }
    }

    /**
     * Packs ref, extra_query_params and the current keyword into JSON and Base64-encodes it as the
     * single value sent to the business page; a failing put is only logged, keeping the keys added
     * so far.
     */
    private fun initUrlParams() {
        val arguments = arguments
        val ref = arguments?.getString("ref")
        val extraQueryParams = arguments?.getString("extra_query_params")
        val json = JSONObject().also {
            try {
                it.put("ref", ref)
                it.put("extra_query_params", extraQueryParams)
                it.put("keyword", currentSearchWord)
            } catch (exp: Exception) {
                Log.d(TAG, exp.message, exp)
            }
        }
        searchUrlEncodeParams = Coder.encodeBase64(json.toString())
    }

    @SuppressLint("RestrictedApi")
    private fun initView(viewRoot: View?, isSaveFragmentHidden: Boolean) {

        DarkUtils.adaptDarkBackground(viewRoot)

        pagerTabContainer = viewRoot?.findViewById(R.id.template_page_tabs)
        commonViewPager = viewRoot?.findViewById(R.id.web_pager)

        // A limit of 2 keeps both tabs alive while the other is shown; swiping stays off until a
        // business tab is added.
        commonViewPager?.offscreenPageLimit = 2
        commonViewPager?.setSwipeEnabled(false)

        pagerAdapter = SearchResultPagerAdapter(activity, childFragmentManager)

        // When restored as hidden, any native fragment already held under TAG_SEARCH is hidden
        // before the adapter registers that tag again.
        if (isSaveFragmentHidden) {
            val searchFragment = childFragmentManager.findFragmentByTag(TAG_SEARCH)
            if (searchFragment != null) {
                val transaction = childFragmentManager.beginTransaction()
                transaction.hide(searchFragment)
                transaction.commit()
            }
        }
        pagerAdapter?.addFragment(
            resources.getString(R.string.search_tab_title),
            TAG_SEARCH,
            NativeSearchResultFragment::class.java,
            null
        )
        commonViewPager?.adapter = pagerAdapter
        commonViewPager?.currentItem = 0
        commonViewPager?.setOnPageChangeListener(
            object : OriginalViewPager.OnPageChangeListener {

                // True from a drag start until the pager settles, so a selection reached by
                // swiping is reported as "scroll" and any other as "clickTab".
                private var manualDragging = false
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageScrollStateChanged(state: Int) {
                    when (state) {
                        ViewPager.SCROLL_STATE_DRAGGING -> {
                            manualDragging = true
                        }
                        ViewPager.SCROLL_STATE_IDLE -> {
                            manualDragging = false
                        }
                    }
                }

                override fun onPageSelected(position: Int) {
                    // The old index is captured before selectedPosition changes, because
                    // selectedSubFragment and notifyFragmentUnselected both read the new value.
                    val oldPosition = selectedPosition
                    reportPageSelected(if (manualDragging) "scroll" else "clickTab", oldPosition, position)

                    selectedPosition = position
                    val fragment = selectedSubFragment
                    if (fragment is IFragmentInTab) {
                        fragment.onSelect(true)
                    }
                    if (fragment is INativeFragmentInTab) {
                        fragment.onSelect(true, oldPosition, position)
                    }
                    notifyFragmentUnselected(oldPosition)
                    // Every selection of the web tab starts a load again; if the resolver returns
                    // an empty URL, nothing is loaded or reported.
                    if (fragment is WebViewLazyLoadFragment) {
                        val url = fragment.typeSafeArguments.getString("url")
                        val manager = WebResourceManager.getManager()
                        val resolvedUrl = manager.getResolvedUrl(url)
                        // A resolved URL that already contains "?" gets "&params=" plus the
                        // encoded value; otherwise "?params=" starts the query.
                        if (!TextUtils.isEmpty(resolvedUrl)) {
                            // the business page receives the search context as an encoded "params" query value
                            fragment.startLoad(
                                "$resolvedUrl${if (resolvedUrl.contains("?")) {
                                    "&"
                                } else {
                                    "?"
                                }}${"params="}${searchUrlEncodeParams}"
                            )
                            // Only the first started load after a reset sends the page view; later
                            // loads on returning to the tab do not.
                            if (isFirstLoad) {
                                isFirstLoad = false
                                reportPageShow()
                            }
                        }
                    }
                }

                // Sends the unselect callbacks only to the page that was left; e.g. moving 0 to 1
                // notifies page 0. With one page, or when prePosition is -1 or equals the new
                // index, nothing matches and nothing is sent.
                private fun notifyFragmentUnselected(prePosition: Int) {
                    val count = pagerAdapter?.count
                    if (null != count && count > 1) {
                        for (i in 0 until count) {
                            if (i != selectedPosition && prePosition == i) {
                                val fragment = pagerAdapter?.getFragment(i, false)
                                if (fragment is IFragmentInTab) {
                                    fragment.onSelect(false)
                                }
                                if (fragment is INativeFragmentInTab) {
                                    fragment.onSelect(false, prePosition, selectedPosition)
                                }
                                break
                            }
                        }
                    }
                }
            }
        )
        // The tab strip is bound last, once the adapter and listener are set on the pager.
        pagerTabContainer?.setViewPager(commonViewPager)
    }

    /**
     * Decided from the intent's "routerFragmentUrl"; when true, hiding this fragment keeps its
     * data instead of clearing it.
     */
    private fun isGoToNewResultFragment(): Boolean {
        return SearchResultHelper.isNewSearchResultFragment(activity?.intent?.getStringExtra("routerFragmentUrl"))
    }

    /**
     * Same-index reports are dropped except for "init". orientation is 0 when moving back or
     * staying and 1 when moving forward: 0 to 1 gives 1, 1 to 0 gives 0.
     */
    private fun reportPageSelected(type: String, lastIndex: Int, newIndex: Int) {
        if (lastIndex == newIndex && "init" != type) {
            return
        }
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_CLICK",
            "pagerTabSwitch_search_tab_Native",
            AnalyticParams.commonParams()
                .add("type", type)
                .add(
                    "keyword", currentSearchWord
                ).add("refs", refs)
                .addExt("orientation", if (lastIndex >= newIndex) 0 else 1)
                .addExt("fromTag", "")
                .addExt("toTag", "")
                .addExt("fromIndex", lastIndex)
                .addExt("toIndex", newIndex)
        )
    }

    /**
     * Page-view event for the business page, sent through the isFirstLoad gate in onPageSelected.
     */
    private fun reportPageShow() {
        AnalyticsUtils.trackEvent(
            "MARKET_STAT_PV",
            "pagerTabSwitch_search_page2_Native",
            AnalyticParams.commonParams().add("keyword", currentSearchWord).add("pageRef", pageRef)
                .add("refs", refs)
        )
    }

    /**
     * Starts from the activity's page params, or an empty map without an activity, then adds the
     * tab name, the keyword and session fields from getAnalyticsParams; missing session fields are
     * sent as empty strings.
     */
    private fun searchResultTabExpose(itemName: String) {
        val commonParams: HashMap<String, Any?> = activity?.let {
            OneTrackAnalyticUtils.getPageParams(it)
        } ?: HashMap()
        commonParams["item_name"] = itemName
        commonParams["item_type"] = "tab_bar"
        commonParams["query"] = currentSearchWord
        val analyticsParams = analyticsParams
        commonParams["query_group"] = analyticsParams.get("query_group") ?: ""
        commonParams["from_query"] = analyticsParams.get("from_query") ?: ""
        commonParams["search_session"] = analyticsParams.get("search_session") ?: ""
        OneTrackAnalyticUtils.trackEvent("expose", commonParams)
    }

    /**
     * Does nothing when the child manager holds no fragment under TAG_SEARCH.
     */
    private fun setSearchResultFragmentIfExist(show: Boolean) {
        val fragment = childFragmentManager.findFragmentByTag(TAG_SEARCH)
        if (fragment != null) {
            val transaction = childFragmentManager.beginTransaction()
            if (show) {
                transaction.show(fragment)
            } else {
                transaction.hide(fragment)
            }
            transaction.commit()
        }
    }

    /**
     * Refreshes and reveals the tab strip, then slides it down from one tab height above while the
     * pager slides up from one height below, both ending at 0 over 300 ms.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun showBusinessTab() {
        pagerTabContainer?.notifyDataSetChanged()
        pagerTabContainer?.setSelectedItem(0)
        pagerTabContainer?.visibility = View.VISIBLE
        val height = resources.getDimension(R.dimen.search_result_top_tab_height)
        val pagerAnim = ObjectAnimator.ofFloat(pagerTabContainer, "translationY", -height, 0f)
        val pagerViewAnim = ObjectAnimator.ofFloat(commonViewPager, "translationY", height, 0f)
        AnimatorSet().apply {
            play(pagerAnim).with(pagerViewAnim)
            duration = 300
        }.start()
        // With two tabs, the native list is told more tabs exist (skipped when it is not the
        // selected page) and one exposure is sent per tab title.
        if (pagerAdapter?.count == 2) {
            val fragment = selectedSubFragment as? NativeSearchResultFragment
            fragment?.setHasMoreTab(true)
            searchResultTabExpose(resources.getString(R.string.search_tab_title))
            mWebTitle?.let {
                searchResultTabExpose(it)
            }
        }
    }

    /**
     * Analytics come from the native fragment while it is selected and fall back to common params
     * on the web tab or before any selection.
     */
    override fun getAnalyticsParams(): AnalyticParams {
        return when (val fragment = selectedSubFragment) {
            is NativeSearchResultFragment -> {
                fragment.analyticsParams
            }
            else -> {
                AnalyticParams.commonParams()
            }
        }
    }

    /**
     * Ref info always comes from page 0, with RefInfo.EMPTY_REF when no page exists yet.
     */
    override val fragmentRefInfo: RefInfo get() {
        val searchResultSubFragment = getResultSubFragment()
        return searchResultSubFragment?.pageRefInfo ?: RefInfo.EMPTY_REF
    }

    /**
     * Page 0 is taken as the native result fragment because initView adds it first; null when the
     * adapter is empty or not yet created.
     */
    fun getResultSubFragment(): NativeSearchResultFragment? {
        val subFragmentCount = pagerAdapter?.count ?: 0
        if (subFragmentCount < 1) {
            return null
        }
        return pagerAdapter?.getFragment(0, false) as NativeSearchResultFragment?
    }

    /**
     * Returns a new empty View on each read.
     */
    override val searchResultPanel: View get() {
        return View(context())
    }

    /**
     * Unregisters the back listener added in initData before the base teardown runs.
     */
    override fun handleOnDestroy() {
        mWeakActivity.get()?.removeOnBackPressedListener(this)
        super.handleOnDestroy()
    }

    override fun initCompleted() {
        Log.d(TAG, "business webView initCompleted")
    }

    /**
     * A back press is consumed only while this fragment is visible and only if the native fragment
     * consumes it; when hidden or without a sub-fragment the result is false.
     */
    override fun onBackPressed(): Boolean {
        return if (isHidden.not()) {
            val searchResultSubFragment = getResultSubFragment()
            searchResultSubFragment?.onBackPressed() ?: false
        } else {
            false
        }
    }

    /**
     * The hidden flag written by onSaveInstanceState is read back; when set, this fragment
     * re-hides itself in its parent manager, and initView hides the restored native child.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var isSaveFragmentHidden = false
        savedInstanceState?.let {
            isSaveFragmentHidden = it.getBoolean("isFragmentHidden")
            if (isSaveFragmentHidden) {
                fragmentManager?.beginTransaction()?.let {
                    it.hide(this)
                    it.commit()
                }
            }
        }
        val view = inflater.inflate(R.layout.native_search_result_base_fragment, container, false)
        // Order matters: initUrlParams sets the lateinit params, and initView creates the adapter
        // that initData's restore step and event handler use.
        initUrlParams()
        initView(view, isSaveFragmentHidden)
        initData(savedInstanceState)
        return view
    }

    @SuppressLint("CommitTransaction")
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Child pages follow this fragment's visibility in one transaction, but only while it is
        // added.
        if (!isAdded) {
            return
        }

        val transaction = childFragmentManager?.beginTransaction()
        val count = pagerAdapter?.count ?: 0
        for (i in 0 until count) {
            val fragment = pagerAdapter?.getFragment(i, false)
            fragment?.let {
                transaction?.also {
                    if (hidden) {
                        it.hide(fragment)
                    } else {
                        it.show(fragment)
                    }
                }
            }
        }
        transaction?.commit()

        // On hide, the search state is wiped unless a new result fragment is being routed to; on
        // show, keyword and refs are re-read from the intent and the native fragment is shown
        // again.
        if (hidden) {
            if (isGoToNewResultFragment()) {
                return
            }
            clearAllData()
        } else {
            initParamsByNewIntent()
            setSearchResultFragmentIfExist(true)
        }
    }

    /**
     * These three keys are the ones onCreateView and initParamsByNewIntent read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isFragmentHidden", isHidden)
        outState.putString("keyword", currentSearchWord)
        outState.putString("refs", refs)
        super.onSaveInstanceState(outState)
    }

    /**
     * The first text after a reset only seeds the keyword. Later changes renew the search session
     * and route from the native fragment: to the guide page when the text is cleared, or to the
     * suggestion page with the new text.
     */
    override fun onSearchTextChanged(newText: String) {
        if (TextUtils.isEmpty(currentSearchWord)) {
            currentSearchWord = newText
            return
        }

        (activity as? SearchActivityPhone)?.updateSearchSessionId()
        val resultSubFragment = getResultSubFragment()
        if (resultSubFragment != null) {
            if (TextUtils.isEmpty(newText)) {
                RouterHelper.gotoSearchGuidePage(resultSubFragment)
            } else {
                RouterHelper.gotoSearchSugPage(resultSubFragment, newText)
            }
        }
    }

    /**
     * Resets first, so the new query starts on the single native tab; since selectedPosition is
     * then 0, the query is forwarded to page 0 if it implements SearchFragmentInterface.
     */
    override fun search(query: SearchQuery?) {
        clearAllData()

        currentSearchWord = query?.keyword ?: ""
        val fragment = selectedSubFragment
        if (fragment is SearchFragmentInterface) {
            fragment.search(query)
        }
    }

    override val currentFragment: BaseFragment get() {
        return this
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Adds per-tag titles on top of the base adapter, which keys pages by tag; getPageTitle uses
     * the base title as that tag.
     */
    inner class SearchResultPagerAdapter(context: Context?, fm: FragmentManager) : FragmentPagerAdapter(context, fm) {
        // fragment tag -> tab title
        private val titles: HashMap<String, String> = HashMap()

        /**
         * The base title serves as the key into titles, so the shown name is the title passed to
         * addFragment.
         */
        override fun getPageTitle(position: Int): CharSequence {
            val tag = super.getPageTitle(position)
            return titles[tag].toString()
        }

        /**
         * The title is stored only for a non-null tag; the result is whatever the base addFragment
         * returns.
         */
        fun addFragment(title: String, tag: String?, clazz: Class<out BaseFragment?>, args: Bundle?): Boolean {
            tag?.let {
                titles[it] = title
            }
            return super.addFragment(tag, clazz, args)
        }

        override fun removeFragment(tag: String): Boolean {
            titles.remove(tag)
            return super.removeFragment(tag)
        }

        /**
         * Every new page starts unselected. The web tab also gets its pager position and
         * TAG_BUSINESS as page params, lets the pager intercept its touches, takes its URL from
         * its arguments and reports init completion to initCompleted.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            if (fragment is IFragmentInTab) {
                fragment.onSelect(false)
            }
            if (fragment is WebViewLazyLoadFragment) {
                fragment.setPageParam("isPagerPage", true)
                    .setPageParam("pagerIndex", position)
                    .setPageParam("pagerTag", TAG_BUSINESS)
                    .setPageParam("tabIndex", position)
                    .setPageParam("tab_tag", TAG_BUSINESS)
                fragment.setTouchInterceptor(commonViewPager)

                val url = fragment.getArguments()?.getString("url")
                if (url != null) {
                    fragment.setUrl(url)
                }
                fragment.addWebViewInitCallback(this@NativeSearchResultFragmentWithTab)
            }
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
        }
    }

    /**
     * TAG is only a log tag; TAG_SEARCH and TAG_BUSINESS name the two pages in the adapter, and
     * TAG_SEARCH is also looked up in the child fragment manager.
     */
    companion object {
        private const val TAG = "NativeSearchResultFragment"

        const val TAG_BUSINESS = "businessTag"

        const val TAG_SEARCH = "searchTag"
    }
}
