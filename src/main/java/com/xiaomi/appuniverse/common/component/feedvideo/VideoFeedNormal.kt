/*
 * Binds one app's video feed entry to a card view. It picks which bottom entry (a collection
 * button, a hot entry or the app content area) is shown and becomes the progress bar's click
 * target, and it fades in a cloud game view after a delay. onFinishInflate looks up the child
 * views and sets the listeners once. Each onBindData then rebinds the child controllers, the
 * bottom entry and the cloud game visibility. startOrResume sends exposure events once per video,
 * guarded by isExposed, and schedules the delayed reveal, which is cancelled when the view
 * detaches.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.homeV2.HomeVideoTabFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.VideoCollectionData
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.cloudgame.view.VideoCloudGameViewV2
import com.xiaomi.appuniverse.util.Log

class VideoFeedNormal(context: Context, attrs: AttributeSet?) :
    BaseVideoFeedView(context, attrs) {
    /**
     * Acts only while the cloud game view is still GONE, so a runnable that fires again after the
     * reveal does not replay the animation. It makes the view the progress bar's click target and
     * fades alpha from 0 to 1 over 500 ms.
     */
    private val runnable = Runnable {
        if (cloudGameView != null && cloudGameView!!.visibility == View.GONE) {
            cloudGameView!!.visibility = View.VISIBLE
            videoProgressBar?.setTargetClickView(cloudGameView)
            val animator =
                ObjectAnimator.ofFloat(cloudGameView, "alpha", 0f, 1f).setDuration(500)
            animator.start()
            cloudGameView!!.showCloudGameView()
        }
    }
    private var cloudGameView: VideoCloudGameViewV2? = null
    private var topContentControllerView: TopContentControllerView? = null
    private var appContentControllerView: AppContentControllerView? = null
    private var videoCollection: View? = null
    private var collectionInfoTv: TextView? = null
    private var hotEntry: View? = null
    private var hotInfoTv: TextView? = null

    private fun initView() {
        appContentControllerView = findViewById(R.id.app_content_controller_view)
        topContentControllerView = findViewById(R.id.top_content_controller_view)
        videoCollection = findViewById(R.id.video_collection)
        collectionInfoTv = findViewById(R.id.set_update_info)
        hotEntry = findViewById(R.id.hot_entry)
        hotInfoTv = findViewById(R.id.hot_info_desc)
        cloudGameView = findViewById(R.id.cloud_game)
    }

    private fun initListener() {
        videoCollection?.setOnClickListener {
            videoInfo?.let { videoFeedInfo ->
                val bean = VideoCollectionData(
                    appInfoNative.appId,
                    appInfoNative.packageName,
                    videoFeedInfo.albumType,
                    null,
                    appInfoNative.displayName,
                    appInfoNative.showType,
                    videoFeedInfo.id
                )
                BottomDialogFragment
                    .showBottomDialog(context, bean)
                // The last argument joins id and subCategory with an underscore, so id "42" and
                // subCategory "rpg" give "42_rpg".
                trackEvent(
                    "click",
                    contentType,
                    COLLECTION_BTN_NAME,
                    videoFeedInfo.id + "_" + videoFeedInfo.subCategory
                )
            }
        }
        hotEntry?.setOnClickListener {
            JumpUtils.openVideoInflowPage(
                context,
                videoInfo?.id,
                2
            )
            trackEvent("click", "immersion")
        }
    }

    /**
     * The last setTargetClickView call on each path wins. albumType 1 or 2 shows the collection
     * entry. Any other value shows the hot entry when hotInfo is non-empty, and otherwise leaves
     * bottomAppContentView as the target.
     */
    private fun initBottomView() {
        videoInfo?.let { videoInfo ->
            if (videoInfo.albumType == 1 ||
                videoInfo.albumType == 2
            ) {
                videoCollection?.visibility = View.VISIBLE
                videoProgressBar?.setTargetClickView(videoCollection)
                hotEntry?.visibility = View.GONE
                collectionInfoTv?.let {
                    // albumType 1 labels the collection with the app's display name. albumType 2
                    // uses the new_game_set string. Both get the same fixed suffix.
                    it.text = if (1 == videoInfo.albumType) {
                        appInfoNative.displayName + "  合集"
                    } else {
                        AppGlobals.getContext().resources.getString(
                            R.string.new_game_set
                        ) + "  合集"
                    }
                }
            } else {
                videoCollection?.visibility = View.GONE
                videoProgressBar?.setTargetClickView(bottomAppContentView)
                if (videoInfo.hotInfo.isNullOrEmpty()) {
                    hotEntry?.visibility = View.GONE
                    videoProgressBar?.setTargetClickView(bottomAppContentView)
                } else {
                    hotEntry?.visibility = View.VISIBLE
                    videoCollection?.visibility = View.GONE
                    videoProgressBar?.setTargetClickView(hotEntry)
                    hotInfoTv?.text = videoInfo.hotInfo
                }
            }
        }
    }

    /**
     * The view is hidden on every bind, so a reused card never keeps the previous item's cloud
     * game view visible. The view becomes visible only through the delayed runnable that
     * showCloudGameView posts.
     */
    private fun bindCloudGameData(fragmentContext: INativeFragmentContext<BaseFragment>) {
        val installInfo = appInfoNative.installInfo
        if (installInfo != null) {
            cloudGameView?.visibility = View.GONE
            if (!installInfo.needShow()){
                return
            }
            cloudGameView?.onBindData(fragmentContext, appInfoNative) ?: run {
                cloudGameView?.visibility = View.GONE
            }
        } else {
            cloudGameView?.visibility = View.GONE
        }
    }

    private fun trackContentExpose() {
        // This check works only because startOrResume calls this method before it sets isExposed
        // to true. The content is therefore reported once per video, not on every resume.
        if (appInfoNative.videoInfo?.isExposed == true) {
            return
        }
        val refInfo = appInfoNative.itemRefInfo
        refInfo.addLocalOneTrackParams("item_type", appInfoNative.realItemType)
        OneTrackAnalyticUtils.trackEvent("expose", null, refInfo)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        super.onBindData(iNativeContext, data, position)
        // A null videoInfo or a null showBottomStyle takes the false branch.
        if (appInfoNative.videoInfo?.showBottomStyle == true) {
            appContentControllerView?.onBindData(iNativeContext, appInfoNative, true)
        } else {
            appContentControllerView?.onBindData(iNativeContext, appInfoNative, false)
        }
        topContentControllerView?.onBindData(iNativeContext, appInfoNative)
        initBottomView()
        bindCloudGameData(iNativeContext)
    }

    /**
     * Views are looked up once after inflation. The listeners read videoInfo at click time,
     * so they stay valid across rebinds.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        initListener()
    }

    override fun startOrResume() {
        // This call must come before the isExposed flag is set below, or the content exposure
        // would never be sent.
        trackContentExpose()
        appContentControllerView?.startOrResume()
        topContentControllerView?.startOrResume()
        // Setting isExposed here means later resumes of the same video skip these events and the
        // setLastId update. The entry events only fire for whichever entry initBottomView left
        // VISIBLE.
        if (videoInfo != null && videoInfo?.isExposed == false) {
            videoInfo?.isExposed = true
            HomeVideoTabFragment.setLastId(videoInfo?.id)
            videoInfo?.let { videoInfo ->
                if (videoCollection?.visibility == View.VISIBLE) {
                    trackEvent(
                        "expose",
                        contentType,
                        COLLECTION_BTN_NAME,
                        videoInfo.id + "_" + videoInfo.subCategory
                    )
                }
                if (hotEntry?.visibility == View.VISIBLE) {
                    trackEvent("expose", "immersion")
                }
            }
            Log.i("BaseVideoFeedView", "startOrResume lastId: " + videoInfo?.id + " videoUrl: " + videoInfo?.videoUrl)
        }
        // Runs on every resume, so each resume posts another 6000 ms reveal. The GONE check in the
        // runnable keeps the extra runs harmless.
        showCloudGameView()
        super.startOrResume()
    }

    private fun showCloudGameView() {
        val installInfo = appInfoNative.installInfo
        if (installInfo != null) {
            if (installInfo.needShow()) {
                MarketApp.getMainHandler().postDelayed(runnable, 6000)
            } else {
                cloudGameView?.visibility = View.GONE
            }
        } else {
            cloudGameView?.visibility = View.GONE
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops a pending reveal so it cannot touch the view once it has left the window.
        AppGlobals.getMainHandler().removeCallbacks(runnable)
    }

    companion object {
        private const val COLLECTION_BTN_NAME = "game_collection_btn"
    }
}
