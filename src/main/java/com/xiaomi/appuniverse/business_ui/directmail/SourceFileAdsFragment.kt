/*
 * Shows a bottom pop-up list of native components fetched through BottomMiniCardViewModel and
 * rendered by a component adapter in a RecyclerView. onCreate reads packageName and appId from the
 * activity intent. onViewCreated wires the close button and the loading view, then starts a fetch.
 * The LiveData observer is attached only after the host's popup animation has ended and both the
 * view model and the view exist. A successful non-empty load sets loadSucceed, which makes later
 * refreshes and retries return without fetching again.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.business_ui.detail.ActionContainerStyleAdaptUtil
import com.xiaomi.appuniverse.business_ui.detail.BottomMiniCardViewModel
import com.xiaomi.appuniverse.business_ui.detail.NonScrollLayoutManager
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerConfig
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ResourceUtils
import kotlin.math.roundToInt
import org.json.JSONObject

class SourceFileAdsFragment : NativeBaseFragment() {
    private var appId: Long? = null
    private var packageName: String? = null

    /**
     * Refs from the launching intent, saved before this page's title is added; initRefsForPage
     * prefers them over pageRefInfo.refs.
     */
    private var sourceRefs: String? = null

    internal lateinit var viewModel: BottomMiniCardViewModel

    private var exposureHelper: RecyclerViewExposureHelper? = null

    @Volatile
    private var adapter: BaseComponentBinderAdapter<BaseNativeComponent>? = null

    private lateinit var loadingView: NativeEmptyLoadingView

    /**
     * Set when addAdsObserver runs before the view model or view exists, so initViewModel can
     * attach the observer later instead of losing the call.
     */
    private var animationFinishAndNotAddObserver = false

    /**
     * Becomes true once the first non-empty list is shown; after that refreshData returns without
     * fetching.
     */
    private var loadSucceed = false

    override fun getFragmentLayoutId(): Int = R.layout.fragment_bottom_source_file_ads

    override fun getOneTrackPageTitle(): String = "source_file_ads_list"

    /**
     * Uses RefInfo.EMPTY_REF when there is no host activity or intent; both paths go through
     * createRefInfo, so sourceRefs is always set here.
     */
    override fun createRefInfoOfPage(): RefInfo {
        return activity?.intent?.let {
            createRefInfo(RefInfo.createFromIntent(it, callingPackage))
        } ?: createRefInfo(RefInfo.EMPTY_REF)
    }

    private fun createRefInfo(refInfo: RefInfo): RefInfo {
        // Read before addRefs below so sourceRefs keeps the incoming refs. For example, incoming
        // "a" stays "a" while "a-source_file_ads_list" is passed to addRefs.
        sourceRefs = refInfo.refs
        refInfo.addExtraParam("sid", "null")
        refInfo.addLocalOneTrackParams("page_title", oneTrackPageTitle)
        refInfo.addRefs(sourceRefs + "-" + oneTrackPageTitle)
        return refInfo
    }

    override fun getActionContainerConfig(
        itemView: View?,
        actionContainerConfig: ActionContainerConfig?
    ): ActionContainerConfig? {
        return ActionContainerStyleAdaptUtil.getActionContainerConfig(
            itemView,
            actionContainerConfig
        )
    }

    override fun getScreenSize(): JSONObject =
        getScreenSize(view!!.findViewById<FrameLayout>(R.id.root))

    // Visible size of the given view in dp, or 0 x 0 when it is not shown
    fun getScreenSize(rootView: View?): JSONObject {
        val result = JSONObject()
        val rect = Rect()
        if (rootView != null && rootView.getGlobalVisibleRect(rect)) {
            result.put("width", ResourceUtils.px2dp((rect.right - rect.left).toFloat()).roundToInt())
            result.put("height", ResourceUtils.px2dp((rect.bottom - rect.top).toFloat()).roundToInt())
        } else {
            result.put("width", 0)
            result.put("height", 0)
        }
        return result
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String =
        sourceRefs ?: pageRefInfo.refs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.intent?.apply {
            // Missing extras become an empty package name and appId 0, which fetchMiniCardAds
            // sends as "0".
            packageName = getStringExtra("packageName") ?: ""
            appId = getLongExtra("appId", 0)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            // Recorded on pageRefInfo before going back, so the exit is reported as a close tap.
            pageRefInfo.addTransmitParam("exit_type", "close")
            activity?.onBackPressed()
        }

        initView(view)
        initViewModel()
    }

    fun initView(view: View) {
        loadingView = view.findViewById(R.id.emptyLoadingView)
        loadingView.setBackgroundColor(Color.TRANSPARENT)
        loadingView.setBottomPadding(0)
        loadingView.setOnRetryButtonClickListener {
            refreshData()
        }
    }

    fun initViewModel() {
        viewModel =
            ViewModelProviders.of(this).get<BottomMiniCardViewModel>(BottomMiniCardViewModel::class.java)
        // Covers the case where the popup animation ended before the view model existed.
        if (animationFinishAndNotAddObserver) {
            addAdsObserver()
        }
        refreshData()
    }

    fun addAdsObserver() {
        // The activity calls this from onAnimationEnd, which can fire before onViewCreated.
        // Deferring through the flag keeps the observer bound to viewLifecycleOwner.
        if (!::viewModel.isInitialized || view == null) {
            animationFinishAndNotAddObserver = true
            return
        }
        viewModel.miniCardAdsData.observe(viewLifecycleOwner, Observer { baseNativeComponentList ->
            if (baseNativeComponentList != null) {
                // loadSuccess clears the loading state first; an empty list then switches straight
                // to the failure or no-network view.
                loadingView.loadSuccess()
                if (baseNativeComponentList.size == 0) {
                    loadingView.loadFailedOrNoNetWork()
                    return@Observer
                }
                loadSucceed = true
                view!!.findViewById<RecyclerView>(R.id.rvRecApps).layoutManager =
                    NonScrollLayoutManager(context())
                // Each non-empty emission builds a new adapter and exposure helper tied to this
                // fragment.
                adapter = BaseComponentBinderAdapter(this@SourceFileAdsFragment)
                exposureHelper = RecyclerViewExposureHelper(this@SourceFileAdsFragment, adapter!!)
                adapter!!.appendDataList(baseNativeComponentList)
                view!!.findViewById<RecyclerView>(R.id.rvRecApps).adapter = adapter
                exposureHelper?.let {
                    // Reports exposure for the rows just bound, since notifyExposeEvent does
                    // nothing on this page.
                    it.tryNotifyExposureEvent(view!!.findViewById<RecyclerView>(R.id.rvRecApps))
                    return@Observer
                }
            }
            // Reached when the emitted list is null.
            loadingView.loadFailedOrNoNetWork()
        })
    }

    override fun refreshData() {
        // Also guards the retry button, so no fetch happens once cards are shown.
        if (loadSucceed) return
        fetchMiniCardAds()
    }

    override fun notifyExposeEvent() {
        // do nothing
    }

    private fun fetchMiniCardAds() {
        loadingView.startLoading()
        val params =
            viewModel.getDetailTabRequestParams(
                this,
                pageRefInfo,
                packageName
            )
        // Adds a sourceFileDownload flag on top of the usual detail-tab request parameters.
        params.put("sourceFileDownload", true)
        viewModel.fetchBottomMiniCardAds(
            this,
            (appId ?: 0L).toString(),
            params,
            this,
            true
        )
    }

    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
        // do nothing
    }

    override fun tryTrackPvEvent() {
        NativeAnalyticUtils.trackNativePvEvent(this.analyticsParams, this.getIsRepeatPv())
        // Set only after the event has been sent.
        repeatPV = true
    }
}
