/*
 * Runs the search guide (entry) page inside SearchActivityPhone. It loads the "search/guidepageV2"
 * API with its own request parameters and takes its content view from the activity's preloader. A
 * submitted search goes to the result page, and typed text goes to the suggestion page. An AI
 * invite bar is shown or hidden from AiConfigInfo and the login state, with expose and click
 * tracking. The fragment registers on the event bus in onCreate and unregisters in onDestroy, and
 * an ApplyStatusEvent re-runs updateAiView.
 */
package com.xiaomi.appuniverse.business_ui.search

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.RouterHelper
import com.xiaomi.appuniverse.business_ui.base.SearchPreLoadData
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.utils.ExposureAppIdManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.xmsf.account.LoginManager

import java.util.HashMap

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/h52native/search/Guide")
class NativeSearchGuideFragment : NativeBaseSearchFragment() {

    /**
     * Set in onViewCreated; while it is still 0 the view was never created, so onBackPressed
     * records no detain time.
     */
    private var enterTime = 0L
    private var aiInviteBar: View? = null
    private var aiInviteBarText: TextView? = null
    private var inviteBarLeftIcon: ImageView? = null

    /**
     * Binds the bar views, picks the light or dark icon and starts the bar hidden; updateInviteBar
     * decides visibility later. It must run before initInviteBarListener, or the listener would
     * attach to a null bar.
     */
    private fun initAiView(rootView: View) {
        aiInviteBar = rootView.findViewById(R.id.ai_invite_bar)
        aiInviteBarText = rootView.findViewById(R.id.ai_invite_bar_text)
        inviteBarLeftIcon = rootView.findViewById(R.id.invite_bar_left_icon)
        inviteBarLeftIcon?.setImageResource(
            DarkUtils.adaptDarkRes(R.drawable.ai_invite_bar_icon, R.drawable.ai_invite_bar_icon_dark)
        )
        aiInviteBar?.visibility = View.GONE
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return "searchEntry"
    }

    /**
     * Does nothing when AIGC is disabled; otherwise refreshes the invite bar and has the
     * activity's search view refresh its AI icon.
     */
    override fun updateAiView() {
        if (!AiConfigInfo.aigcEnabled()) return
        Log.i(TAG, "search_entry start updateAiView..")
        updateInviteBar()
        (activity as? SearchActivityPhone)?.searchView?.updateAiIcon()
    }

    private fun initInviteBarListener() {
        aiInviteBar?.setOnClickListener {
            jumpApplyPage()
            trackAiBarEvent("click")
        }
    }

    private fun jumpApplyPage() {
        val url = Uri.parse(Constants.AI_APPLY_PAGE_URL).toString()
        MarketUtils.startCommonWebActivity(activity, url)
    }

    /**
     * The nesting_type tag is added only for the search-result from-ref. A reload happens only for
     * a non-empty from-ref that the experiment enables for refresh.
     */
    private fun refreshPage() {
        val fromRef = FromDataManager.getCurFromRef()
        if (TextUtils.equals(fromRef, "native_market_search_result")) {
            pageRefInfo.addLocalOneTrackParams("nesting_type", fromRef)
        }
        if (fromRef.isNotEmpty() && ExperimentManager.isRefreshAfterSearch(fromRef)) {
            refreshPage(fromRef)
        }
    }

    /**
     * The activity's common AI params are merged after the fixed keys, so they can replace them.
     * ai_apply_status is put last and always keeps the current status.
     */
    private fun trackAiBarEvent(eventName: String) {
        val isLogin = LoginManager.getManager().hasLogin() == 1
        val map = HashMap<String, Any>()
        map["ref"] = "native_market_search_entry"
        map["item_type"] = "button"
        map["item_name"] = "ai_apply_btn"
        map["is_login"] = isLogin
        map["aigc_status"] = AiConfigInfo.getAigcStatus(isLogin)
        (activity as? SearchActivityPhone)?.let {
            map.putAll(it.searchAiCommonParams)
        }
        map["ai_apply_status"] = AiConfigInfo.applyStatus.status
        OneTrackAnalyticUtils.trackEvent(eventName, map)
        Log.i(TAG, "trackAiBarEvent：$eventName")
    }

    /**
     * Returns without touching the bar when it is unbound or AIGC is off. The bar is visible only
     * for a logged-in user with the invite config on and status NOT_APPLY or APPLYING, each with
     * its own text. Every call that leaves it visible sends another expose event.
     */
    private fun updateInviteBar() {
        if (aiInviteBar == null || !AiConfigInfo.aigcEnabled()) return
        val isLogin = LoginManager.getManager().hasLogin() == 1
        if (!AiConfigInfo.inviteBarConfig || !isLogin) {
            aiInviteBar?.visibility = View.GONE
            return
        }
        when (AiConfigInfo.applyStatus) {
            AiConfigType.NOT_APPLY -> {
                aiInviteBar?.visibility = View.VISIBLE
                aiInviteBarText?.text = getString(R.string.ai_invite_bar_not_apply_text)
            }
            AiConfigType.APPLYING -> {
                aiInviteBar?.visibility = View.VISIBLE
                aiInviteBarText?.text = getString(R.string.ai_invite_bar_applying_text)
            }
            else -> aiInviteBar?.visibility = View.GONE
        }
        if (aiInviteBar?.visibility == View.VISIBLE) {
            trackAiBarEvent("expose")
        }
    }

    /**
     * Returns null when the context is not SearchActivityPhone or it has no preloader.
     */
    override fun getLayoutContentView(parent: ViewGroup?): View? {
        return if (context is SearchActivityPhone) {
            (context as SearchActivityPhone).searchViewPreloader?.getGuidePageContentView()
        } else {
            null
        }
    }

    /**
     * The dwell time is stored only when the base class did not consume the back press, the page
     * is visible and enterTime was set. For example, enterTime 1000 and now 6000 store 5000.
     */
    override fun onBackPressed(): Boolean {
        val onBackPressed = super.onBackPressed()
        if (!onBackPressed && !isHidden && enterTime != 0L) {
            val toolPageDetainTime = System.currentTimeMillis() - enterTime
            PrefUtils.setLong("pref_search_page_detain_time", toolPageDetainTime)
            Log.d(TAG, "onBackPressed enterTime = $enterTime , detainTime = $toolPageDetainTime")
        }
        return onBackPressed
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        enterTime = System.currentTimeMillis()
        initAiView(view)
        initInviteBarListener()
        // Passes false here, while onSearch passes true.
        RecommendAfterSearchHelper.instance.handleHomeStatus(false)
    }

    override fun getUIConfig(): UIConfig {
        return UIConfig(false)
    }

    override fun onSearch(query: SearchQuery) {
        // The session value is the device id followed by the current millis, so two searches in
        // different milliseconds get different values.
        query.addExtraParam("search_session",Client.getClientAllVersionDeviceId() + System.currentTimeMillis().toString())
        super.onSearch(query)
        RecommendAfterSearchHelper.instance.handleHomeStatus(true)
        // Removing the "searchQuery" extra afterwards keeps the same intent query from being
        // handled again.
        RouterHelper.gotoSearchResultPage(this, currentSearchWord, query)
        (mWeakActivity?.get() as? SearchActivityPhone)?.intent?.removeExtra("searchQuery")
    }

    override fun onSearchTextChanged(newText: String) {
        super.onSearchTextChanged(newText)
        // Empty text does not open the suggestion page.
        if (!TextUtils.isEmpty(newText)) {
            val word: String = newText
            RouterHelper.gotoSearchSugPage(this, word)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the page is shown again, the session id param is refreshed and the page may reload.
        // The invite bar is updated only if a re-expose was requested, and clearing the flag
        // afterwards limits that to one extra exposure.
        if (!hidden) {
            (activity as? SearchActivityPhone)?.getSearchSessionId()?.let {
                pageRefInfo.addLocalOneTrackParams(
                    "search_session_id", it
                )
            }
            refreshPage()
            if (AiConfigInfo.aiBarNeedReExpose) {
                Log.i(TAG, "onHiddenChanged, ai invite bar need update and expose...")
                updateInviteBar()
                AiConfigInfo.aiBarNeedReExpose = false
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Always saves false, and onCreateView reads this key first, so a recreated fragment does
        // not start from preloaded data.
        outState.putBoolean("searchGuideStartPreloadData", false)
        super.onSaveInstanceState(outState)
    }

    /**
     * Adds the fixed ref/refs values and the previously exposed app ids to the base H5-to-native
     * parameters.
     */
    override fun getRequestParams(): MutableMap<String, Any> {
        val baseParameters = Parameter.getBaseParametersForH5ToNative(this)
        baseParameters["ref"] = "searchEntry"
        baseParameters["refs"] = "searchEntry"
        baseParameters["previousAppIds"] = ExposureAppIdManager.manager.getPreviousAppIdsStr()
        return baseParameters
    }

    override fun getPageRequestApi(): String {
        return "search/guidepageV2"
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.native_search_guide_fragment_layout
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Saved state wins over arguments, and both default to false. The flag is assigned before
        // super.onCreateView runs, and initAiData follows it.
        if (savedInstanceState != null) {
            isFirstLoadUsePreLoad =
                    savedInstanceState.getBoolean(
                            "searchGuideStartPreloadData",
                            false
                    )
        } else if (arguments != null) {
            isFirstLoadUsePreLoad = arguments?.getBoolean("searchGuideStartPreloadData", false) ?: false
        }
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        initAiData()
        return rootView
    }

    /**
     * Uses -1L as the id and adds the search session id only when the activity supplies one.
     */
    override fun createRefInfoOfPage(): RefInfo {
        val refInfo = RefInfo("searchEntry", -1L)
        (activity as? SearchActivityPhone)?.getSearchSessionId()?.let {
            refInfo.addLocalOneTrackParams("search_session_id", it)
        }
        return refInfo
    }

    override fun onDestroy() {
        super.onDestroy()
        // Preloaded search data is dropped once no search activity is left
        if (ActivityMonitor.getExistingActivities().filterIsInstance<SearchActivityPhone>().isEmpty()) {
            SearchPreLoadData.getInstance().clear()
        }
        // Pairs with the register call in onCreate.
        EventBusWrapper.unregister(this)
    }

    /**
     * Runs on the main thread. A null status is ignored, and only a status that differs from the
     * stored one is saved and redraws the AI view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ApplyStatusEvent) {
        val applyStatus = event.applyStatus
        Log.i("ApplyStatusEvent", "onEvent applyStatus=$applyStatus")
        if (applyStatus != null) {
            val oldStatus = AiConfigInfo.applyStatus.status
            if (applyStatus != oldStatus) {
                AiConfigInfo.updateApplyStatus(applyStatus)
                updateAiView()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusWrapper.register(this)
    }

    companion object {
        const val TAG = "NativeSearchGuideFragment"
    }
}
