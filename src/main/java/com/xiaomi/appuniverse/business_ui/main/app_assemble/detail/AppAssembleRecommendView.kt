/*
 * Shows one app assemble entry as either a video player or a swipeable picture banner, with an app
 * info section below, on top of AssembleVideoLayout. onFinishInflate looks up the child views and
 * wires the progress bar and banner. onBindData then picks the video or picture branch by
 * canShowVideo; the player is inflated from a ViewStub on the first video bind. Description-expand
 * and image exposure events go to OneTrack, and their dedup keys live in sets on the hosting
 * AppAssembleRecommendFragment, so rebinding or repeated visibility checks do not report the same
 * exposure twice.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.business_ui.main.app_assemble.AppAssembleInfo
import com.xiaomi.appuniverse.business_ui.main.app_assemble.video.AssembleVideoLayout
import com.xiaomi.appuniverse.business_ui.main.app_assemble.video.PlayerViewForAssemble
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.feedvideo.VideoProgressBar
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.hideIf
import com.xiaomi.appuniverse.util.isShow
import com.xiaomi.appuniverse.util.showIf
import com.xiaomi.appuniverse.util.updateLayoutParams
import com.xiaomi.verificationsdk.internal.NetWorkUtils
import java.util.ArrayList
import java.util.HashMap

/**
 * Binding state (appInfoNative, iNativeContext, playerViewWithCover) is inherited from
 * AssembleVideoLayout and is filled by onBindData.
 */
class AppAssembleRecommendView(
    context: Context,
    attrs: AttributeSet? = null
) : AssembleVideoLayout(context, attrs),
    IBindable,
    INestedAnalyticInterface, ICompatViewContext {

    var assembleAppView: AppAssembleRecommendAppView? = null
    var progressBar: VideoProgressBar? = null
    private var indicatorView: AssembleDetailBanner.IndicatorView? = null
    private var picViewPager: AssembleDetailBanner? = null
    private var adapter: PicPagerAdapter? = null
    private var playBtn: ImageView? = null
    /**
     * Read once at construction and used both as the requested image width and as the base for
     * scaling the video height.
     */
    private val screenWidth = DeviceUtils.getUsableScreenWidth(context)
    /**
     * This same list instance is handed to PicPagerAdapter in onFinishInflate, so it is cleared
     * and refilled in place rather than replaced.
     */
    private val picList = ArrayList<String>()
    private var assembleShowType: String? = null
    private var contentView: View? = null
    private var coveredPlayerStub: ViewStub? = null
    private var videoLayout: View? = null

    /**
     * Resolved once at construction; it is later handed to the banner only if it turns out to be a
     * LifecycleOwner.
     */
    private val activityContext: Context? = getActivityContext(context, 0, 2)

    /**
     * Drag start and stop go to the app view, and seeks go to the player; before the first video
     * bind the player is null, so seeks do nothing.
     */
    private val onProgressActionListener = object : VideoProgressBar.OnProgressActionListener {
        override fun onStartDrag() {
            assembleAppView?.onStartDrag()
        }

        override fun onStopDrag() {
            assembleAppView?.onStopDrag()
        }

        override fun setProgress(progress: Long) {
            playerViewWithCover?.setProgress(progress)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        contentView = findViewById(R.id.content_layout)
        coveredPlayerStub = findViewById(R.id.covered_player_stub)
        videoLayout = findViewById(R.id.video_layout)
        assembleAppView = findViewById(R.id.assemble_app_view)
        progressBar = findViewById(R.id.video_progress_bar)
        // The listener can only be attached after the progress bar has been looked up above.
        progressBar?.setListener(onProgressActionListener)
        progressBar?.setAssembleProgressStyle()
        picViewPager = findViewById(R.id.pic_view_banner)
        indicatorView = findViewById(R.id.indicator_view)
        adapter = PicPagerAdapter(picList)
        picViewPager?.setAdapter(adapter, false)
        playBtn = findViewById(R.id.play_button)
        // 设置指示器画笔样式
        indicatorView?.watchedPaint?.setARGB(178, 255, 255, 255)
        indicatorView?.watchedPaint?.style = Paint.Style.FILL
        indicatorView?.defaultPaint?.setARGB(38, 255, 255, 255)
        indicatorView?.defaultPaint?.style = Paint.Style.FILL

        // 初始化 IndicatorView
        picViewPager?.initIndicatorView(indicatorView)
        // 设置播放按钮
        picViewPager?.playButton = playBtn
        
        // If the context is not a LifecycleOwner, the cast yields null.
        picViewPager?.addBannerLifecycleObserver(activityContext as? LifecycleOwner)

    }

    /**
     * Reapplies the progress bar visibility for video entries before showIfNeed. When assembleInfo
     * is null, only showIfNeed runs.
     */
    override fun startOrResume() {
        super.startOrResume()
        appInfoNative?.assembleInfo?.let {
            progressBar?.showIf(it.canShowVideo())
        }
        progressBar?.showIfNeed()
    }

    /**
     * Installs the description-expand tracking callback before binding the app view.
     */
    private fun bindAppData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Acts only when isExpose is false. It then reports a click with the inverted state and an
        // expose with the current state, and both use the entry's contentId.
        assembleAppView?.onDescExpandTrack = { curShow, isExpose ->
            if (!isExpose) {
                trackDescExpand(!curShow, "click", appInfoNative?.assembleInfo?.contentId) // 点击事件标记
                trackDescExpand(curShow, "expose", appInfoNative?.assembleInfo?.contentId) // 曝光标记
            }
        }
        assembleAppView?.onBindData(iNativeContext, data, position)
    }

    private fun bindPicImage(assembleInfo: AppAssembleInfo, itemPosition: Int) {
        // Null and empty entries are dropped, so the banner never gets a blank page. Each URL is
        // built with the thumbnail host, falling back to host.
        val realPicList = assembleInfo.assembleMultiPicList.filterNotNull()
            .filter { it.isNotEmpty() }
            .map {
                val host = appInfoNative?.thumbnail ?: appInfoNative?.host
                UriUtils.getImageUrl(host, it, screenWidth, -1, 80)
            }

        picList.clear()
        picList.addAll(realPicList)
        
        // 根据图片数量决定是否显示ViewPager和指示器
        picViewPager?.showIf(picList.isNotEmpty())
        // A single picture hides the indicator, and zero pictures also hide the banner.
        indicatorView?.showIf(picList.size > 1) // 只有多张图片时才显示指示器
        
        picViewPager?.setDatas(picList)
        // The saved page is restored only when it is in range; for example, index 3 with three
        // pictures is skipped.
        if (assembleInfo.selectMultiImageIndex >= 0 && assembleInfo.selectMultiImageIndex < picList.size) {
            picViewPager?.setCurrentItem(assembleInfo.selectMultiImageIndex, false)
        }

        // 添加页面变化监听器，用于追踪曝光
        picViewPager?.onPageChangeListener = (object : AssembleDetailBanner.OnPageScrollListener {
            override fun onPageScroll(position: Int, byTouch: Boolean) {
                trackMultiImageExpose(
                    position,
                    picList.getOrNull(position),
                    assembleInfo.contentId
                )
            }
        })
    }

    private fun bindVideoData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
        assembleInfo: AppAssembleInfo
    ) {
        if (context == null) return
        // A ViewStub can be inflated only once, so the player is created on the first video bind
        // and then reused.
        if (playerViewWithCover == null) {
            playerViewWithCover = coveredPlayerStub?.inflate() as? PlayerViewForAssemble
            playerViewWithCover?.parentPlayable = this
            playerViewWithCover?.videoProgressBar = progressBar
            playerViewWithCover?.isListPage = false
        }
        videoLayout?.updateLayoutParams<RelativeLayout.LayoutParams> {
            // A zero dimension would break the ratio, so in that case the layout fills the parent.
            if (assembleInfo.videoWidth == 0 || assembleInfo.videoHeight == 0 || screenWidth == 0) {
                width = RelativeLayout.LayoutParams.MATCH_PARENT
                height = RelativeLayout.LayoutParams.MATCH_PARENT
            } else {
                width = RelativeLayout.LayoutParams.MATCH_PARENT
                // The height keeps the video's aspect ratio at full width; for example,
                // screenWidth 1080 and a 1920x1080 video give 1080/1920*1080 = 607.
                height = (screenWidth.toFloat() / assembleInfo.videoWidth * assembleInfo.videoHeight).toInt()
            }
            if (assembleInfo.isHorizontalVideoType()) {
                topMargin = context.resources.getDimensionPixelOffset(R.dimen.px_439)
                bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.px_1091)
            } else {
                // 其他 内容从顶部开始展示
                topMargin = 0
                bottomMargin = context.resources
                    .getDimensionPixelOffset(R.dimen.px_420)
            }
        }
        // Runs after the player exists and is laid out, because the parent binding works on
        // playerViewWithCover.
        super.onBindData(iNativeContext, data, position)
        //点击暂停等
        playerViewWithCover?.setOnClickListener {
            playerViewWithCover?.handleVideoClick()
        }
        //隐藏播放按钮
        playerViewWithCover?.hideBtnPlay()

        // Binding still completes when offline; the toast only informs the user.
        if (NetWorkUtils.isNetworkAvalible(context).not()) {
            MarketApp.showToast(
                context.getString(R.string.app_assemble_recommend_page_not_net),
                Toast.LENGTH_SHORT
            )
        }
    }

    private fun getAssembleRecommendFragment(): AppAssembleRecommendFragment? {
        
        // Returns null when hosted elsewhere, and both tracking methods then report nothing.
        return iNativeContext?.uiContext as? AppAssembleRecommendFragment
    }

    private fun resetParamsStatus() {
        assembleShowType = null
    }

    /**
     * The fields are set before either branch runs, because tracking and
     * getAssembleRecommendFragment read them. A non-AppInfoNative bean returns early and leaves
     * the previous binding in place.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("NativeAppAssembleView.onBindData")
        Log.i("AssembleVideoCostTime", "AppAssembleRecommendView onBindData -->")
        resetParamsStatus()
        val appInfoNative = data as? AppInfoNative ?: return
        this.appInfoNative = appInfoNative
        this.iNativeContext = iNativeContext
        handleDebugInfo(appInfoNative)
        assembleAppView?.onBindData(iNativeContext, data, position)
        
        appInfoNative.assembleInfo?.let {
            // Video entries show the video layout and progress bar and hide the banner and
            // indicator; picture entries do the reverse.
            val isShowVideo = it.canShowVideo()
            picViewPager?.hideIf(isShowVideo) // 隐藏轮播图
            indicatorView?.hideIf(isShowVideo) // 隐藏轮播图指示器
            videoLayout?.showIf(isShowVideo) // 显示视频布局
            progressBar?.showIf(isShowVideo)  // 视频进度只有视频显示
            if (isShowVideo) {
                bindVideoData(iNativeContext, data, position, it)
            } else {
                bindPicImage(it, position)
            }
        }
        bindAppData(iNativeContext, data, position)
        Trace.endSection()
    }

    /**
     * Only expose events are deduplicated, with a key such as "true_abc"; click events are always
     * sent.
     */
    private fun trackDescExpand(isShowExpand: Boolean, eventType: String, assembleUuid: String?) {
        if (assembleUuid.isNullOrEmpty()) {
            return
        }
        getAssembleRecommendFragment()?.let {
            // 曝光上报只上报一次（防重复）
            if (eventType == "expose") {
                val exposeKey = "${isShowExpand}_$assembleUuid"
                if (it.descExpandExposeSet.contains(exposeKey)) {
                    return // 已经上报过曝光，不再上报
                }
                it.descExpandExposeSet.add(exposeKey)
            }
            
            // 获取当前的 contentArea
            val contentArea = if (picViewPager?.isShow() == true) picViewPager?.getCurrentItem() ?: 0 else -1
            // 埋点上报
            appInfoNative?.itemRefInfo?.let { itemRefInfo ->
                val map = HashMap<String, Any>()
                // content_area is the current banner page when the banner is shown, otherwise -1,
                // as for video entries.
                map["item_type"] = "button"
                map["item_name"] =
                    "native_app_assemble_detail_expand_btn"
                map["content_area"] = contentArea
                map["button_word"] =
                    if (!isShowExpand) "expand" else "contract"
                OneTrackAnalyticUtils.trackEvent(
                    eventType,
                    map,
                    itemRefInfo
                )
            }
        }
    }

    /**
     * 接收外部传入的位置和图片URL，实现曝光跟踪
     */
    private fun trackMultiImageExpose(position: Int, imageUrl: String?, assembleUuid: String?) {
        if (assembleUuid.isNullOrEmpty()) return

        // 曝光去重逻辑
        // 获取父Fragment
        getAssembleRecommendFragment()?.let {
            
            // Each page is reported once per content in the fragment; for example, page 2 of "abc"
            // uses key "2_abc".
            val exposeKey = "${position}_$assembleUuid"
            if (it.multiPicExposeSet.contains(exposeKey)) {
                return // 已经上报过曝光，不再上报
            }
            it.multiPicExposeSet.add(exposeKey)
            
            // 获取当前的 contentArea
            val contentArea = position
            // 埋点上报
            appInfoNative?.itemRefInfo?.let { itemRefInfo ->
                val map = HashMap<String, Any?>()
                map["item_type"] = "image"
                map["item_name"] = imageUrl
                map["content_area"] = contentArea
                OneTrackAnalyticUtils.trackEvent("expose", map, itemRefInfo)
            }
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val list = mutableListOf<AnalyticParams>()
        // 判断整个内容是否可见
        val view = contentView ?: return list
        // When the caller passes true, the view's own visibility check is skipped; if contentView
        // is missing or not fully visible, an empty list is returned.
        val isVisible = isCompleteVisible ||
                UIUtils.isViewCompleteVisible(view)
        if (!isVisible) return list

        // 主内容曝光
        appInfoNative?.itemRefInfo?.let { ref ->
            val itemParam =
                NativeAnalyticUtils.createItemParams(ref, isExpose = true)
            itemParam?.let { list.add(it) }
        }
        
        // Image and description exposures are sent directly here instead of being added to the
        // returned list.
        appInfoNative?.assembleInfo?.let { assembleInfo ->
        // 处理图片曝光
        if (!assembleInfo.canShowVideo()) {
            // Reports the page currently shown, and relies on the fragment's set to drop repeats.
            val pos = picViewPager?.currentItem ?: 0
            trackMultiImageExpose(pos, picList.getOrNull(pos), assembleInfo.contentId)
        }
        // 处理描述展开曝光
        if (assembleAppView?.isShowDescHintBtn() == true) {
            // This uses the same "true_" key as the expand callback's expose, so the two share
            // deduplication.
            trackDescExpand(
                true,
                "expose",
                appInfoNative?.assembleInfo?.contentId
            ) // 曝光标记
        }
        }
        
        
        // Holds at most the single main item parameter.
        return list
    }
}
