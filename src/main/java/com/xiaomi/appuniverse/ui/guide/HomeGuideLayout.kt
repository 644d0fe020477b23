/*
 * Runs the home-screen first-run guide. A registration view comes first, then, after a successful
 * registration, a video guide and an optional hobby-choice page, both inflated lazily from
 * ViewStubs. onFinishInflate finds the children and wires the registration listener. On success
 * the user is marked registered, and on the main thread the registration view fades out while the
 * video guide and drag view appear, plus the hobby page when the experiment flag allows. Dragging
 * the video up either ends the guide or hands over to the hobby page, whose listener ends it.
 */
package com.xiaomi.appuniverse.ui.guide

import android.content.Context
import android.util.AttributeSet
import android.view.ViewStub
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.ClosedBetaRegistrationHelper
import com.xiaomi.appuniverse.ui.ClosedBetaRegistrationView
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.alphaHide
import com.xiaomi.appuniverse.util.hide
import com.xiaomi.appuniverse.util.show
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

/**
 * 首页引导视图
 */
class HomeGuideLayout constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Set in onFinishInflate; touching these before inflation finishes throws.
     */
    lateinit var registrationView : ClosedBetaRegistrationView
    private var videoGuideStub: ViewStub? = null
    private var videoGuideView: VideoGuideView? = null
    private var videoHobbyChooseStub: ViewStub? =null
    private var videoHobbyChooseView : VideoHobbyChooseView? =null
    lateinit var dragUpView: VideoGuideDragView

    private fun initVideoGuideView() {
        // A ViewStub can be inflated only once, so later calls reuse the stored view.
        if (videoGuideView == null) {
            // as? yields null if the stub does not produce a VideoGuideView, and the null-safe
            // calls that follow then do nothing.
            videoGuideView = videoGuideStub?.inflate() as? VideoGuideView
            // VideoGuideDragView runs this only after an upward release animation ends.
            dragUpView.setTargetView(videoGuideView) {
                videoGuideView?.releaseVideo()
                // With no hobby page, for example when the experiment flag is off, the drag ends
                // the whole guide.
                if (videoHobbyChooseView == null) {
                    onHomeGuideHide()
                } else {
                    // The cast requires this layout to sit in a BaseActivity.
                    UIUtils.setStatusBarDarkMode(context as BaseActivity, false) // 状态栏改为浅色
                    videoHobbyChooseView?.exposeItems()
                    videoGuideView?.hide()
                    dragUpView.hide()
                }
            }
        }
        videoGuideView?.show()
        // openPage is passed as alphaHide's callback instead of running at once.
        registrationView.alphaHide {
            videoGuideView?.openPage()
        }
        dragUpView.show()
    }

    private fun initVideoHobbyChooseView() {
        // With the flag off, no hobby page is inflated and the drag callback takes the ending
        // branch.
        if (!ExperimentManager.isEnableVideoHobbyChoose) {
            return
        }
        if (videoHobbyChooseView == null) {
            val view = videoHobbyChooseStub?.inflate() as? VideoHobbyChooseView
            view?.setShowScene(ShowScene.HOME_GUIDE)
            videoHobbyChooseView = view
        }
        videoHobbyChooseView?.show()
        // The listener is set on every call, replacing any earlier one.
        videoHobbyChooseView?.setListener {
            onHomeGuideHide()
        }
    }

    /**
     * Clears the shared flag before posting the event, then restores the dark status bar and hides
     * this whole layout.
     */
    private fun onHomeGuideHide() {
        HomeGuideInfo.isHomeGuidePageShow = false
        EventBusWrapper.post(OnHomeGuideHide())
        UIUtils.setStatusBarDarkMode(context as BaseActivity, true)
        hide()
    }

    private fun onRegistrationSuccess(){
        ClosedBetaRegistrationHelper.setRegistered(true)
        // Keeps all view work below on the main thread, whichever thread the registration callback
        // arrives on.
        ThreadUtils.runOnMainThread {
            initVideoGuideView()
            initVideoHobbyChooseView()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Each of these IDs must exist in this layout's XML.
        registrationView = findViewById(R.id.registration_view)
        videoGuideStub = findViewById(R.id.videoGuideStub)
        dragUpView = findViewById(R.id.dragUpView)
        videoHobbyChooseStub = findViewById(R.id.video_hobby_choose_stub)
        registrationView.setOnRegistrationSuccessListener { onRegistrationSuccess() }
    }

}
