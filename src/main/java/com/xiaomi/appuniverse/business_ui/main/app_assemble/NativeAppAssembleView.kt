/*
 * Renders one assembled-app card in a native list, showing either a video player or a multi-image
 * gallery alongside an app info view and an optional source-verify strip. onFinishInflate must run
 * first, since it caches the child views that every later step reaches through nullable fields.
 * onBindData then resets the image list, binds the app view, picks the video or image path from
 * the assemble info, and wires click listeners. Every click path ends in openAppRecommend, which
 * stores the jump data and current video frame before starting the recommend screen, so that
 * screen can read them. getExposeEventItems and shouldAutoPlay report this card's exposure and
 * autoplay state to the list.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.app_assemble.detail.AppAssembleRecommendActivity
import com.xiaomi.appuniverse.business_ui.main.app_assemble.detail.AppAssembleRecommendInfo
import com.xiaomi.appuniverse.business_ui.main.app_assemble.detail.AssembleJumpRecommendData
import com.xiaomi.appuniverse.business_ui.main.app_assemble.utils.canVerifyAssembleSource
import com.xiaomi.appuniverse.business_ui.main.app_assemble.video.AssembleVideoFrameSaveManager
import com.xiaomi.appuniverse.business_ui.main.app_assemble.video.AssembleVideoLayout
import com.xiaomi.appuniverse.business_ui.main.app_assemble.video.PlayerViewForAssemble
import com.xiaomi.appuniverse.business_ui.main.app_assemble.widget.AssembleMultiImageLayout
import com.xiaomi.appuniverse.business_ui.main.homeV2.initAssembleFeedbackDialog
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideApp
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.hideIf
import com.xiaomi.appuniverse.util.showIf
import com.xiaomi.appuniverse.util.updateLayoutParams
import com.xiaomi.market.business_ui.main.app_assemble.widget.AssembleVerifyLayout

class NativeAppAssembleView
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : AssembleVideoLayout(context, attrs), IBindable, INestedAnalyticInterface {
        companion object {
            /**
             * Width-to-height ratio of a horizontal video box, about 1.778, used by bindVideoData
             * to derive its height.
             */
            const val ONE_SOURCE_HORIZONTAL_RATIO = 16.0f / 9.0f
            /**
             * Horizontal space, in pixels, subtracted from the usable screen width before that
             * ratio is applied.
             */
            val oneSourceMarginHorizontal = 88.72727f.dp2Px()
        }

        // Final image URLs for the current bind, cleared at the start of each onBindData so no
        // images carry over between items.
        private val picList = ArrayList<String>()
        private var multiImageLayout: AssembleMultiImageLayout? = null
        private var contentView: View? = null
        private var assembleAppView: NativeAppAssembleAppView? = null
        // Holds the player's stub until the first video bind inflates it.
        private var coveredPlayerStub: ViewStub? = null
        private var assembleVideoShadowView: ShadowLayout? = null
        private var assembleVerifyLayout: AssembleVerifyLayout? = null
        // Read once at construction, so it is not updated if the usable width changes later,
        // unlike the fresh read in bindVideoData.
        private val screenWidth = DeviceUtils.getUsableScreenWidth(context)

        // Image path of a bind, used when the assemble info cannot show video.
        private fun bindPicImage(assembleInfo: AppAssembleInfo) {
            // The base for image URLs falls back to host when thumbnail is null; both may be null
            // when no item is bound.
            val thumbnail = appInfoNative?.thumbnail ?: appInfoNative?.host
            // Null and empty entries are dropped so the gallery never gets a blank slot.
            val picURls = assembleInfo.assembleMultiPicList.filter { it.isNullOrEmpty().not() }
            val urls = picURls.map { UriUtils.getImageUrl(thumbnail, it, screenWidth, -1, 80) }
            picList.clear()
            picList.addAll(urls)
            // Each URL is preloaded with the application context, so the loads are not tied to
            // this view's lifetime.
            picList.forEach { GlideApp.with(AppGlobals.getContext()).load(it).preload() }
            multiImageLayout?.showIf(picList.isNotEmpty())

            // A null type means no supported gallery style matched these URLs and orientation, and
            // the gallery is then not bound.
            val type =
                AppAssembleUtils.getMultiImageType(
                    picList,
                    assembleInfo.isHorizontalImageType(),
                    assembleInfo.multiPicSupportStyle,
                )

            if (type != null) {
                // Image taps open the recommend screen with both the tapped content index and
                // image index, so it opens on that picture.
                multiImageLayout?.onImageViewClick = { contentIndex, imageIndex ->
                    appInfoNative?.let { openAppRecommend(it, contentIndex, imageIndex) }
                }
                multiImageLayout?.onBindImageList(appInfoNative, picList, type)
            }
        }

        // Video path of a bind: sizes the video box, hands binding to the base layout, then sets
        // up the player.
        private fun bindVideoData(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            data: BaseNativeBean,
            position: Int,
            assembleInfo: AppAssembleInfo,
        ) {
            // A ViewStub can inflate only once, so the player is created on the first video bind
            // and reused for later items.
            if (playerViewWithCover == null) {
                playerViewWithCover = coveredPlayerStub?.inflate() as? PlayerViewForAssemble
                playerViewWithCover?.parentPlayable = this@NativeAppAssembleView
                playerViewWithCover?.isListPage = true
            }
            assembleVideoShadowView?.updateLayoutParams<FrameLayout.LayoutParams> {
                val params = this
                // For example, with a usable width of 1080 px and a 266 px margin, res is 814 and
                // the height is 814 / 1.778, which truncates to 457 px.
                if (assembleInfo.isHorizontalVideoType()) {
                    val res = DeviceUtils.getUsableScreenWidth(context) - oneSourceMarginHorizontal
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = (res / ONE_SOURCE_HORIZONTAL_RATIO).toInt()
                } else {
                    // Non-horizontal videos use a fixed 600 by 800 dimension box.
                    params.width = context.resources.getDimensionPixelOffset(R.dimen.px_600)
                    params.height = context.resources.getDimensionPixelOffset(R.dimen.px_800)
                }
            }

            // The base layout's binding runs only here, after the box is sized, so image-only
            // cards never reach it.
            super.onBindData(iNativeContext, data, position)

            playerViewWithCover?.setSoundEnable(false)
            playerViewWithCover?.let { it.initAssembleFeedbackDialog(appInfoNative) }
            // A tap on the video itself reports content index 0.
            playerViewWithCover?.setOnClickListener { appInfoNative?.let { openAppRecommend(it, 0) } }
            playerViewWithCover?.onPlayBtnClick = {
                (iNativeContext.uiContext as? NativeAppAssembleFragment)?.autoPlayVideo(true)
            }
        }

        // Saves the current video frame under the same timestamp that goes into the jump data, so
        // the recommend screen can match the two.
        private fun openAppRecommend(
            appInfoNative: AppInfoNative,
            clickContentIndex: Int,
            selectImageIndex: Int = 0,
        ) {
            val timeStamp = System.currentTimeMillis()
            AssembleVideoFrameSaveManager.saveCurrentVideoFrame(
                playerViewWithCover,
                appInfoNative.assembleInfo?.contentId,
                timeStamp,
            )

            val data =
                AssembleJumpRecommendData(
                    appInfoNative.dataJson,
                    selectImageIndex,
                    appInfoNative.itemRefInfo.sId,
                    timeStamp,
                    appInfoNative.assembleInfo?.videoWidth ?: 0,
                    appInfoNative.assembleInfo?.videoHeight ?: 0,
                )
            // The data is stored before the activity starts, so the new screen can read it when it
            // opens.
            AppAssembleRecommendInfo.setAppAssembleRecommendData(data)
            context.startActivity(Intent(context, AppAssembleRecommendActivity::class.java))
            OneTrackAnalyticUtils.trackEvent(
                "click",
                hashMapOf<String, Any>(
                    "click_area" to "none_app_area",
                    "content_area" to clickContentIndex,
                ),
                appInfoNative.itemRefInfo,
            )
        }

        // Resets only the image list; the video player and all listeners stay and are overwritten
        // by the next bind.
        private fun resetParamsStatus() {
            picList.clear()
        }

        // Returns at most one exposure item, and none when the container was never found.
        override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
            val params = ArrayList<AnalyticParams>()
            val view = contentView ?: return params
            // The caller's flag skips the visibility check; otherwise the container itself must be
            // fully visible.
            if (isCompleteVisible || UIUtils.isViewCompleteVisible(view)) {
                appInfoNative?.itemRefInfo?.let {
                    NativeAnalyticUtils.createItemParams(it, isExpose = true)
                }?.let { params.add(it) }
            }
            return params
        }

        override fun onBindData(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            data: BaseNativeBean,
            position: Int,
        ) {
            Trace.beginSection("NativeAppAssembleView.onBindData")
            resetParamsStatus()
            // Beans that are not AppInfoNative end the bind here, so the previous item's views
            // stay as they were.
            appInfoNative = data as? AppInfoNative ?: return
            this.iNativeContext = iNativeContext
            initAssembleFeedbackDialog(appInfoNative)
            assembleAppView?.onBindData(iNativeContext, data, position)
            appInfoNative?.assembleInfo?.let { assembleInfo ->
                val isShowVideo = assembleInfo.canShowVideo()
                // Gallery and video shadow are toggled opposite each other, so only one is visible
                // per card.
                multiImageLayout?.hideIf(isShowVideo)
                assembleVideoShadowView?.showIf(isShowVideo)

                if (isShowVideo) {
                    bindVideoData(iNativeContext, data, position, assembleInfo)
                } else {
                    bindPicImage(assembleInfo)
                }

                // Taps on the container and the app content report -1, and taps on the description
                // text report -2, which sets them apart from the image and video indices in the
                // click event.
                contentView?.setOnClickListener { appInfoNative?.let { openAppRecommend(it, -0x1) } }
                // The app view's inner views may not be created yet; their listeners are attached
                // only once they exist.
                if (assembleAppView?.isContentViewInit() == true) {
                    assembleAppView?.contentView?.setOnClickListener { appInfoNative?.let { openAppRecommend(it, -0x1) } }
                    assembleAppView?.cardDescText?.setOnClickListener { appInfoNative?.let { openAppRecommend(it, -0x2) } }
                }

                // The verify strip is bound only when shown, so a hidden strip keeps whatever it
                // last displayed.
                val isShowVerifyLayout = canVerifyAssembleSource()
                if (isShowVerifyLayout) {
                    assembleVerifyLayout?.onBindData(assembleInfo)
                }
                assembleVerifyLayout?.showIf(isShowVerifyLayout)
            }
            Trace.endSection()
        }

        override fun onFinishInflate() {
            super.onFinishInflate()

            // Every child lookup may return null if the layout lacks that id, which is why all
            // uses go through safe calls.
            contentView = findViewById(R.id.container)
            multiImageLayout = findViewById(R.id.multi_image_layout)
            assembleVideoShadowView = findViewById(R.id.shadow_content_view)
            assembleAppView = findViewById(R.id.assemble_app_view)
            coveredPlayerStub = findViewById(R.id.covered_player_stub)
            assembleVerifyLayout = findViewById(R.id.assembleVerifyLayout)

            // Dark mode swaps the shadow paint to black and the container background from
            // transparent to black.
            assembleVideoShadowView?.setPaintDefaultColor(if (Client.isEnableDarkMode()) Color.BLACK else Color.WHITE)
            contentView?.setBackgroundColor(if (Client.isEnableDarkMode()) Color.BLACK else Color.TRANSPARENT)
            assembleVideoShadowView?.setShadowShown(false)
        }

        // Reports false until a video bind has inflated the player.
        override fun shouldAutoPlay(): Boolean = playerViewWithCover?.shouldAutoPlay() ?: false
    }
