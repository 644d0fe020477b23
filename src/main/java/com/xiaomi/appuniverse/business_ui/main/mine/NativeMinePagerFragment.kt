/*
 * Builds the native "mine" page: it finds the header views, requests page components, user info
 * and message count through MineRequestManager, and binds each response into the summary, service,
 * title-bar and update views. The update-app section is rebuilt from LocalAppController's update
 * list, both through a change listener and through a check-update callback, and falls back to a
 * network listener when the list is empty while offline. Offset changes of the collapsing app bar
 * are passed to the registered scroll callbacks and debounce an exposure-tracking runnable.
 * Because most views are lateinit, onViewCreated must run initView before initData and initEvent,
 * and onDestroyView removes the listeners and the EventBus registration added along the way.
 */
package com.xiaomi.appuniverse.business_ui.main.mine

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.mine.view.MineAccountSummaryViewV2
import com.xiaomi.appuniverse.business_ui.main.mine.view.MineAppManagerView
import com.xiaomi.appuniverse.business_ui.main.mine.view.MineServiceView
import com.xiaomi.appuniverse.business_ui.main.mine.view.MineTitleBarV2
import com.xiaomi.appuniverse.business_ui.main.mine.view.MineUpdateViewV2
import com.xiaomi.appuniverse.business_ui.main.mine.vm.MineSummaryEventBean
import com.xiaomi.appuniverse.business_ui.main.mine.vm.MineViewState
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.MineTrackUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.component.base.AppBarScrollStateCallback
import com.xiaomi.appuniverse.common.component.componentbeans.MineAppToolsData
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleActivityData
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleBannerData
import com.xiaomi.appuniverse.common.component.componentbeans.MineSummaryComponent
import com.xiaomi.appuniverse.common.component.componentbeans.MineTitleBarComponent
import com.xiaomi.appuniverse.common.component.componentbeans.MineUpdateComponent
import com.xiaomi.appuniverse.common.component.itembinders.IChildFragmentChangeListener
import com.xiaomi.appuniverse.common.component.itembinders.bindComponent
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.utils.HomePageHeaderBehavior
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.customappbarlayout.AppBarLayout
import com.xiaomi.appuniverse.customappbarlayout.CollapsingToolbarLayout
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.receiver.NetworkMonitor
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.LocalAppController
import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab
import com.xiaomi.appuniverse.ui.UpdateAppsSortHelp
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.xmsf.account.LoginManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * @description: Mine page
 */
class NativeMinePagerFragment : PagerWebFragmentInPrimaryTab(), NetworkMonitor.NetworkChangeListener,
    IChildFragmentChangeListener {
    companion object {
        private const val TAG = "NativeMinePagerFragment"
    }

    /**
     * Uses the lateinit title bar, so it only works after initView has run; before that the access
     * throws UninitializedPropertyAccessException. If the title bar has no download view, nothing
     * happens.
     */
    override fun onChildFragmentInvisible(fragment: BaseFragment) {
        mineTileBar.getDownloadView()?.onChildFragmentInvisible()
    }

    private lateinit var mineAppServiceView: MineServiceView
    private lateinit var mineSummaryView: MineAccountSummaryViewV2
    private lateinit var mineTileBar: MineTitleBarV2
    private lateinit var mineUpdateLayout: MineUpdateViewV2
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    /**
     * Set to true only by requestAndBindUpdateApps when the update list comes back empty while
     * offline; onNetworkChanged retries only while it is true.
     */
    private var needReload = false
    /**
     * Created in initEvent; onResume checks isInitialized before adding it again, and
     * onDestroyView removes it.
     */
    private lateinit var updateAppsChangedListener: LocalAppManager.AbstractUpdateAppsChangedListener
    private lateinit var mineAppManagerView: MineAppManagerView
    private lateinit var expandCollapseHeaderLayout: LinearLayout
    /**
     * Starts at Int.MAX_VALUE so the first real offset, which is zero or negative, always differs
     * from it and is handled by the offset listener.
     */
    private var lastVerticalOffset: Int = Int.MAX_VALUE
    /**
     * Iterated on every offset change; copy-on-write iteration works on a snapshot, so a callback
     * added or removed during dispatch does not cause a ConcurrentModificationException.
     */
    private val scrollStateCallbacks = CopyOnWriteArrayList<AppBarScrollStateCallback>()
    /**
     * Both outcomes call requestAndBindUpdateApps again, so the update section is rebuilt whether
     * a pending update check succeeded or failed. It is registered only while LocalAppController
     * still reports update data as loading.
     */
    private val checkUpdateCallback = object : LocalAppController.CheckUpdateCallback {
        override fun onFailed(errorCode: Int) {
            requestAndBindUpdateApps()
        }

        override fun onSuccess() {
            requestAndBindUpdateApps()
        }
    }

    /**
     * Registers with EventBus first so updateMineSummaryComponent can receive events. initView
     * must come before the other two steps because they use the views it looks up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBusWrapper.register(this)
        initView()
        initData()
        initEvent()
    }

    private fun initEvent() {
        // Repeated offsets are ignored. For example, offset -120 with totalScrollRange 300 stores
        // -120, passes (-120, 300) to each callback and schedules exposure tracking, because 120 <
        // 300.
        appBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (lastVerticalOffset != verticalOffset) {
                lastVerticalOffset = verticalOffset
                val totalScrollRange = appBarLayout.totalScrollRange
                scrollStateCallbacks.forEach { callback ->
                    callback.onOffsetChanged(
                        scrollOffset = verticalOffset,
                        totalScrollRange = totalScrollRange
                    )
                }
                tryTrackHeaderExposureEvent()
                Log.d(TAG,"verticalOffset = $verticalOffset  || totalScrollRange = ${totalScrollRange}")
            }
        }
        // Rebinds the update section whenever LocalAppController reports a change in the update
        // list.
        updateAppsChangedListener = object : LocalAppManager.AbstractUpdateAppsChangedListener() {
            override fun onUpdateAppsChanged() {
                requestAndBindUpdateApps()
            }
        }
        // On login, fetches the user info and binds the same summary data into both the summary
        // view and the service view. If baseFragmentObserver is null, no request is made. Logout
        // is ignored.
        mineSummaryView.setAccountListener(object : LoginManager.AccountListener {
            override fun onLogin(userId: String, serviceToken: String, security: String) {
                if (baseFragmentObserver != null) {
                    val job =
                        MineRequestManager.getManager().requestUserInfo(this@NativeMinePagerFragment,
                            Parameter.getBaseParametersForH5ToNative(this@NativeMinePagerFragment),
                            object : MineRequestManager.MineRequestCallback {
                                override fun responseOfUserInfo(success: Boolean, response: JSONObject?) {
                                    if (success && response != null) {
                                        MineSummaryComponent.initMineSummaryComponent(response)?.data?.let {
                                            mineSummaryView?.bindComponent(
                                                this@NativeMinePagerFragment,
                                                it,
                                                0
                                            )
                                            mineAppServiceView.bindComponent(
                                                this@NativeMinePagerFragment,
                                                it,
                                                0
                                            )
                                        }
                                    }
                                }
                            })
                    // Hands the request job to baseFragmentObserver.
                    baseFragmentObserver.addJob(job)
                }
            }

            override fun onLogout() {
            }
        })
        // Added here and again in onResume; removed in onDestroyView.
        LocalAppController.getInstance().addUpdateListener(updateAppsChangedListener)
    }

    private fun initView() {
        // Looks up every header view from rootView. Each custom view that needs the fragment
        // receives it through its set*Context call.
        appBarLayout = rootView.findViewById(R.id.native_mine_page_appbar_layout)
        mineUpdateLayout = rootView.findViewById(R.id.mine_update_layout)
        collapsingToolbarLayout = rootView.findViewById(R.id.native_mine_page_appbar_toolbar_layout)
        mineSummaryView = rootView.findViewById(R.id.mine_summary_root)
        mineSummaryView.setNativeContext(this)
        mineTileBar = rootView.findViewById(R.id.title_bar)
        mineAppManagerView = rootView.findViewById(R.id.mine_app_manager_layout)
        mineAppServiceView = rootView.findViewById(R.id.mine_service_layout)
        mineAppServiceView.setFragmentContext(this)
        expandCollapseHeaderLayout = rootView.findViewById(R.id.expand_collapse_header)
        mineTileBar.setNativeContext(this)
        mineTileBar.setPageTag(pageRefInfo.ref)
        mineUpdateLayout.setNativeContext(this)
        // Reset to 0 now, because the real heights are only known after layout. The posted block
        // then adds the title-bar and tab-container heights. The later post in
        // setMiniHeightWithNoGuide is queued after this one, so its value is the one left in
        // place.
        collapsingToolbarLayout.minimumHeight = 0
        collapsingToolbarLayout.post {
            collapsingToolbarLayout.minimumHeight =
                collapsingToolbarLayout.minimumHeight + mineTileBar.height + basePagerTabContainer.height
        }
        val layoutParams = expandCollapseHeaderLayout.layoutParams as ViewGroup.MarginLayoutParams
        // Pushes the expandable header down by the title-bar height so the title bar does not
        // cover it.
        layoutParams.topMargin = mineTileBar.getMineTitleBarHeight()
        // Posted so that the coordinator behavior is attached first. The drag callback returns
        // true in every case, which allows dragging the header when the behavior is a
        // HomePageHeaderBehavior; any other behavior is left unchanged.
        appBarLayout.post {
            (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).run {
                (behavior as? HomePageHeaderBehavior)?.apply {
                    setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                        override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                            return true
                        }
                    })
                }
            }
        }
        // Sizes the title bar before the minimum collapsed height is computed from it in the
        // posted block.
        setMineTileLayoutParams()
        setMiniHeightWithNoGuide()
    }

    private fun initData() {
        requestForNewData()
    }

    /**
     * A refresh re-requests the full page data after the base refresh.
     */
    override fun refreshData() {
        super.refreshData()
        requestForNewData()
    }

    /**
     * Each array element supplies a type and a data string. The three known types are decoded with
     * Moshi into their bean classes, and unknown types are skipped. The key is the type plus the
     * element index, so "nativeMyPageMenu" at index 2 becomes "nativeMyPageMenu2", and two entries
     * of the same type stay separate. A null array yields an empty map.
     */
    private fun parseMenuData(componentJsonArray: JSONArray?): MutableMap<String, Any?> {
        val componentsMap = mutableMapOf<String, Any?>()
        componentJsonArray?.apply {
            // A single Moshi instance is built per parse and shared by all adapters created in the
            // loop.
            val moshi = Moshi.Builder().build()
            (0 until length()).forEach {
                val jsonObject = optJSONObject(it)
                val type = jsonObject.optString("type")
                val data = jsonObject.optString("data")
                when (type) {
                    //应用工具
                    "nativeMyPageAppTools" -> {
                        val adapter = moshi.adapter(MineAppToolsData::class.java)
                        componentsMap[type + it] = adapter.fromJson(data)
                    }
                    //精选广告banner
                    "nativeMyPageCarouselBanner" -> {
                        val adapter = moshi.adapter(MineMiddleBannerData::class.java)
                        componentsMap[type + it] = adapter.fromJson(data)
                    }
                    //我的活动
                    "nativeMyPageMenu" -> {
                        val adapter = moshi.adapter(MineMiddleActivityData::class.java)
                        componentsMap[type + it] = adapter.fromJson(data)
                    }
                }
            }
        }
        return componentsMap
    }


    /**
     * Runs as a coroutine and returns its Job. The loading state is shown first. If update data is
     * still loading, the check-update callback is registered and the coroutine returns with
     * loading still shown; the callback later calls this method again.
     */
    private fun requestAndBindUpdateApps(): Job = launch {
        mineUpdateLayout.showLoading()
        if (LocalAppController.getInstance().isUpdateDataLoading) {
            LocalAppController.getInstance().addUpdateCheckedCallbackOrNotify(checkUpdateCallback)
            return@launch
        }
        // Sorting the update apps and looking up each AppInfo run on the IO dispatcher. Packages
        // without an AppInfo are dropped by mapNotNull, so the result can be shorter than the
        // update list.
        val appInfos = withContext(Dispatchers.IO) {
            UpdateAppsSortHelp.updateAppsSort(LocalAppController.getInstance().updateApps).mapNotNull {
                AppInfo.getByPackageName(it.packageName)
            }
        }
        mineUpdateLayout.hideLoading()
        Log.d(TAG, "onUpdateAppsChanged = ${appInfos.size}")
        // Binding is skipped when MineUpdateComponent.from or its data returns null.
        MineUpdateComponent.from(ArrayList(appInfos))?.data?.let {
            mineUpdateLayout?.bindComponent(
                this@NativeMinePagerFragment,
                it,
                0
            )
        }
        // An empty list while offline marks the page for reload and registers the fragment as a
        // network listener, so onNetworkChanged can try again once the network changes.
        if (appInfos.isEmpty() && !ConnectivityManagerCompat.isConnected()) {
            needReload = true
            NetworkMonitor.unregisterNetworkListener(object : NetworkMonitor.NetworkChangeListener {
                override fun onNetworkChanged(state: Int) {

                }
            })
            NetworkMonitor.registerNetworkListener(this@NativeMinePagerFragment)
        }
    }

    /**
     * The is_login flag is read once, when the ref info is created.
     */
    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo(
            "mine", 0L
        ).addLocalOneTrackParams("is_login", LoginManager.getManager().isUserLogin)
    }

    override fun getLayoutResId(): Int {
        return R.layout.native_mine_page_fragment_v2
    }

    /**
     * Undoes the registrations made in initEvent, requestAndBindUpdateApps and onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        NetworkMonitor.unregisterNetworkListener(this)
        LocalAppController.getInstance().removeUpdateListener(updateAppsChangedListener)
        EventBusWrapper.unregister(this)
    }

    /**
     * Retries only after an empty offline load has set needReload; any non-zero state triggers the
     * retry, and zero is ignored.
     */
    override fun onNetworkChanged(state: Int) {
        if (needReload) {
            if (0 != state) {
                requestAndBindUpdateApps()
            }
        }
    }

    /**
     * Hides the tab container before the base onResume runs. It then adds the update listener
     * again if initEvent has already created it.
     */
    override fun onResume() {
        basePagerTabContainer.visibility = View.GONE
        super.onResume()
        if (::updateAppsChangedListener.isInitialized) {
            LocalAppController.getInstance().addUpdateListener(updateAppsChangedListener)
        }
    }

    /**
     * Only when the page is both resumed and selected does it start download tracking and fetch
     * the message count for the title bar. In every other combination, download tracking is
     * stopped.
     */
    override fun onResumeAndSelectChange(isPagerResume: Boolean, isPagerSelected: Boolean) {
        super.onResumeAndSelectChange(isPagerResume, isPagerSelected)
        if (isPagerResume && isPagerSelected) {
            mineTileBar.getDownloadView()?.registerDownloadTrack()
            if (baseFragmentObserver != null) {
                val job =
                    MineRequestManager.getManager().requestMessageCount(this@NativeMinePagerFragment,
                        Parameter.getBaseParametersForH5ToNative(this@NativeMinePagerFragment),
                        object : MineRequestManager.MineRequestCallback {
                            override fun responseOfMessageCount(
                                success: Boolean, response: JSONObject?
                            ) {
                                if (success && response != null) {
                                    MineTitleBarComponent.initMineTitleBarComponent(response)?.data?.let {
                                        mineTileBar?.bindComponent(
                                            this@NativeMinePagerFragment, it, 0
                                        )
                                    }
                                }

                            }

                        })
                baseFragmentObserver.addJob(job)
            }
        } else {
            mineTileBar.getDownloadView()?.unregisterDownloadTrack()
        }
    }

    /**
     * Requests the page components together with user info and message count. Each response
     * arrives in its own callback method below.
     */
    private fun requestForNewData() {
        val jsonParameter = Parameter.getBaseParametersForH5ToNative(this)
        MineRequestManager.getManager().request(this, jsonParameter,
            object : MineRequestManager.MineRequestCallback {
                // Copies each top-level key into pageRefInfo's transmit params. "list" is held
                // back for parseMenuData and yields null, so it is not copied. For example,
                // {"sid":"a","hasMore":true,"list":[...]} adds sid="a" and hasMore=true. Keys not
                // listed are copied as raw values.
                override fun responseOfComponents(isCache: Boolean, response: JSONObject) {
                    var menuComponentArray: JSONArray? = null
                    val keys = response.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = when (key) {
                            "useExpId" -> {
                                //埋点
                                OneTrackParams.addUseExpId(response.optString(key))
                            }
                            "sid" -> response.optString(key)
                            "list" -> {
                                menuComponentArray = response.optJSONArray(key)
                                null
                            }
                            "hasMore" -> response.optBoolean(key)
                            "thumbnail" -> response.optString(key)
                            else -> response.get(key)
                        }
                        if (value != null) {
                            pageRefInfo.addTransmitParam(key, value)
                        }
                    }
                    // The parsed component map is returned but not stored here.
                    parseMenuData(menuComponentArray)
                }


                override fun responseOfMessageCount(success: Boolean, response: JSONObject?) {
                    if (success && response != null) {
                        MineTitleBarComponent.initMineTitleBarComponent(response)?.data?.let {
                            mineTileBar?.bindComponent(
                                this@NativeMinePagerFragment, it, 0
                            )
                        }
                    }
                }

                // Caches the response in MineViewState.userInfoJSONObject so
                // updateMineSummaryComponent can rebuild the summary later without a new request.
                override fun responseOfUserInfo(success: Boolean, response: JSONObject?) {
                    if (success && response != null) {
                        MineViewState.userInfoJSONObject = response
                        MineSummaryComponent.initMineSummaryComponent(response)?.data?.let {
                            mineSummaryView?.bindComponent(
                                this@NativeMinePagerFragment,
                                it,
                                0
                            )
                            mineAppServiceView.bindComponent(
                                this@NativeMinePagerFragment,
                                it,
                                0
                            )
                        }
                    }
                }
            });
    }

    override fun initCompleted() {
        super.initCompleted()
        // Enables nested scrolling of the current web view inside the coordinator layout. Nothing
        // happens if there is no web view.
        currentWebView?.enableNestedScrollInCoordinateLayout()
    }

    private fun setMineTileLayoutParams() {
        val mineTitleBarLayoutParams = mineTileBar.layoutParams
        // The title-bar height is the tools-height dimension plus the status-bar height, so its
        // content sits below the status bar.
        mineTitleBarLayoutParams.height =
            AppGlobals.getResources().getDimensionPixelOffset(R.dimen.native_mine_title_bar_tools_height) + MarketUtils.getStatusBarHeight()
        mineTileBar.layoutParams = mineTitleBarLayoutParams
    }

    private fun setMiniHeightWithNoGuide() {
        collapsingToolbarLayout.post {
            // Posted so the tab container has been measured. The collapsed header keeps the title
            // bar plus tab-container height visible.
            collapsingToolbarLayout.minimumHeight = mineTileBar.getMineTitleBarHeight() + basePagerTabContainer.height
        }
    }

    /**
     * Debounces exposure tracking: any pending run is cancelled and a new one is scheduled 800 ms
     * later, but only while the header is not fully collapsed. For example, with totalScrollRange
     * 300, offset -300 gives 300, which is not below 300, so nothing is scheduled; offset -100
     * schedules a run.
     */
    private fun tryTrackHeaderExposureEvent() {
        ThreadUtils.cancelAsyncTaskAction(exposureRunnable)
        val currentOffset = -lastVerticalOffset
        if (currentOffset < appBarLayout.totalScrollRange) {
            ThreadUtils.runInAsyncTaskDelayed(exposureRunnable, 800)
        }
    }

    /**
     * The isInitialized checks protect against a run before initView has assigned the views. Items
     * from the update section are collected with a flag saying whether that section is fully
     * visible. Login status is tracked only when the summary view is fully visible.
     */
    private val exposureRunnable = Runnable {
        val list = mutableListOf<AnalyticParams>()
        if (::mineUpdateLayout.isInitialized) {
            mineUpdateLayout.getExposeEventItems(
                UIUtils.isViewCompleteVisible(
                    mineUpdateLayout
                )
            )?.let { list.addAll(it) }
        }
        if (::mineSummaryView.isInitialized && UIUtils.isViewCompleteVisible(mineSummaryView)) {
            MineTrackUtil.trackLoginStatus()
        }
        // Each collected item with OneTrack params sends an "expose" event. Monitor URLs combined
        // from all items are attached to the native exposure event only when there is at least
        // one.
        if (list.isNotEmpty()) {
            list.forEach {
                //埋点
                val onetrackParams = OneTrackAnalyticUtils.createOneTrackParams(it.get("oneTrackParam_localOneTrackParams"))
                if (onetrackParams != null) {
                    OneTrackAnalyticUtils.trackEvent(
                        "expose", onetrackParams
                    )
                }
            }
            val monitorArray: JSONArray = NativeAnalyticUtils.combineMonitorUrlFromItems(list)
            if (monitorArray.length() > 0) {
                NativeAnalyticUtils.trackNativeExposureEvent(
                    analyticsParams, list, monitorArray.toString()
                )
            } else {
                NativeAnalyticUtils.trackNativeExposureEvent(analyticsParams, list)
            }
        }
    }


    /**
     * 个人更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateMineSummaryComponent(customEvent: MineSummaryEventBean?) {
        // Runs on the main thread. It rebuilds only the summary view, not the service view, from
        // the cached user info. If no user info has been cached yet, or the event is null, nothing
        // happens.
        if (null != customEvent) {
            MineViewState.userInfoJSONObject?.apply {
                MineSummaryComponent.initMineSummaryComponent(this)?.data?.let {
                    mineSummaryView?.bindComponent(
                        this@NativeMinePagerFragment,
                        it,
                        0
                    )
                }

            }
        }
    }
}
