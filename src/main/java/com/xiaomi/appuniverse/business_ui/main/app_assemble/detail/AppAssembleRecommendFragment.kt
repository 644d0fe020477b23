/*
 * Shows a vertical feed of app assemblies. It is seeded first with the entry parsed from
 * AppAssembleRecommendInfo and then extended with pages requested from "app/assembleRecommend".
 * The first initData call puts that single entry in the list through the base setDataList; after
 * that, results that reach this class's setDataList go to appendDataList. Scroll callbacks record
 * the first visible position in currentSelectPosition when scrolling stops. While a drag is in
 * progress they dim the item at that position, and they dismiss a one-time scroll guide whose
 * shown flag is kept in PrefUtils. Each request carries the main entry's content id and, after the
 * first page, the id of the last loaded entry.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.main.app_assemble.widget.AssembleRecommendRecyclerView
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.hide
import com.xiaomi.appuniverse.util.isShow
import com.xiaomi.appuniverse.util.show

import kotlin.math.abs

/**
 * 完整应用集页面
 */
class AppAssembleRecommendFragment : NativeFeedVideoFragment() {
    private var backIcon: ImageView? = null
    private var recommendScrollGuide: View? = null
    /**
     * Adapter position of the first visible item, updated only when scrolling goes idle; it picks
     * the item for back-button tracking and the view to dim, and its default 0 is the seeded
     * entry.
     */
    private var currentSelectPosition = 0
    /**
     * Content id of the seeded entry; once set it is sent as mainContentId on every request and
     * logged as entry_content_id.
     */
    private var mainAssembleContentId: String? = null
    private var statusBarSpace: View? = null
    /**
     * Keeps the local seed to a single insertion even when initData runs again later.
     */
    private var hasLoadLocalData = false

    val multiPicExposeSet = HashSet<String>()
    val descExpandExposeSet = HashSet<String>()

    // 滑动时需要做透明度变化的view
    private val needAlphaAnimViews = ArrayList<AppAssembleRecommendView>()

    override fun getFragmentLayoutId(): Int {
        return R.layout.assemble_detail_fragment
    }

    override fun getUIConfig(): NativeFeedFragment.UIConfig {
        return NativeFeedFragment.UIConfig(true)
    }

    override fun getPageRequestApi(): String {
        return "app/assembleRecommend"
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("native_app_assemble_detail", 0L)
    }

    override fun getLoadMoreType(): NativeLoadMoreView.LoadMoreType {
        return NativeLoadMoreView.LoadMoreType.APP_ASSEMBLE_RECOMMEND_TYPE
    }

    override fun isLoadMoreEndGone(): Boolean {
        return true
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return pageRefInfo.ref
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        // Runs right after the base class inflates the layout, so the back icon, status bar spacer
        // and guide are found before onViewCreated.
        rootView?.let { initRecommendView(it) }
        return rootView
    }

    @Suppress("SwallowedException", "TooGenericExceptionCaught")
    override fun initData() {
        if (!hasLoadLocalData) { // 首次拉起时第一次 initData 先插入本地数据，后面走网络数据刷新
            appendLocalData()
            hasLoadLocalData = true
        }
        // Local data is inserted before the base class's own initData runs.
        super.initData()
    }

    private fun appendLocalData() {
        try {
            // Without stored jump data nothing is seeded and the page shows only network results.
            val jumpRecommendData = AppAssembleRecommendInfo.jumpRecommendData ?: return
            val clickAppAssembleData = jumpRecommendData.clickAppAssembleData
            clickAppAssembleData?.let {
                // Malformed JSON throws here and is handled by the catch below, so no seed item is
                // added.
                val assembleInfo = Gson().fromJson(clickAppAssembleData, AppInfoNative::class.java)
                assembleInfo.initComponentType("appAssembleRecommend")
                // Carries the video size, jump time and selected image index recorded at the jump
                // onto the parsed assembly.
                assembleInfo.assembleInfo?.apply {
                    videoWidth = jumpRecommendData.assembleVideoWidth
                    videoHeight = jumpRecommendData.assembleVideoHeight
                    jumpRecommendTime = jumpRecommendData.jumpTime
                    selectMultiImageIndex = jumpRecommendData.selectImageIndex
                }
                mainAssembleContentId = assembleInfo.assembleInfo?.contentId
                pageRefInfo.addLocalOneTrackParams("entry_content_id", mainAssembleContentId)
                // The sid transmit parameter is added only when the click recorded one.
                jumpRecommendData.clickSid?.apply {
                    pageRefInfo.addTransmitParam("sid", this)
                }
                // Calls the base setDataList directly, which skips this class's appending override
                // and sets the list to just the seed.
                super.setDataList(mutableListOf<BaseNativeComponent>(AppAssembleRecommendComponent(assembleInfo)))
                // On the first initData the recycler view may not exist yet, so it is shown only
                // if already initialized.
                if (isRecyclerViewInitialized()) {
                    recyclerView.show()
                }
            }
        } catch (e: Exception) {
            // The exception is passed to ExceptionUtils.throwExceptionIfDebug and is not rethrown
            // by this method.
            ExceptionUtils.throwExceptionIfDebug(e)
        }
    }

    /**
     * Data that reaches this override goes to appendDataList instead of the base class's
     * setDataList.
     */
    override fun setDataList(componentList: MutableList<BaseNativeComponent>) {
        appendDataList(componentList)
    }

    @Suppress("CyclicClassDependency")
    override fun onBackPressed(): Boolean {
        // Leaving the page also counts as dismissing the guide, so it will not appear on later
        // visits.
        if (recommendScrollGuide?.isShow() == true) {
            // 点击返回按钮时隐藏提示图标
            PrefUtils.setBoolean(ASSEMBLE_RECOMMEND_SCROLL_GUIDE_SHOWN, true)
            recommendScrollGuide?.hide()
        }
        return super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        if (recommendScrollGuide?.isShow() == true) {
            // 页面停止时隐藏提示图标
            PrefUtils.setBoolean(ASSEMBLE_RECOMMEND_SCROLL_GUIDE_SHOWN, true)
            recommendScrollGuide?.hide()
        }
    }

    @Suppress("CyclicClassDependency")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
        if (isAdapterInitialized()) {
            // Turns on the dark background for the load-more footer when it is a
            // NativeLoadMoreView.
            val recommendLoadMoreView = adapter.loadMoreModule.loadMoreView as? NativeLoadMoreView
            recommendLoadMoreView?.isDarkBackground = true
        }
    }

    private fun initRecyclerView() {
        if (isRecyclerViewInitialized()) {
            recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
            recyclerView.layoutManager = AssembleVideoLayoutManager(context(), LinearLayoutManager.VERTICAL, false)
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Views are dimmed only in the middle of the list; at the very top or bottom,
                    // for example at position 0 with nothing above, they are restored to full
                    // opacity.
                    if (recyclerView.canScrollVertically(-1) && recyclerView.canScrollVertically(1)) {
                        // 左右滑动
                        if (abs(dx) > abs(dy)) {
                            setViewTranslucentOnScroll(false)
                            return
                        }
                        // 滚动过程中变透明，滚动结束回复原样
                        if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            setViewTranslucentOnScroll(true)
                        }
                    } else {
                        setViewTranslucentOnScroll(false)
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            // 滑动结束记录当前选中位置
                            if (isRecyclerViewInitialized()) {
                                // Can return NO_POSITION (-1) when nothing is visible, and then
                                // the later lookups find no item or view; 0 is used only if the
                                // layout manager is not a LinearLayoutManager.
                                currentSelectPosition = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                            }
                        }
                        RecyclerView.SCROLL_STATE_SETTLING -> {
                            // When a fling starts, opacity is restored, and emptying the list
                            // makes later calls during the fling do nothing.
                            setViewTranslucentOnScroll(false)
                            needAlphaAnimViews.clear()
                        }
                        else -> {
                            // 开始拖动时记录需要变透明的view，并隐藏滑动提示
                            resetAlphaAnimViews()
                            if (recommendScrollGuide?.isShow() == true) {
                                PrefUtils.setBoolean(ASSEMBLE_RECOMMEND_SCROLL_GUIDE_SHOWN, true)
                                recommendScrollGuide?.hide()
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * 判断哪些需要做透明度变化
     */
    private fun resetAlphaAnimViews() {
        if (!isRecyclerViewInitialized()) return
        needAlphaAnimViews.clear()
        // Returns null when the recorded position is not laid out or is not an
        // AppAssembleRecommendView, and then the list stays empty.
        val topRecommendView = getCurrentSelectRecommendView()
        topRecommendView?.let {
            needAlphaAnimViews.add(topRecommendView)
        }
    }

    /**
     * 滑动时设置需要变化的view的透明度
     */
    private fun setViewTranslucentOnScroll(isTranslucent: Boolean) {
        if (!isRecyclerViewInitialized()) return
        // Dragging sets both views to 0.3 alpha; every other call sets them back to 1.
        val alpha = if (isTranslucent) ASSEMBLE_RECOMMEND_SCROLL_VIEW_ALPHA else 1f
        for (assembleRecommendView in needAlphaAnimViews) {
            assembleRecommendView.assembleAppView?.alpha = alpha
            assembleRecommendView.progressBar?.alpha = alpha
        }
    }

    private fun getCurrentSelectRecommendView(): AppAssembleRecommendView? {
        if (!isRecyclerViewInitialized()) return null
        val layoutManager = recyclerView.layoutManager
        val recommendView = layoutManager?.findViewByPosition(currentSelectPosition) ?: return null
        return recommendView as? AppAssembleRecommendView
    }

    private fun initRecommendView(mRootView: View?) {
        if (isEmptyLoadingViewInitialized()) {
            // Hides the base loading view as soon as the page view is created.
            emptyLoadingView.loadingGone()
        }
        statusBarSpace = mRootView?.findViewById(R.id.assemble_status_bar_space)
        // Sets the spacer height to the adapted status bar height before the first layout.
        statusBarSpace?.layoutParams?.apply { height = DeviceUtils.getAdaptStatusHeight() }
        backIcon = mRootView?.findViewById(R.id.back_icon)
        backIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tracking needs the current item to be an AppInfoNative with ref info; back
                // navigation happens either way.
                val item = mComponentList?.getOrNull(currentSelectPosition)
                (item?.dataBean as? AppInfoNative)?.let {
                    it.itemRefInfo?.let { refInfo ->
                        OneTrackAnalyticUtils.trackEvent("click", hashMapOf<String, Any>(
                            "item_type" to "button",
                            "item_name" to "native_app_assemble_detail_back_btn",
                        ), refInfo)
                    }
                }
                (context as? BaseActivity)?.onBackPressed()
            }
        })
        recommendScrollGuide = mRootView?.findViewById(R.id.recommend_scroll_guide)
        recommendScrollGuide?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (recommendScrollGuide?.isShow() == true) {
                    // 点击提示图标时隐藏图标
                    PrefUtils.setBoolean(ASSEMBLE_RECOMMEND_SCROLL_GUIDE_SHOWN, true)
                    recommendScrollGuide?.hide()
                }
            }
        })
        // The guide appears until a tap, a drag, a back press or onStop sets the flag.
        if (!PrefUtils.getBoolean(ASSEMBLE_RECOMMEND_SCROLL_GUIDE_SHOWN, false)) {
            // 首次拉起时显示提示图标
            recommendScrollGuide?.show()
        }
    }

    override fun getRequestParams(): MutableMap<String, Any> {
        val requestParams = mutableMapOf<String, Any>()
        // lastContentId is added only when currentPage is not -1 and the last item has a non-empty
        // content id.
        if (currentPage != -1) {
            val lastComp = mComponentList?.lastOrNull()
            val lastComponentData = lastComp?.dataBean
            (lastComponentData as? AppInfoNative)?.assembleInfo?.apply {
                val lastContentId = contentId
                if (!lastContentId.isNullOrEmpty()) {
                    requestParams["lastContentId"] = lastContentId
                }
            }
        }
        if (mainAssembleContentId != null) {
            // Sent only after the local seed has set the id.
            requestParams["mainContentId"] = mainAssembleContentId!!
        }
        return requestParams
    }

    private var endAssembleContentId: String? = null

    /**
     * Records the last loaded assembly's id and tells the recycler view that no pages are left.
     */
    override fun onLoadMoreEnd() {
        val lastComp = mComponentList?.lastOrNull()
        val lastComponentData = lastComp?.dataBean
        endAssembleContentId = (lastComponentData as? AppInfoNative)?.assembleInfo?.contentId
        (recyclerView as? AssembleRecommendRecyclerView)?.hasMorePageData = false
    }

    /**
     * Resets the end marker so the recycler view knows more pages can follow.
     */
    override fun onLoadMoreComplete() {
        // 还有下一页加载
        endAssembleContentId = null
        (recyclerView as? AssembleRecommendRecyclerView)?.hasMorePageData = true
    }

    override fun loadFailed() {
        // Marks the next-page load as failed, hides loading, shows the footer's failure state and
        // logs load_failed.
        hasNextPageLoadFailed = true
        if (isEmptyLoadingViewInitialized()) { // 隐藏loading
            emptyLoadingView.loadSuccess()
        }
        if (isAdapterInitialized()) {
            adapter.loadMoreModule.loadMoreFail() // 上滑加载失败
        }
        trackLoadDataEvent("load_failed")
    }

    companion object {
        private const val ASSEMBLE_RECOMMEND_SCROLL_GUIDE_SHOWN = "assemble_recommend_scroll_guide_shown"
        /**
         * Alpha applied to the selected item's app view and progress bar while dragging.
         */
        private const val ASSEMBLE_RECOMMEND_SCROLL_VIEW_ALPHA = 0.3f
    }
}
