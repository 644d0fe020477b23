/*
 * Abstract header card that plays a CMS video under the search bar and shows the promoted app's
 * info and download button. onFinishInflate finds the child views and pushes the content below the
 * search bar. bindData takes the first model from CmsVideoManager, sizes the view, initialises the
 * player and registers this view so the player can push new models through updateAppInfo.
 * setContentView then redraws the background and, if CmsVideoManager allows, the icon, texts and
 * download binding. onOffsetChanged follows app bar scrolling to fade, hide and rebind the card.
 * Subclasses tune the size hooks or extend setContentView.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.AppBarScrollStateCallback
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.focus_video.CmsVideoManager
import com.xiaomi.appuniverse.common.component.focus_video.FocusVideoAdManager
import com.xiaomi.appuniverse.common.component.focus_video.IFocusVideoView
import com.xiaomi.appuniverse.common.component.focus_video.IUpdateCmsAppInfo
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.VideoListModel
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.widget.MainSearchContainer

import java.util.concurrent.CopyOnWriteArrayList

abstract class BaseCmsVideoView : FrameLayout, AppBarScrollStateCallback,
    IUpdateCmsAppInfo, ICompatViewContext {
    var model: VideoListModel? = null
    var cmsVideoContentView: View? = null
    var contentView: View? = null
    /**
     * The last icon URL handed to Glide, so loadAppIcon skips reloading when a new model carries
     * the same URL.
     */
    var appIconUrl = ""
    var actionContainer: ActionContainer? = null
    var appIconIv: ImageView? = null
    var displayNameTv: TextView? = null
    var playerView: HomePagePlayerView? = null
    var summaryTv: TextView? = null
    /**
     * Assigned only in bindData, while the download ref-info lookups in onOffsetChanged and
     * setContentView read it, so those paths rely on bindData having run first.
     */
    lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    var activityContext: Context? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The context returned here is the one passed to Glide for the background and icon loads.
        activityContext = getActivityContext(context, 0, 2)
        appIconIv = findViewById(R.id.app_icon)
        displayNameTv = findViewById(R.id.display_name)
        playerView = findViewById(R.id.player_view)
        contentView = findViewById(R.id.app_info_content_view)
        summaryTv = findViewById(R.id.tv_summary)
        actionContainer = findViewById(R.id.download_btn)
        cmsVideoContentView = findViewById(R.id.cms_video_content_view)
        // Done after the lookups because it needs cmsVideoContentView to be found.
        adjustMarginTop()
        actionContainer?.baseViewConfig?.apply {
            transparentBg = true
        }
    }

    /**
     * These three size hooks convert fixed dp values to pixels; subclasses may override them to
     * resize the icon and player corners.
     */
    protected open fun getAppIconRadius(): Int {
        return dp2Px(10.909091f)
    }

    protected open fun getAppIconSize(): Int {
        return dp2Px(50.909092f)
    }

    protected open fun getPlayerCorner(): Int {
        return dp2Px(13.090909f)
    }


    /**
     * Reassigning layoutParams after editing topMargin is what makes the view pick up the new
     * margin; with no FrameLayout params, nothing changes.
     */
    private fun adjustMarginTop() {
        (cmsVideoContentView?.layoutParams as? FrameLayout.LayoutParams)?.apply {
            topMargin = MainSearchContainer.getSearchBarHeight()
            cmsVideoContentView?.layoutParams = this
        }
    }

    override fun onOffsetChanged(scrollOffset: Int, totalScrollRange: Int) {
        val topHeight: Int = FocusVideoAdManager.getTopViewHeight(context).toInt()
        // The fade is driven by the remaining visible range, e.g. offset -200 with range 500 gives
        // 300.
        CmsVideoManager.handleCmsVideoAlpha(scrollOffset + totalScrollRange, this)
        // Hidden once scrolled past the top height minus the search bar. With topHeight 600 and
        // bar 150, offset -450 hides the card and -449 shows it.
        visibility = if (scrollOffset <= -(topHeight - MainSearchContainer.getSearchBarHeight())) View.GONE else View.VISIBLE
        if (scrollOffset <= -(topHeight - MainSearchContainer.getSearchBarHeight())) {
            // The auto-play flag is cleared the first time the threshold is crossed, so this
            // rebind with a manual open type happens once, not on every later offset.
            if (CmsVideoManager.isAutoPlayCmsVideo) {
                CmsVideoManager.isAutoPlayCmsVideo = false
                bindDownloadBtn(model?.appInfo, model?.getDownloadRefInfo(iNativeContext)?.addOpenType("manual"))
            }
        }
        playerView?.onOffsetChanged(scrollOffset, totalScrollRange)
    }

    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        iFocusVideoView: IFocusVideoView
    ) {
        this.iNativeContext = iNativeContext
        val mCmsVideoList: CopyOnWriteArrayList<VideoListModel>? =
            CmsVideoManager.getCmsVideoList(iNativeContext)
        // With no list the call returns early, leaving model, height, player and click handling
        // untouched.
        if (mCmsVideoList.isNullOrEmpty()) {
            return
        }
        // Only the first entry is shown; later models arrive through updateAppInfo.
        model = mCmsVideoList?.get(0)
        layoutParams.height = CmsVideoManager.getTotalSecondFloorHeight()
        playerView?.apply {
            playerCorner = getPlayerCorner()
            // Lets the player call back into updateAppInfo when it switches to another model.
            updateCmsAppInfo = this@BaseCmsVideoView
            initView(iNativeContext, iFocusVideoView, null, null)
        }
        // A tap anywhere on the card is forwarded to the player as a "videoRect" click.
        setOnClickListener {
            playerView?.handleCmsVideoClick("videoRect")
        }
        setContentView()
    }

    override fun updateAppInfo(model: VideoListModel?) {
        this.model = model
        setContentView()
    }

    /**
     * The background is reloaded even when app info is hidden; subclasses call this first and then
     * add their own views.
     */
    open fun setContentView() {
        loadBackGround()
        if (!CmsVideoManager.needShowAppInfo) {
            contentView?.visibility = View.GONE
            return
        }
        contentView?.visibility = View.VISIBLE
        loadAppIcon()
        model?.let {
            summaryTv?.text = it.desc
            displayNameTv?.text = it.title
            bindDownloadBtn(it.appInfo, it.getDownloadRefInfo(iNativeContext))
        }
    }

    /**
     * Rebinds only when appInfo has a non-empty appId and refInfo exists; otherwise the button
     * keeps its previous binding. open_type reflects the auto-play flag at the moment of the call.
     */
    private fun bindDownloadBtn(appInfo: AppInfo?, refInfo: RefInfo?) {
        if (appInfo != null && !TextUtils.isEmpty(appInfo.appId) && refInfo != null) {
            refInfo.addLocalOneTrackParams("open_type", if (CmsVideoManager.isAutoPlayCmsVideo) "auto" else "manual")
            actionContainer?.rebind(appInfo, refInfo)
        }
    }

    private fun loadBackGround() {
        model?.let {
            // onLoadCleared does nothing, so the last loaded drawable stays as the background
            // until the next load succeeds.
            GlideUtil.loadAsDrawable(activityContext, it.backgroundUrl, object :
                CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    setBackground(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
        }
    }

    private fun loadAppIcon() {
        model?.appInfo?.let {
            val iconUrl = ImageUtils.getIconUrl(it, model?.thumbnail, "")
            // Compared against the cached URL so repeated setContentView calls for the same app do
            // not restart the icon load.
            if (appIconUrl != iconUrl) {
                appIconUrl = iconUrl
                val size = getAppIconSize()
                GlideUtil.loadNativeCornerAppIcon(
                    activityContext,
                    appIconIv,
                    size,
                    size,
                    appIconUrl,
                    R.drawable.place_holder_icon,
                    R.drawable.place_holder_icon,
                    getAppIconRadius(),
                    CmsVideoManager.borderColor,
                    false
                )
            }
        }
    }

}
