/*
 * Base search fragment that ties the current search keyword to analytics, back navigation and
 * video autoplay on a native feed. The keyword comes from saved state or the launching intent, and
 * search/onSearch and onSearchTextChanged change it later. Each change is copied into
 * pageRefInfo's track params and into getAnalyticsParams. Autoplay listeners are attached when the
 * view is created or the fragment is shown, and detached when it is hidden or the view is
 * destroyed. On resume a delayed player search is scheduled, and it waits for the splash to be
 * dismissed if one is showing.
 */
package com.xiaomi.appuniverse.business_ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.RouterHelper
import com.xiaomi.appuniverse.business_ui.search.view.CloudGamePopManager
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.itembinders.IChildFragmentChangeListener
import com.xiaomi.appuniverse.common.player.AutoPlayManager
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.ActionBarSearchView
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.ui.SearchFragmentInterface
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.viewmodels.SearchAiViewModel
import org.json.JSONObject

abstract class NativeBaseSearchFragment : NativeFeedFragment(), SearchFragmentInterface, BaseActivity.OnBackListener,
    SplashManager.SplashDismissListener {
    private var searchAiViewModel: SearchAiViewModel? = null
    fun initAiData() {
        // Does nothing if getRequestParams() is null or the view model is not yet created; it is
        // created in onCreateView. Results come back through the observer registered there.
        getRequestParams()?.let { searchAiViewModel?.fetchAiData(it) }
    }

    /**
     * 使用 lastReportPVSearchWord 判断是否为重复的 PV 上报
     */
    private var lastReportPVSearchWord = ""
    /**
     * The guide page uses the parent's check. Elsewhere a PV is a repeat only when the keyword
     * matches the last one seen, and every call stores the current word, so calling this changes
     * state. Starting from "", the words "a", "a", "b" give false, true, false.
     */
    override fun getIsRepeatPv(): Boolean {
        if ("/h52native/search/Guide" == tag) {
            return super.getIsRepeatPv()
        }
        val isRepeatPv = currentSearchWord == lastReportPVSearchWord
        lastReportPVSearchWord = currentSearchWord
        return isRepeatPv
    }

    protected var childFragmentChangeListener: IChildFragmentChangeListener? = null
    open var currentSearchWord = ""
    private var isPagerResume = false
    /**
     * Click tracking runs before currentSearchWord is updated, so the params it builds through
     * getAnalyticsParams hold the previous keyword. Moving these lines changes which keyword that
     * event carries.
     */
    open fun onSearch(searchQuery: SearchQuery) {
        Log.d(this.javaClass.simpleName, "call onSearch = $searchQuery")
        SearchDataSource.getInstance().addSearchQuery(searchQuery.keyword)
        trackSearchIfNecessary(searchQuery)
        currentSearchWord = searchQuery.keyword
        pageRefInfo.addLocalOneTrackParams("keyword", currentSearchWord)
        EventBusWrapper.post(SearchActivityPhone.SearchKeyDataOfNative(searchQuery, pageRefInfo))
    }

    final override val currentFragment: BaseFragment
        get() = this
    override val fragmentRefInfo: RefInfo
        get() = pageRefInfo
    /**
     * Returns a new empty View on every access.
     */
    final override val searchResultPanel: View
        get() = View(context())

    /**
     * Lookup order is the saved "keyword", then the intent's "keyword", then its "q", then the
     * current word. If the intent has keyword "" and no q, keyword becomes null and
     * currentSearchWord is kept. If both are "", the keyword becomes "".
     */
    override fun initParamsByNewIntent(savedInstanceState: Bundle?) {
        super.initParamsByNewIntent(savedInstanceState)
        var keyWord: String?
        if (savedInstanceState != null) {
            // 如果存在Bundle，优先使用bundle里保存的keyword
            keyWord = savedInstanceState.getString("keyword")
            if (keyWord == null) {
                keyWord = currentSearchWord
            }
        } else {
            val baseActivity = mWeakActivity?.get()
            var keyword = baseActivity?.intent?.getStringExtra("keyword")
            // keyword 为空时使用 intent 的 q 参数
            if (TextUtils.isEmpty(keyword)) {
                keyword = baseActivity?.intent?.getStringExtra("q")
            }
            if (keyword == null) {
                keyWord = currentSearchWord
            } else {
                keyWord = keyword
            }
        }
        currentSearchWord = keyWord
        pageRefInfo.addLocalOneTrackParams("keyword", currentSearchWord)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addPlayListener()
    }

    /**
     * Makes add and remove idempotent. Both onViewCreated and onHiddenChanged(false) call
     * addPlayListener, so without it the manager would be registered twice for scroll, lifecycle
     * and event-bus callbacks.
     */
    private var isAddPlayListener = false
    private val autoPlayManager = AutoPlayManager()
    private fun addPlayListener() {
        if (isAddPlayListener) {
            return
        }
        isAddPlayListener = true
        Log.d(TAG, "addPlayListener  $this")
        recyclerView.addOnScrollListener(autoPlayManager)
        lifecycle.addObserver(autoPlayManager)
        EventBusWrapper.register(autoPlayManager)
    }

    private fun removePlayListener() {
        if (!isAddPlayListener) {
            return
        }
        isAddPlayListener = false
        Log.d(TAG, "removePlayListener  $this")
        recyclerView.removeOnScrollListener(autoPlayManager)
        lifecycle.removeObserver(autoPlayManager)
        // The player is released while the manager is still registered on the event bus;
        // unregistering follows.
        autoPlayManager.releasePlayer()
        EventBusWrapper.unregister(autoPlayManager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        childFragmentChangeListener = null
        removePlayListener()
    }

    /**
     * Hiding clears both words. The next PV check after the fragment is shown again counts as a
     * repeat only if the keyword is still empty.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            currentSearchWord = ""
            lastReportPVSearchWord = ""
            childFragmentChangeListener?.onChildFragmentInvisible(this)
            removePlayListener()
            CloudGamePopManager.getInstance().hideCloudGamePop()
        } else {
            addPlayListener()
        }
    }

    override fun onSearchTextChanged(newText: String) {
        // Skips the track-param write when the text has not changed.
        if (currentSearchWord == newText) {
            return
        }
        currentSearchWord = newText
        pageRefInfo.addLocalOneTrackParams("keyword", currentSearchWord)
    }

    /**
     * 用搜索词代替搜索地址页面的keyword参数，此处需要注意
     *
     * @return AnalyticsParams
     */
    override fun getAnalyticsParams(): AnalyticParams {
        // While hidden, currentSearchWord is "", so an empty keyword is sent.
        return super.getAnalyticsParams().add("keyword", currentSearchWord)
    }

    /**
     * A null query is ignored. The method is final, so subclasses hook in through onSearch.
     */
    final override fun search(query: SearchQuery?) {
        if (query == null) {
            return
        }
        onSearch(query)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = mWeakActivity?.get()
        if (activity != null) {
            // The back listener is removed in onDestroy, not onDestroyView.
            activity.addOnBackPressedListener(this)
        }
        // The child-change listener is set only when the host activity implements it, and it is
        // cleared in onDestroyView.
        if (activity is IChildFragmentChangeListener) {
            childFragmentChangeListener = activity
        }
        val contentView = super.onCreateView(inflater, container, savedInstanceState)
        searchAiViewModel = ViewModelProviders.of(this).get(SearchAiViewModel::class.java)
        // Observed with viewLifecycleOwner, so observation stops when the view is destroyed.
        searchAiViewModel?.mLiveData?.observe(viewLifecycleOwner, observer())
        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()
        val activity = mWeakActivity?.get()
        if (activity != null) {
            activity.removeOnBackPressedListener(this)
        }
    }

    override fun onBackPressed(): Boolean {
        // The back press is consumed only when the fragment is visible and not the guide page. It
        // then returns to the result page when the parent's tag marks the new result fragment,
        // otherwise to the guide page.
        val hasBack = !isHidden && "/h52native/search/Guide" != tag
        if (hasBack) {
            if (SearchResultHelper.isNewSearchResultFragment(parentFragment?.tag)) {
                RouterHelper.backSearchResultPage(this)
            } else {
                RouterHelper.gotoSearchGuidePage(this)
            }
        }
        return hasBack
    }

    override fun onPause() {
        // The flag is cleared before super.onPause and set after super.onResume. loadSuccess reads
        // it to decide whether to start playback.
        isPagerResume = false
        super.onPause()
        onResumeAndSelectChange(isPagerResume)
    }

    override fun onResume() {
        super.onResume()
        isPagerResume = true
        onResumeAndSelectChange(isPagerResume)
    }

    /**
     * 页面切换挂起去挂起，恢复则处理是否可以自动播放
     */
    private fun onResumeAndSelectChange(isVisibleToUser: Boolean) {
        // When visible, the player search is scheduled 500 ms later. Otherwise the pending search
        // is cancelled, playback pauses and the splash listener is dropped, so onDismiss cannot
        // start playback while paused.
        if (isVisibleToUser) {
            // 延时查找可自动播放的视频
            recyclerView.postDelayed(autoPlayRunnable, 500)
        } else {
            // 移除可见性检测及播放,停止可能在播放的视屏
            recyclerView.removeCallbacks(autoPlayRunnable)
            autoPlayManager.pause()
            SplashManager.getInstance().removeSplashDismissListener(this)
        }
    }

    private val autoPlayRunnable: Runnable = object : Runnable {
        override fun run() {
            // While a splash is showing, the fragment registers itself for dismissal. onDismiss
            // then plays and unregisters, so the play is attempted once per registration.
            if (!SplashManager.getInstance().isDurationSplash) {
                autoPlayManager.findPlayerToPlay(recyclerView)
            } else {
                SplashManager.getInstance().addSplashDismissListener(this@NativeBaseSearchFragment)
            }
        }
    }

    private fun trackSearchIfNecessary(query: SearchQuery) {
        val ref = query.ref
        if (ref != null) {
            // Only these three refs produce a click event; a null or other ref tracks nothing.
            when (ref) {
                "input", "searchSpeechInput", "searchSpeechInputSearch" -> {
                    val actionParams = AnalyticParams()
                    actionParams.addExt("clickType", "searchAction")
                    actionParams.addExt("actionSource", query.ref)
                    NativeAnalyticUtils.trackNativeClickEvent(getAnalyticsParams(), actionParams)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // initParamsByNewIntent reads "keyword" back; "refs" is not read in this class.
        outState.putString("keyword", currentSearchWord)
        outState.putString("refs", pageRefInfo.refs)
        super.onSaveInstanceState(outState)
    }

    override fun loadSuccess(requestPage: Int, responseJSONObj: JSONObject) {
        super.loadSuccess(requestPage, responseJSONObj)
        // Posted to the view's message queue so the player search runs after the current callback.
        // It plays only while resumed.
        recyclerView.post(object : Runnable {
            override fun run() {
                if (isPagerResume) {
                    autoPlayManager.findPlayerToPlay(recyclerView)
                }
            }
        })
    }

    override fun onDismiss() {
        Log.i(TAG, "autoPlayRunnable splash dismiss to play")
        autoPlayManager.findPlayerToPlay(recyclerView)
        SplashManager.getInstance().removeSplashDismissListener(this)
    }

    /**
     * true: 代表配置接口加载成功
     */
    protected var aiConfigLoadSuccess = false
    private fun observer(): Observer<JSONObject?> {
        return object : Observer<JSONObject?> {
            override fun onChanged(jsonObject: JSONObject?) {
                // Each emission is parsed again, so the flag reflects the latest config and can go
                // back to false, in which case the view is left as it is.
                aiConfigLoadSuccess = parseAiConfigData(jsonObject)
                if (aiConfigLoadSuccess) {
                    updateAiView()
                }
            }
        }
    }

    open fun updateAiView() {
        // Exits when AIGC is disabled. The icon is updated only when the host is
        // SearchActivityPhone and it has a search view.
        if (!AiConfigInfo.aigcEnabled()) {
            return
        }
        Log.i(TAG, "${pageRefInfo.ref} start updateAiView...")
        val searchActivityPhone: SearchActivityPhone? = activity as? SearchActivityPhone
        val searchView: ActionBarSearchView? = searchActivityPhone?.searchView
        searchView?.updateAiIcon()
    }

    companion object {
        const val TAG = "NativeBaseSearchFragment"
    }
}
