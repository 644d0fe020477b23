/*
 * Drives a download-and-install button by mapping each lifecycle callback (default, normal,
 * update, connecting, pending, downloading, paused, verifying, installing, installed, failed) to a
 * state code, an enabled flag, a click listener and a label. The label is drawn by two stacked
 * DownloadTextView children: a front view that always gets the new text, and a back view that
 * keeps the old text while a toggle animation slides it out the top and the front view in from
 * below. Progress is clamped to 0..100 and, when allowed, counted up from the previous value by a
 * ValueAnimator that rewrites the text every frame. The styling swaps baseViewConfig between the
 * enabled config, a disabled clone and a second disabled clone used for beans flagged
 * useGrayDownloadBtn. setState records the previous state, and the installed binding and the
 * toggle animation both read it, so every binding must call setState before it animates.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.downloader.connectivity.supportFastWifiDownload

import kotlin.math.floor

/**
 * @description 下载按钮View的抽象类
 */
abstract class ActionDownloadView(context: Context, config: ActionContainerConfig) :
    DownloadView(context, config) {
    /**
     * The progress value from before the last updateProgress call; animForProgressText counts up
     * from it, and updateProgressForText animates only when it is below progress.
     */
    protected var oldProgress = 0f

    /**
     * 显示的当前下载进度值
     */
    protected var progress = 0f

    protected var progressPercent = 0f
        set(value) {
            // Within this class it is only assigned 0 by resetDownloadProgress; the setter mirrors
            // every value into whichever child views exist.
            field = value
            downloadTextView?.progressPercent = value
            animDownloadTextView?.progressPercent = value
        }

    /**
     * 当前的下载状态
     */
    var downloadState = 0
        set(value) {
            // The setter mirrors the state into both children so they can style themselves by it;
            // children that are still null at that moment skip the update.
            field = value
            downloadTextView?.downloadState = value
            animDownloadTextView?.downloadState = value
        }

    /**
     * 前一次的下载状态
     */
    var oldDownloadState = 0

    /**
     * 是否为更新状态
     */
    private var appUpdateState = false

    /**
     * Main DownloadTextView
     */
    var downloadTextView: DownloadTextView? = null
    /**
     * Back child at index 0; it stays INVISIBLE except while the toggle animation slides it out,
     * and its text is frozen during that run so it keeps the previous label.
     */
    var animDownloadTextView: DownloadTextView? = null

    /**
     * Counts the label from oldProgress to progress; cancelAllAnim and a newer animForProgressText
     * both replace it.
     */
    private var progressTextAnim: ValueAnimator? = null
    /**
     * While this set is running, new toggles are skipped and the back view's text is not updated.
     */
    var downloadTextToggleAnimSet: AnimatorSet? = null

    /**
     * enableViewConfig is the constructor's config object itself, while the two disabled configs
     * are clones, so restyling them leaves the enabled config unchanged.
     */
    var enableViewConfig: ActionContainerConfig = config
    var disableViewConfig: ActionContainerConfig = config.clone()
    private var childDisableViewConfig: ActionContainerConfig = config.clone()


    init {
        // 设置下载暂停态浅色样式
        disableViewConfig.run {
            // disableTextColor is read from the clone at construction time, so the border takes
            // the disabled text color that the config holds at that moment.
            borderColor = disableTextColor
            // DarkUtils.adaptDarkRes picks one of the two color resources depending on the display
            // mode, and both text colors use the same value.
            val color = AppGlobals.getResources().getColor(
                DarkUtils.adaptDarkRes(
                    R.color.black_40_transparent,
                    R.color.white_60_transparent
                )
            )
            normalTextColor = color
            textEndColor = color
            btnBgFillColor = internalPressBackgroundColor
        }
        initChildDisableViewConfig()
    }


    override fun setState(state: Int) {
        // oldDownloadState is written only here, so after any binding it holds the state that was
        // current just before that binding.
        oldDownloadState = downloadState
        downloadState = state

        // Repeated updates in the same state, such as DOWNLOADING then DOWNLOADING, keep the
        // running progress count-up alive; only a real change cancels it.
        if (oldDownloadState != downloadState) {
            // 状态改变时才取消动画
            cancelAllAnim()
        }

        invalidate()
    }

    /**
     * 重新绑定数据
     */
    open fun rebind(appInfo: AppInfo?, refInfo: RefInfo?, baseCellDataBean: BaseAppDataBean? = null) {
        // The default null clears any previous bean. A plain two-argument call resolves to the
        // overload below and leaves the bean untouched.
        baseAppDataBean = baseCellDataBean
        rebind(appInfo, refInfo)
    }

    /**
     * 重新绑定数据
     */
    open fun rebind(appInfo: AppInfo?, refInfo: RefInfo?) {
        this.appInfo = appInfo
        this.refInfo = refInfo

        // Animations are cancelled and both children are created or reused before
        // controller.rebind, so any text set from there on has views to land on.
        cancelAllAnim()
        addAnimaView()

        addDownloadLightAnimation()
        controller.rebind(appInfo, refInfo)
    }

    /**
     * 去掉动画，恢复样式，取消数据绑定
     */
    fun unbind() {
        // The controller is detached first, so it cannot rebind in the middle of the reset that
        // follows.
        controller.unbind()
        // 重置下载状态
        setState(DownloadView.STATE_NORMAL)
        resetDownloadProgress()

        // 及时销毁动画
        cancelAllAnim()
    }

    /**
     * 查寻是否在执行下载文字转换动画
     */
    private val isDownloadTextToggleAnimRunning: Boolean
        get() = downloadTextToggleAnimSet?.isRunning ?: false

    private fun initChildDisableViewConfig() {
        // This third config is chosen only by checkEnableState when the bean sets
        // useGrayDownloadBtn, and it takes precedence over the downloadDisable check.
        childDisableViewConfig.borderColor =
            ContextCompat.getColor(AppGlobals.getContext(), R.color.color_10_transparent)

        val disableTextColor =
            ContextCompat.getColor(AppGlobals.getContext(), R.color.disable_download_btn_text_color)
        childDisableViewConfig.normalTextColor = disableTextColor
        childDisableViewConfig.textEndColor = disableTextColor
        childDisableViewConfig.btnBgFillColor = childDisableViewConfig.internalPressBackgroundColor
    }

    override fun initView() {
        super.initView()
        // 初始化时，先重置进度
        progress = 0f
        oldProgress = 0f
        // A fresh view shows the default binding: disabled and without a click listener until a
        // real binding arrives.
        bindDefault(null)
    }

    override fun bindDefault(appInfo: AppInfo?) {
        setState(DownloadView.STATE_NORMAL)
        setOnClickListener(null)
        setEnabled(false)
        resetDownloadTextToNormal()
        val text = if (refInfo?.isForceShowSmallApk == true) {
            context.getString(R.string.btn_small_apk_open)
        } else {
            baseViewConfig.normalText
        }
        setItemsTextViewText(text)
    }

    override fun bindFailed() {
        // Neither state nor enabled flag changes here; only the retry listener and the label are
        // set.
        setOnClickListener(helper?.retryClickListener)
        resetDownloadTextToNormal()
        setItemsTextViewText(R.string.btn_retry)
    }

    override fun bindNormal(appInfo: AppInfo?) {
        setState(DownloadView.STATE_NORMAL)

        checkEnableState(appInfo)

        // Precedence: a non-empty price formats btn_price, for example price "6" gives btn_price
        // with "6"; otherwise isGameOpeningTime gives the pre-install label; otherwise the
        // small-apk or normal text stays. A non-empty price overrides isForceShowSmallApk.
        var price: String
        if (refInfo?.isForceShowSmallApk == true) {
            price = context.getString(R.string.btn_small_apk_open)
        } else {
            price = baseViewConfig.normalText
        }
        if (appInfo != null) {
            if (appInfo.price == null || appInfo.price.isEmpty()) {
                if (appInfo.isGameOpeningTime) {
                    price = context.getString(R.string.btn_pre_install)
                }
            } else {
                price = context.getString(R.string.btn_price, appInfo.price)
            }
        }

        // reset default state

        resetDownloadTextToNormal()
        setItemsTextViewText(price)
    }

    /**
     * 重置文字显示到普通状态
     */
    private fun resetDownloadTextToNormal() {
        // Puts the front view back at rest and fully opaque, and hides the back view, which undoes
        // whatever a cancelled or finished toggle left behind.
        downloadTextView?.run {
            translationY = 0.0f
            alpha = 1.0f
        }

        animDownloadTextView?.run {
            translationY = 0.0f
            // The visibility check avoids setting a value that is already in place.
            if (visibility != View.INVISIBLE) visibility = View.INVISIBLE
        }
    }

    override fun bindInstallImmediately(appInfo: AppInfo?) {
        // The button stays enabled and routes clicks to appArrangeClickAfterDownloadSuccess.
        setState(DownloadView.STATE_NORMAL)
        setEnabled(true)
        resetDownloadTextToNormal()
        setItemsTextViewText(R.string.app_update_float_card_install_btn)
        setOnClickListener(helper?.appArrangeClickAfterDownloadSuccess)
    }

    override fun bindInstalled(appInfo: AppInfo?) {
        // STATUS_INSTALLING is the state set while installing. STATE_FINISH is set by the private
        // bindInstalled, and STATE_NORMAL by the normal and default binds. So a view that went
        // through a download step gets the finish animation.
        val doDownLoadFinishAnim = (oldDownloadState == DownloadView.STATUS_WAITING
                || oldDownloadState == DownloadView.STATUS_INSTALLING)
        // True for any in-progress state, for example DOWNLOADING or PAUSE, and false after the
        // normal or finish bindings.
        val alreadyDownloadStarted = (downloadState != DownloadView.STATE_NORMAL
                && downloadState != DownloadView.STATE_FINISH)
        // The finish animation needs both the config flag and evidence of a download step;
        // otherwise the installed text is shown at once, and when no launch intent exists a single
        // re-check is queued 1000 ms later.
        if (baseViewConfig.withDownloadFinishAnim
            && (doDownLoadFinishAnim || alreadyDownloadStarted)
        ) {
            animForFinish(appInfo)
        } else {
            resetDownloadTextToNormal()
            bindInstalled(appInfo, true, false)
        }

        // 绑定下载完成和安装完成时，释放动画
        releaseDownloadLightAnimation()
    }

    override fun bindUpdate(appInfo: AppInfo?) {
        // With isForceShowSmallApk set, an updatable app is bound exactly like an installed one,
        // with no update label.
        if (refInfo?.isForceShowSmallApk == true) {
            bindInstalled(appInfo)
        } else {
            setState(DownloadView.STATE_NORMAL)
            checkEnableState(appInfo)

            resetDownloadTextToNormal()
            setItemsTextViewText(R.string.btn_update)
            // isUpdate reports this flag; within this class only this branch assigns it.
            appUpdateState = true
            installedState = DownloadView.STATE_INSTALLED_STATE_UPDATE
        }
    }

    override fun updateProgressWaitingInstall(appInfo: AppInfo?, progress: Progress?) {
        // The waiting-install, verifying, installing and connecting bindings all disable the
        // button and show a fixed label, keeping whatever click listener was already set.
        setState(DownloadView.STATUS_WAITING_INSTALL)
        setEnabled(false)
        resetDownloadTextToNormal()
        setItemsTextViewText(R.string.btn_holding)
    }

    override fun updateProgressVerifying(appInfo: AppInfo?, progress: Progress?) {
        setState(DownloadView.STATUS_VERIFYING)
        setEnabled(false)
        resetDownloadTextToNormal()
        setItemsTextViewText(R.string.btn_verifying)
    }

    override fun updateProgressInstalling(appInfo: AppInfo?, progress: Progress?) {
        setState(DownloadView.STATUS_INSTALLING)
        setEnabled(false)
        resetDownloadTextToNormal()
        setItemsTextViewText(R.string.btn_installing)
    }

    override fun updateProgressPaused(appInfo: AppInfo?, progress: Progress?) {
        // Unlike the other updates, paused does not reset the text views, and it requires a
        // non-null progress because of the !! below.
        setState(DownloadView.STATE_PAUSE)
        setEnabled(true)
        setOnClickListener(helper?.resumeClickListener)
        setItemsTextViewText(R.string.btn_resume)
        updateProgress(progress!!.percentage)
    }

    override fun updateProgressPending(appInfo: AppInfo?, progress: Progress?) {
        // Pending stays enabled with the pause listener, so the user can pause before any bytes
        // arrive.
        setState(DownloadView.STATUS_PENDING)
        setEnabled(true)
        resetDownloadTextToNormal()
        setItemsTextViewText(R.string.btn_pending)
        setOnClickListener(helper?.pauseClickListener)
    }

    override fun updateProgressDownloading(appInfo: AppInfo?, progress: Progress?) {
        setState(DownloadView.STATE_DOWNLOADING)
        setEnabled(true)
        setOnClickListener(helper?.pauseClickListener)
        // With the start animation enabled, the toggle plays only when the previous state
        // differed, which is the first downloading update after another state; later updates only
        // refresh the percentage.
        if (baseViewConfig.withDownloadStartAnim) {
            startDownloadTextToggleAnim(progress)
        } else {
            updateProgressForText(progress)
        }
    }

    override fun updateProgressConnecting(appInfo: AppInfo?, progress: Progress?) {
        setState(DownloadView.STATUS_CONNECTING)
        setEnabled(false)
        resetDownloadTextToNormal()
        setItemsTextViewText(R.string.btn_connecting)
    }

    override fun updateProgressCancel(appInfo: AppInfo?, progress: Progress?) {
        // A cancel rebinds as normal but leaves the stored progress values as they are.
        bindNormal(appInfo)
    }

    override fun refreshLaunchIntent(intent: Intent?, canOpenDeeplink: Boolean) {
        // Both fields go onto the shared launch listener, which checkEnabledState later attaches
        // as the click handler.
        helper?.launchClickListener?.intent = intent
        helper?.launchClickListener?.canOpenDeeplink = canOpenDeeplink
    }

    /**
     * Empty hook; rebind calls it after the children exist, so subclasses can attach views to
     * them.
     */
    protected open fun addDownloadLightAnimation() {
        // 集卡下载按钮添加流光动画
    }

    /**
     * Empty hook, called at the end of every public bindInstalled.
     */
    protected open fun releaseDownloadLightAnimation() {
        // 释放流光动画资源
    }

    override fun onBaseViewConfigChange() {
        // Keeps both children styled from the same config whenever baseViewConfig is swapped.
        downloadTextView?.baseViewConfig = baseViewConfig
        animDownloadTextView?.baseViewConfig = baseViewConfig
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Prevents animators from continuing to update views after detach.
        cancelAllAnim()
    }

    override fun isUpdate(): Boolean =
        appUpdateState

    fun resetDownloadProgress() {
        // progressPercent goes through its setter, so the children are reset as well.
        oldProgress = 0f
        progress = 0f
        progressPercent = 0f
    }

    fun updateProgress(percent: Float) {
        // The unclamped previous value is captured first. Examples: -5 gives 0, 130 gives 100,
        // 42.5 stays 42.5.
        oldProgress = progress
        progress = if (percent < 0) 0f else percent // 进度值消除负数
        progress = if (progress > 100) 100f else progress // 进度值消除大于100
        invalidate()
    }

    open fun setItemsTextViewText() {
        // Float.toString always has a decimal part, so 100f is special-cased: 100f gives "100%",
        // while 45f gives "45.0%" and 45.5f gives "45.5%".
        val text = (if (progress.toString() == "100.0") "100" else progress.toString()) + "%"
        setItemsTextViewText(text)
    }

    /**
     * 添加动画view，用于文字切换动画
     */
    private fun addAnimaView() {
        // Both branches end with exactly two children, the back view at index 0 and the front view
        // at index 1, either reused or newly created.
        if (enableDownloadSpeedAnim()) {
            addLightAnimItem()
        } else {
            addItemTextView()
        }
    }

    /**
     * 注意移除TextView，重新绑定事添加TextView
     */
    private fun addLightAnimItem() {
        // The children are reused only when both tracked views are really present; any other child
        // set is rebuilt from scratch.
        if (childCount == 0) {
            createItemTextView()
        } else {
            var containsAnimTV = false
            var containsDownloadTV = false
            for (i in 0 until childCount) {
                if (getChildAt(i) == animDownloadTextView) {
                    containsAnimTV = true
                } else if (getChildAt(i) == downloadTextView) {
                    containsDownloadTV = true
                }
            }
            if (containsAnimTV && containsDownloadTV) {
                updateItemTextView()
            } else {
                createItemTextView()
            }
        }
    }

    private fun createItemTextView() {
        // removeAllViews also drops any child that is not one of the two text views.
        removeAllViews()
        downloadTextView = getInnerTextView(baseViewConfig)
        animDownloadTextView = getInnerTextView(baseViewConfig)
        if (null != animDownloadTextView) animDownloadTextView!!.visibility = View.INVISIBLE

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        params.gravity = Gravity.CENTER
        // The margins are twice the border width after truncation, for example a border of 1.5f
        // becomes 1, giving 2 px top and bottom.
        params.topMargin = baseViewConfig.borderWidth.toInt() * 2
        params.bottomMargin = baseViewConfig.borderWidth.toInt() * 2

        // Adding the back view first places it under the front view in drawing order.
        addView(animDownloadTextView, 0, params)
        addView(downloadTextView, 1, params)
    }

    private fun addItemTextView() {
        // This path checks only the number of children, not which views they are.
        if (childCount != 2) {
            createItemTextView()
        } else {
            updateItemTextView()
        }
    }

    /**
     * 只更新文字和动画状态，用于childCount = 2
     */
    private fun updateItemTextView() {
        // Reused children only have their layout reset and are redrawn; their text stays until the
        // next setItemsTextViewText call.
        resetDownloadTextToNormal()
        downloadTextView?.invalidate()
        animDownloadTextView?.invalidate()
    }

    private fun cancelAllAnim() {
        // cancel runs before the listeners are removed, so the cancel callbacks still fire: the
        // label snaps to the current progress text and the toggle layout is reset.
        if (progressTextAnim != null) {
            progressTextAnim!!.cancel()
            progressTextAnim!!.removeAllUpdateListeners()
            progressTextAnim!!.removeAllListeners()
        }
        progressTextAnim = null
        if (downloadTextToggleAnimSet != null) {
            downloadTextToggleAnimSet!!.cancel()
            downloadTextToggleAnimSet!!.removeAllListeners()
        }

        downloadTextToggleAnimSet = null
    }

    private fun animForFinish(appInfo: AppInfo?) {
        // The private bindInstalled switches the state to STATE_FINISH, so oldDownloadState
        // differs from it and the toggle below really plays. The back view is set to
        // STATUS_INSTALLING so it keeps that state while sliding out.
        bindInstalled(appInfo, true, true)
        // 只需要位移动画
        startDownloadTextToggleAnim(false)
    }

    /**
     * 取上一次进度和当前进度中间返回，并更改数字
     */
    open fun updateProgressForText(progress: Progress?) {
        // A null progress leaves the view completely untouched.
        if (progress == null) return
        updateProgress(progress.percentage)
        // The count-up runs only when the view is attached, the config allows it and the value
        // grew, for example 20 to 35. Equal or lower values, or a detached view, set the text
        // directly.
        if ((isAttachedToWindow() && baseViewConfig.withDownloadProgressAnim) && oldProgress < this.progress) {
            animForProgressText()
        } else {
            setItemsTextViewText()
        }
    }

    private fun animForProgressText() {
        // Listeners are removed before cancel, so the old animator's cancel callback cannot
        // overwrite the text the new run is about to draw.
        if (progressTextAnim != null) {
            progressTextAnim!!.removeAllListeners()
            progressTextAnim!!.removeAllUpdateListeners()
            progressTextAnim!!.cancel()
        }
        progressTextAnim = ValueAnimator.ofFloat(oldProgress, progress).setDuration(PROGRESS_ANIM_DURATION)

        progressTextAnim!!.addUpdateListener { valueAnimator: ValueAnimator ->
            val animValue = valueAnimator.animatedValue as Float
            // Truncates to one decimal place, for example 37.86 becomes 378.6, then 378, then
            // 37.8.
            val updateProgress = (floor(animValue.toDouble() * 10) / 10).toFloat()

            var count = updateProgress.toString() + ""
            if (updateProgress.toString() == "100.0") {
                count = "100"
            }

            // progress follows the animated value so the redraw matches the label; the final value
            // is therefore truncated, for example a target of 37.86 ends as 37.8.
            progress = updateProgress
            invalidate()
            setItemsTextViewText("$count%")
        }

        progressTextAnim!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                // 更新进度文本
                setItemsTextViewText()
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // 更新进度文本
                setItemsTextViewText()
            }
        })
        // Duration PROGRESS_ANIM_DURATION; both end and cancel write the text from the final
        // progress.
        progressTextAnim!!.start()
    }

    private fun bindInstalled(
        appInfo: AppInfo?,
        needRefreshWithDelay: Boolean,
        animImmediate: Boolean
    ) {
        // Setting STATE_FINISH here makes the public bindInstalled skip the finish animation the
        // next time it is called.
        setState(DownloadView.STATE_FINISH)

        if (animImmediate && null != animDownloadTextView) animDownloadTextView!!.downloadState = DownloadView.STATUS_INSTALLING

        val deeplinkLaunch = PkgUtils.getDeeplinkLaunchIntent(refInfo?.extDeeplink, appInfo)
        val isDeeplink = deeplinkLaunch?.first ?: false
        val launchIntent = deeplinkLaunch?.second
        // Without a launch intent the button is disabled with the installed label; the delayed
        // re-check passes false, so it runs at most once per call.
        if (launchIntent == null) {
            setEnabled(false)
            // A fixed end text color is set directly on the shared baseViewConfig object.
            baseViewConfig.textEndColor = ColorUtils.stringToColorInt("#B2B2B2")
            setItemsTextViewText(R.string.btn_installed)
            if (needRefreshWithDelay) {
                postDelayed({ bindInstalled(appInfo, false, false) }, 1000)
            }
            installedState = DownloadView.STATE_INSTALLED_STATE_INSTALLED
        } else {
            if (Client.isEnableDarkMode()) {
                // In dark mode one specific end color is replaced by another, and the disabled
                // text color is set as well.
                if (baseViewConfig.textEndColor == Color.parseColor("#E6000000")) {
                    baseViewConfig.textEndColor = Color.parseColor("#E6FFFFFF")
                }
                baseViewConfig.disableTextColor = Color.parseColor("#4DFFFFFF")
            }

            // The intent must be stored before checkEnabledState attaches launchClickListener as
            // the click handler.
            refreshLaunchIntent(launchIntent, isDeeplink)
            checkEnabledState(appInfo, helper?.launchClickListener)

            setItemsTextViewText(baseViewConfig.launchText)
            installedState = DownloadView.STATE_INSTALLED_STATE_OPEN
        }
    }

    /**
     * 显示文案时，transition to animation
     * @param showAlphaAnimation 展示透明度动画
     */
    private fun startDownloadTextToggleAnim(showAlphaAnimation: Boolean) {
        // A running toggle is never restarted, so repeated calls during the 300 ms run have no
        // effect.
        if (isDownloadTextToggleAnimRunning) return

        // The toggle plays only on a state change. heightDiff is the front view's height, for
        // example 40 px: the front moves from 40 to 0 while the back moves from 0 to -40.
        // downloadTextView must not be null here.
        if (oldDownloadState != downloadState) {
            // 切换动画
            if (null != animDownloadTextView) animDownloadTextView!!.visibility = View.VISIBLE
            val heightDiff = downloadTextView!!.height.toFloat()
            // The front view is moved down right away so it does not flash at its resting position
            // before the animator starts.
            downloadTextView?.translationY = heightDiff
            //ToggleText 底部进入动画
            val downloadTextviewAnimEnter = ObjectAnimator.ofFloat(
                downloadTextView,
                View.TRANSLATION_Y, heightDiff, 0F
            )
            //ToggleText 透明度渐变动画
            val downloadTextviewAlphAnim =
                ObjectAnimator.ofFloat(downloadTextView, View.ALPHA, 0F, 1F)
            // With AccelerateInterpolator the front view's fade-in gains speed toward the end.
            downloadTextviewAlphAnim.interpolator = AccelerateInterpolator()
            //顶部隐藏动画
            val downloadTextviewAnimExit = ObjectAnimator.ofFloat(
                animDownloadTextView,
                View.TRANSLATION_Y, 0F, -heightDiff
            )
            downloadTextToggleAnimSet = AnimatorSet()

            if (showAlphaAnimation) {
                downloadTextToggleAnimSet!!.playTogether(
                    downloadTextviewAnimEnter, downloadTextviewAnimExit,
                    downloadTextviewAlphAnim
                )
            } else {
                downloadTextToggleAnimSet!!.playTogether(
                    downloadTextviewAnimEnter,
                    downloadTextviewAnimExit
                )
            }
            // 添加动画执行完成的回调
            downloadTextToggleAnimSet!!.duration = COMMON_ANIM_DURATION
            // Both end and cancel restore the resting layout and hide the back view again.
            downloadTextToggleAnimSet!!.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    resetDownloadTextToNormal()
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    resetDownloadTextToNormal()
                }
            })
            //文本切换动画
            downloadTextToggleAnimSet!!.start()
        } else {
            // With no state change, any half-finished layout is reset instead of animated.
            resetDownloadTextToNormal()
        }
    }

    private fun startDownloadTextToggleAnim(progress: Progress?) {
        // While a toggle is running, this call also skips the progress text update.
        if (isDownloadTextToggleAnimRunning) return

        // The toggle starts before the count-up, so setItemsTextViewText leaves the back view's
        // old label alone during the slide.
        startDownloadTextToggleAnim(true)
        updateProgressForText(progress)
    }

    /**
     * 根据appInfo是否禁止下载设置按钮可用状态、样式和点击事件
     */
    fun checkEnabledState(appInfo: AppInfo?, listener: OnClickListener?) {
        // A downloadDisable flag disables the button, swaps in the disabled style and clears the
        // listener; otherwise it enables the button with the given listener.
        if (null != appInfo && appInfo.downloadDisable) {
            setEnabled(false)
            baseViewConfig = disableViewConfig
            setOnClickListener(null)
        } else {
            setEnabled(true)
            baseViewConfig = enableViewConfig
            setOnClickListener(listener)
        }
    }

    // 检查可用状态
    private fun checkEnableState(appInfo: AppInfo?) {
        // 使用灰色下载按钮时禁用点击
        if (baseAppDataBean?.useGrayDownloadBtn == true) {
            // A bean flagged useGrayDownloadBtn overrides appInfo, disabling the button with the
            // child disable style.
            setEnabled(false)
            baseViewConfig = childDisableViewConfig
            setOnClickListener(null)
            return
        }
        checkEnabledState(appInfo, helper?.appArrangeClickListener)
    }

    /**
     * 控制子类专属的文本显示区域
     * @param config 用于控制inner TextView
     */
    abstract fun getInnerTextView(config: ActionContainerConfig): DownloadTextView?

    fun setItemsTextViewText(text: String) {
        // The front view always gets the text; the back view is skipped during a toggle so it
        // keeps the label it is sliding away with.
        if (downloadTextView != null) downloadTextView!!.currentText = text
        if (!isDownloadTextToggleAnimRunning && animDownloadTextView != null) {
            animDownloadTextView!!.currentText = text
        }
    }

    fun setItemsTextViewText(textId: Int) {
        // Same rule as the String overload, with the text looked up from the resource id.
        if (downloadTextView != null) downloadTextView!!.currentText = context.resources.getString(textId)
        if (!isDownloadTextToggleAnimRunning && animDownloadTextView != null) {
            animDownloadTextView!!.currentText = context.resources.getString(textId)
        }
    }

    val itemsTextViewText: String
        get() = downloadTextView?.currentText.toString()

    fun enableDownloadSpeedAnim(): Boolean {
        // Requires fast-WiFi download support, the config flag, and an internalBackgroundColor
        // equal to one of the two ColorUtils values.
        return (supportFastWifiDownload()
                && baseViewConfig.showDownloadLightingAnim
                // 仅对33透明度和4d透明度的进度条配色展示流光动画
                && (baseViewConfig.internalBackgroundColor == ColorUtils.isDetailDownloadProgresEnableColor33()
                || baseViewConfig.internalBackgroundColor == ColorUtils.isDetailDownloadProgresEnableColor4d()))
    }

    companion object {
        /**
         * 进度动画执行时间
         */
        const val PROGRESS_ANIM_DURATION: Long = 600
        /**
         * Both durations are in milliseconds; COMMON_ANIM_DURATION times the text toggle set.
         */
        const val COMMON_ANIM_DURATION: Long = 300
    }
}
