/*
 * Shows a paged list of reverse-ad components in a RecyclerView, loading pages through
 * NativeReverseAdViewModel and reporting load timings and page views. The first request is made in
 * onAttach, before any view exists. Results arrive through the view model's LiveData, and bindData
 * fills the adapter only once initView has run. currentPage starts at -1 and each fetch asks for
 * currentPage + 1, so page 0 replaces the list and later pages append to it. A null result sets
 * hasNextPageLoadFailed, which refreshData needs before it retries.
 */
package com.xiaomi.appuniverse.reverse_ad.page

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.reverse_ad.NativeReverseAdViewModel
import com.xiaomi.appuniverse.reverse_ad.data.ReverseAdData
import com.xiaomi.appuniverse.reverse_ad.data.ReverseAdTrackInfo
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import kotlin.math.roundToInt
import org.json.JSONObject

class NativeReverseAdFragment : NativeBaseFragment() {

    private lateinit var viewModel: NativeReverseAdViewModel
    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var loadingView: NativeEmptyLoadingView? = null
    private var componentAdapter: BaseComponentBinderAdapter<BaseNativeComponent>? = null
    private var recyclerViewExposureHelper: RecyclerViewExposureHelper? = null
    /**
     * Page number reported by the last successful load, or -1 until one arrives.
     */
    @Volatile
    private var currentPage = ORIGINAL_PAGE_NUM
    @Volatile
    private var viewInited = false
    /**
     * Set by a null result and cleared by a successful one. refreshData does nothing while it is
     * false.
     */
    private var hasNextPageLoadFailed = false
    /**
     * Identity of the value last passed to bindData. The observer uses it to skip a second
     * delivery of the same object.
     */
    private var lastBoundData: ReverseAdData? = null

    companion object{
        private const val TAG = "NativeReverseAdFragment"
        private const val ORIGINAL_PAGE_NUM = -1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Measured from the begin time recorded at the start of onAttach.
        ReverseAdTrackInfo.recordFragmentCreateDuration()
        OneTrackRequestUtil.trackFragmentCreate(
            "open_fragment_page",
            ReverseAdTrackInfo.fragmentCreateBeginTime,
            pageRefInfo,
            true
        )
    }

    override fun tryTrackPvEvent() {
        if (checkPvReady()) {
            trackPvEventAsync()
        }
    }

    private fun checkPvReady(): Boolean {
        // A page view counts only when the fragment is resumed, not hidden, and has at least one
        // bound component, so an empty or failed load is never tracked.
        return isResumed && !isHidden && !componentAdapter?.data.isNullOrEmpty()
    }

    private fun trackPvEventAsync() {
        // Runs off the main thread. repeatPV is set after the first report, so every later report
        // for this fragment is marked as repeated.
        ThreadUtils.runInAsyncTask(Runnable {
            recyclerView?.let { recyclerViewExposureHelper?.tryNotifyExposureEvent(it, 200) }
            NativeAnalyticUtils.trackNativePvEvent(this.analyticsParams, this.getIsRepeatPv())
            this.repeatPV = true
        })
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("native_reverse_ad_page", -1)
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return "${getParentRefs()}-native_reverse_ad_page"
    }

    // Visible size of the list in dp, or 0 x 0 when it is not shown
    override fun getScreenSize(): JSONObject {
        val jsonObject = JSONObject()
        val rect = Rect()
        // getGlobalVisibleRect returns false when no part of the list is on screen, which gives
        // the 0 x 0 branch.
        if (recyclerView?.getGlobalVisibleRect(rect) == true) {
            jsonObject.put("width", ResourceUtils.px2dp((rect.right - rect.left).toFloat()).roundToInt())
            jsonObject.put("height", ResourceUtils.px2dp((rect.bottom - rect.top).toFloat()).roundToInt())
        }else{
            jsonObject.put("width", 0)
            jsonObject.put("height", 0)
        }
        return jsonObject
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.native_reverse_ad_fragment
    }

    override fun onAttach(context: Context) {
        // Recorded before super so the create duration also covers the base class's attach work.
        ReverseAdTrackInfo.recordFragmentCreateBeginTime()
        super.onAttach(context)
        // The view model must exist before fetchData calls it. Fetching here starts the request
        // while the view is not yet inflated.
        initViewModel()
        fetchData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = super.onCreateView(inflater, container, savedInstanceState)
        // initView must come first so the adapter exists and viewInited is true when iniData
        // binds.
        initView()
        iniData()
        return rootView
    }

    private fun iniData() {

        // A value that arrived before the view existed only updated currentPage, so it is bound
        // again now that the adapter can show it.
        viewModel.liveData.value?.let {
            bindData(it)
        }

        viewModel.liveData.observe(viewLifecycleOwner, observer())
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        viewModel.liveData.removeObservers(this)
    }

    private fun observer(): Observer<ReverseAdData?> {
        return object : Observer<ReverseAdData?> {
            override fun onChanged(data: ReverseAdData?) {
                // Drops results once context() is null or reports that it is finishing.
                if (context() == null || (context() != null && context()!!.isFinishCalled) || (context() != null && context()!!.isFinishing)) {
                    return
                }
                // The value already bound by hand in iniData is delivered again on observe.
                if (data != null && data === lastBoundData) {
                    return
                }
                bindData(data)
            }
        }
    }

    private fun bindData(data: ReverseAdData?) {
        lastBoundData = data
        ReverseAdTrackInfo.recordLoadDataDuration()
        if (data != null) {
            // The next fetch requests this page + 1. For example, requestPage 2 leads to a request
            // for page 3.
            currentPage = data.requestPage
            hasNextPageLoadFailed = false

            if (viewInited) {
                refreshPage(data)
                tryTrackPvEvent()
            }
        } else {
            loadFailed()
        }

        // Load analytics are sent on every bind, for a null result as well as for every page.
        val result = if (data == null) "load_failed" else "load_success"
        val fromCache = data?.cache ?: false
        val loadDataDuration = ReverseAdTrackInfo.pageLoadDataDuration
        val requestDuration = ReverseAdTrackInfo.requestDuration
        val netParseDuration = ReverseAdTrackInfo.requestParseDuration
        val cacheDurationCount = ReverseAdTrackInfo.fileDeserializeDuration + ReverseAdTrackInfo.loadedFileDuration
        // Falls back to 0 when taskDuration has no entry for the id.
        val totalDuration = ReverseAdTrackInfo.taskDuration[data?.reverseAdId ?: ""] ?: 0
        OneTrackRequestUtil.trackDataLoadedEventAsync(
            result,
            fromCache,
            loadDataDuration,
            requestDuration,
            netParseDuration,
            cacheDurationCount,
            totalDuration,
            this.pageRefInfo
        )
    }

    private fun loadFailed() {
        hasNextPageLoadFailed = true
        loadingView?.loadFailedOrNoNetWork()
        // The loading view and the load-more footer are both marked failed, whichever page was
        // requested.
        componentAdapter?.loadMoreModule?.loadMoreFail()
    }

    internal fun fetchData() {
        ReverseAdTrackInfo.recordLoadDataBeginTime()
        // A missing identifier argument is sent as an empty string. With currentPage at -1, the
        // first request is page 0.
        viewModel.fetchReverseAdData(this, arguments?.getString("identifier") ?: "", currentPage + 1)
    }

    private fun refreshPage(data: ReverseAdData) {
        // Page 0 replaces the adapter's list, and any other page appends. For example, requestPage
        // 0 then 1 gives the first page's items followed by the second's.
        if (currentPage == 0) {
            componentAdapter?.setDataList(data.componentList)
        } else {
            componentAdapter?.appendDataList(data.componentList)
        }

        // When hasMore is false, loadMoreEnd is called instead of loadMoreComplete, closing the
        // load-more footer.
        if (data.hasMore) {
            componentAdapter?.loadMoreModule?.loadMoreComplete()
        } else {
            componentAdapter?.loadMoreModule?.loadMoreEnd()
        }
        loadingView?.loadSuccess()
        recyclerView?.visibility = View.VISIBLE
    }

    private fun initView() {
        recyclerView = rootView?.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            layoutManager = LinearLayoutManager(context)
            val binderAdapter = BaseComponentBinderAdapter<BaseNativeComponent>(this@NativeReverseAdFragment)
            adapter = binderAdapter
            binderAdapter.apply {
                recyclerViewExposureHelper =
                    RecyclerViewExposureHelper(this@NativeReverseAdFragment, this)
                // The exposure helper also listens to scrolling, so items that scroll into view
                // are checked for exposure.
                addOnScrollListener(recyclerViewExposureHelper!!)

                loadMoreModule.run {
                    isEnableLoadMore = true
                    // Each load-more trigger fetches the page after currentPage.
                    setOnLoadMoreListener {
                        fetchData()
                    }
                }

                componentAdapter = this
            }
            setHasFixedSize(true)
        }

        // The retry button goes through refreshData, which acts only after a failed load.
        loadingView = rootView?.findViewById<NativeEmptyLoadingView>(R.id.reverseAdLoading).apply {
            this?.setOnRetryButtonClickListener {
                refreshData()
            }
        }

        // Exposure is checked again only when the root view's bounds actually change, not on every
        // layout pass.
        rootView?.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                notifyExposeEvent()
            }
        }

        viewInited = true
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(NativeReverseAdViewModel::class.java)
    }

    private fun tryShowLoadingView() {
        if (componentAdapter?.data.isNullOrEmpty()) {
            loadingView?.run {
                visibility = View.VISIBLE
                startLoading()
            }
        }
    }

    override fun refreshData() {
        // Without a recorded failure there is nothing to retry.
        if (!hasNextPageLoadFailed) {
            return
        }

        // Nothing loaded yet: reload the first page, otherwise retry the next page
        if (currentPage == -1) {
            // The loading view is shown only while the adapter holds no data.
            tryShowLoadingView()
            fetchData()
        } else {
            // For a later page, the retry is handed to the load-more footer instead of calling
            // fetchData directly.
            componentAdapter?.loadMoreModule?.loadMoreToLoading()
        }
    }

    override fun notifyExposeEvent() {
        recyclerView ?: return
        // recyclerView is known to be non-null here because of the check on the line above.
        recyclerViewExposureHelper?.tryNotifyExposureEvent(recyclerView!!)
    }

    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
        // The ref is recorded on pause, or on hide while resumed. The parent ref is used when it
        // is non-empty, and otherwise the page's own ref.
        if (onPause || (onHidden && isResumed)) {
            val lowPriorityExtraRef =
                if (!TextUtils.isEmpty(this.getParentRef())) this.getParentRef() else pageRefInfo.ref
            FromDataManager.recordFromRef(lowPriorityExtraRef)
        }
    }
}
