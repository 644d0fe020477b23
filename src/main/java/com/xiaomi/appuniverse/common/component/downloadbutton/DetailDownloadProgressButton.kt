/*
 * Draws the detail page's download button: while downloading, a rounded track fills left to right
 * with progress, and translucent white balls slide across the filled part. A click first passes
 * through a permission dialog, account check or verification dialog picked by the app's
 * v2DetailUiConfig, then helper.handleDownload runs. onMeasure caches the size that drawing and
 * the ball paths read. The balls share ballList and isCanceled: a pause stops their animators and
 * sets the flag so drawBalls hides them, and restartBallAnim clears it. A DetailDownloadLightView
 * child is added on attach, fed progress updates, and removed with the balls on detach.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress
import com.xiaomi.appuniverse.business_core.security_check.SecurityCheckManager
import com.xiaomi.appuniverse.business_ui.detail.InstallPermissionDialog
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.V2DetailUiConfig
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.xmsf.account.LoginGuideHelper
import com.xiaomi.xmsf.account.LoginManager

import java.util.Locale
import java.util.Random
import kotlin.math.abs

open class DetailDownloadProgressButton : ActionMainDownloadView,
    LoginManager.LoginCallback,
    LoginManager.AccountAuthCallback {

    /**
     * Fills the progress part of the track. The SRC_ATOP mode set in initView makes it paint only
     * over pixels the rounded background already covered in the same layer, so the fill keeps the
     * track's rounded corners.
     */
    private lateinit var progressPaint: Paint

    private var downloadLightView: DetailDownloadLightView? = null

    /**
     * True while ball animators are stopped for a pause. While it is set, drawBalls draws nothing,
     * and restartBallAnim acts only then.
     */
    private var isCanceled: Boolean = false

    /**
     * Sets how many balls one refresh adds. Zero or less turns the ball effect off through
     * isLessThanMaxCount.
     */
    private var maxBallCount = 20

    constructor(
        context: Context,
        config: ActionContainerConfig
    ) : super(context, config)

    /**
     * Returns the download size, apkSize plus expansionSize, as a suffix for the normal label.
     * Returns an empty string when the client config turns this off.
     */
    open fun getExtraNormalText(appInfo: AppInfo): String {
        var text = ""
        if (ClientConfig.get().showSizeInAppDetailButton) {
            // Uses full-width parentheses when the text paint's locale language is Chinese and
            // ASCII ones otherwise.
            text = if (TextUtils.equals(
                    downloadTextView?.normalTextPaint?.textLocale?.language,
                    Locale.CHINESE.language
                )
            )
                "（${TextUtils.getByteString(appInfo.apkSize + appInfo.expansionSize)}）"
            else
                "(${TextUtils.getByteString(appInfo.apkSize + appInfo.expansionSize)})"
        }
        return text
    }

    /**
     * Starts from the small-APK text when it is forced, else the configured normal text. A
     * non-empty price replaces either with the price label, and an empty price during game opening
     * time gives the pre-install label. The size suffix is appended whenever appInfo is present.
     */
    private fun bindNormalTruly(appInfo: AppInfo?) {
        checkEnabledState(
            appInfo, appArrangeClickListener
        )
        var btnText: String = if (refInfo?.isForceShowSmallApk() == true) {
            context.getString(R.string.btn_small_apk_open)
        } else {
            baseViewConfig.normalText
        }
        appInfo?.run {
            if (price.isNullOrEmpty()) {
                if (isGameOpeningTime()) {
                    btnText = context.getString(R.string.btn_pre_install)
                }
            } else {
                btnText = context.getString(R.string.btn_price, price)
            }
            btnText += getExtraNormalText(this)
        }
        setItemsTextViewText(btnText)
    }

    /**
     * Routes a click by appInfo's v2DetailUiConfig. Each branch, when allowed to go on, ends in
     * helper.handleDownload with false.
     */
    private var appArrangeClickListener = View.OnClickListener { view ->
        when (appInfo?.v2DetailUiConfig) {
            V2DetailUiConfig.SHOW_PERMISSION_DIALOG.configValue -> {
                // 弹出权限弹框
                InstallPermissionDialog.showPermissionDialog(
                    context, appInfo, refInfo
                ) { helper?.handleDownload(view, false) }
            }

            // The download continues later in onLoginSucceed or authSuccess, because this view is
            // passed as both callbacks.
            V2DetailUiConfig.CHECK_ACCOUNT_PASSWORD.configValue -> {
                // 检查账号密码状态
                if (context is BaseActivity) {
                    LoginGuideHelper.handleAccountCheck(
                        context as BaseActivity,
                        refInfo, this@DetailDownloadProgressButton,
                        this@DetailDownloadProgressButton
                    )
                }
            }

            V2DetailUiConfig.SHOW_SLIDER_VERIFICATION.configValue,
            V2DetailUiConfig.SHOW_GRAPHIC_VERIFICATION.configValue,
            V2DetailUiConfig.SHOW_WORD_ORDER_VERIFICATION.configValue -> {
                // Maps the config value to a dialog type. A result of exactly 1 ends the click
                // without a download.
                val verificationAction =
                    SecurityCheckManager.getVerificationAction(appInfo?.v2DetailUiConfig!!)
                refInfo?.run {
                    SecurityCheckManager.showVerificationDialog(
                        verificationAction,
                        this,
                        object : SecurityCheckManager.VerifyCallBack {
                            override fun onVerifyFinished(verificationResult: Int) {
                                // 校验结果不为 1 时继续走下载流程
                                if (verificationResult != 1) {
                                    helper?.handleDownload(view, false)
                                }
                            }
                        })
                }
            }

            else -> {
                // Any other value, including null, downloads at once.
                helper?.handleDownload(view, false)
            }
        }
    }


    override fun initView() {
        super.initView()
        progressPaint = Paint()
        progressPaint.style = Paint.Style.FILL
        progressPaint.isAntiAlias = true
        progressPaint.color = baseViewConfig.progressBackgroundColor
        progressPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP))
    }

    var viewWidth: Float = 0f
    var viewHeight: Float = 0f
    private var ballList: ArrayList<FloatingBall> = ArrayList<FloatingBall>()
    val random: Random = Random()

    /**
     * 填充球纵向随机位置的留白像素，同时是球大小的随机范围
     * */
    private val rangeDp = 10
    /**
     * Left empty so no border is drawn around the track.
     */
    override fun drawBackgroundBorder(canvas: Canvas) {
    }

    override fun drawDownloading(canvas: Canvas) {
        // An offscreen layer lets the SRC_ATOP fill blend only with the background drawn here, not
        // with what lies under the view.
        val saveCount =
            canvas.saveLayer(
                0F, 0F, canvas.width.toFloat(), canvas.height.toFloat(), null,
                Canvas.ALL_SAVE_FLAG
            )
        backgroundPaint.color = baseViewConfig.internalBackgroundColor
        canvas.drawRoundRect(
            backgroundBounds, baseViewConfig.areaRadius,
            baseViewConfig.areaRadius,
            backgroundPaint
        )
        // For example, progress 40 with viewWidth 300 gives progressPercent 0.4 and a fill from x
        // 0 to 120.
        progressPercent = progress / 100f
        canvas.drawRect(0F, 0F, progress * viewWidth / 100, viewHeight, progressPaint)
        drawBalls(canvas)
        canvas.restoreToCount(saveCount)
    }

    /**
     * Draws a ball as a circle only when it is set up and has left x 0. Its x must also be at
     * least half its size behind the fill edge, so balls appear only inside the filled part.
     */
    private fun drawBalls(canvas: Canvas) {
        if (ballList.isNotEmpty() && !isCanceled) {
            for (ball in ballList) {
                if (ball.size != 0f && ball.ballPaint != null && ball.x != 0f &&
                    ball.x <= progress * viewWidth / 100 - ball.size / 2f
                ) {
                    val ballRectF = RectF(
                        ball.x, ball.y,
                        ball.x + ball.size, ball.y + ball.size
                    )
                    canvas.drawRoundRect(
                        ballRectF, ball.size / 2f, ball.size / 2f,
                        ball.ballPaint!!
                    )
                }
            }
        }
    }

    /**
     * True when maxBallCount is zero or below, which makes startAndRefreshAnim return at once.
     */
    private val isLessThanMaxCount: Boolean
        get() = maxBallCount <= 0

    /**
     * Creates a ball with y from 2 to viewHeight - rangeDp + 2 and size from 4 to 14; for example,
     * viewHeight 40 gives y in [2, 32). The ball's animator is already started when it is
     * returned.
     */
    private fun pushNewPall(): FloatingBall {
        val ball = FloatingBall()
        val y = random.nextFloat() * (viewHeight - rangeDp) + 2
        val size = 4 + random.nextFloat() * rangeDp
        /*随机(2 FFFFFF->4 FFFFFF)*/
        val alphaProgressColorStr = "#" + (2 + random.nextInt(3)) +
                random.nextInt(10) + "FFFFFF"
        // The color string has eight hex digits, so the first pair is alpha. nextInt values 1 and
        // 5 give #35FFFFFF, white at alpha 0x35, and alpha always falls between 0x20 and 0x49.
        val ballPaint = Paint()
        ballPaint.color = Color.parseColor(alphaProgressColorStr)
        ballPaint.style = Paint.Style.FILL
        ballPaint.isAntiAlias = true
        ball.y = y
        ball.ballPaint = ballPaint
        ball.size = size
        startBallAnim(ball)
        return ball
    }

    /**
     * Cancels each animator and removes its listeners so no update calls invalidate after detach,
     * then empties the list.
     */
    private fun releaseBalls() {
        if (ballList.size > 0) {
            for (ball in ballList) {
                ball.animator?.cancel()
                ball.animator?.removeAllUpdateListeners()
                ball.animator?.removeAllListeners()
                ball.animator = null
            }
            ballList.clear()
        }
    }

    /**
     * Acts only when the speed animation is enabled: it stops the light animation and removes
     * DetailDownloadLightView children. Dropping the reference lets addDownloadLightAnimation add
     * a new one later.
     */
    private fun releaseLightingAnimation() {
        if (enableDownloadSpeedAnim()) {
            downloadLightView?.cleanAnimation()
            for (i in 0 until childCount) {
                if (getChildAt(i) is DetailDownloadLightView) {
                    removeView(getChildAt(i))
                }
            }
            downloadLightView = null
        }
    }

    /**
     * Each paused ball restarts from x = -size, which drawBalls skips until it moves into the
     * fill. Infinite repeat is restored, with a delay under 100 ms instead of the first 1000–2499
     * ms.
     */
    private fun restartBallAnim() {
        if (isCanceled) {
            ballList.forEach { ball ->
                val delayTime = random.nextInt(100)
                ball.x = -ball.size
                ball.animator?.repeatCount = ValueAnimator.INFINITE
                ball.animator?.startDelay = delayTime.toLong()
                ball.animator?.start()
            }
            isCanceled = false
        }
    }

    /**
     * On pause, every animator gets repeatCount 0 and is cancelled, and isCanceled is set.
     * Otherwise a list below maxBallCount gets maxBallCount new balls, and a list of exactly that
     * size is resumed.
     */
    private fun startAndRefreshAnim() {
        if (isLessThanMaxCount) {
            return
        }
        if (downloadState == DownloadView.STATE_PAUSE) {
            ballList.forEach { ball ->
                ball.animator?.run {
                    ball.animator?.repeatCount = 0
                    ball.animator?.cancel()
                }
            }
            isCanceled = true
        } else if (ballList.size < maxBallCount) {
            for (i in 0 until maxBallCount) {
                ballList.add(pushNewPall())
            }
        } else if (ballList.size == maxBallCount) {
            restartBallAnim()
        }
    }

    /**
     * Moves ball.x toward viewWidth over 800–1299 ms on an accelerating curve, after a 1000–2499
     * ms delay, repeating forever.
     */
    private fun startBallAnim(ball: FloatingBall) {
        val animTime = 800 + random.nextInt(500)
        val delay = 1000 + random.nextInt(1500)
        // The start depends on the distance from (viewHeight - rangeDp) / 2. With viewHeight 40
        // the center is 15, so y 5 and size 6 start at x 4, and a ball nearer the center starts
        // further left.
        val valueAnimator = ValueAnimator.ofFloat(
            abs((viewHeight - rangeDp) / 2 - ball.y) - ball.size,
            viewWidth
        )?.setDuration(animTime.toLong())
        valueAnimator?.run {
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateInterpolator()
            startDelay = delay.toLong()

            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    ball.x = animation.animatedValue as Float
                    invalidate()
                }
            })
            addListener(
                object : AnimatorListenerAdapter() {
                    // Each pass picks a new y and recomputes the start value from it, so every
                    // repeat takes a new lane.
                    override fun onAnimationRepeat(animation: Animator) {
                        super.onAnimationRepeat(animation)
                        ball.y =
                            random.nextFloat() * (viewHeight - rangeDp) + 2
                        setFloatValues(
                            abs((viewHeight - rangeDp) / 2 - ball.y) - ball.size, viewWidth
                        )
                    }
                }
            )
            start()
        }
        ball.animator = valueAnimator

    }

    @SuppressLint("WrongConstant")
    override fun addDownloadLightAnimation() {
        super.addDownloadLightAnimation()
        if (enableDownloadSpeedAnim()) {
            var hasLight = false
            for (i in 0 until childCount) {
                if (getChildAt(i) is DetailDownloadLightView) {
                    hasLight = true
                    break
                }
            }
            if (hasLight) {
                return
            }
            downloadLightView =
                DetailDownloadLightView(context)
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            )
            addView(
                downloadLightView, 1, layoutParams
            )
        }
    }

    override fun onLoginFailed(logFailedReason: Int) {

    }

    override fun onLoginSucceed(
        servicesTokenUser: String?,
        servicesTokenSecurity: String?,
        displayName: String?
    ) {
        // Continues the download that the account check held back, with this view as the source.
        helper?.handleDownload(this, false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addDownloadLightAnimation()
    }

    /**
     * Stops the ball and light animations and unregisters from LoginManager, so none of them keeps
     * calling into a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseBalls()
        releaseLightingAnimation()
        LoginManager.getManager().removeLoginCallback(this)
        LoginManager.getManager().removeAccountAuthCallback(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // These values are cached for drawing and the ball paths; balls made before the first
        // measure use 0.
        viewWidth = measuredWidth.toFloat()
        viewHeight = measuredHeight.toFloat()
    }

    override fun releaseDownloadLightAnimation() {
        super.releaseDownloadLightAnimation()
        releaseLightingAnimation()
    }

    override fun getInnerTextView(config: ActionContainerConfig): DownloadTextView {
        return DetailDownloadTextView(context, config).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * A negative count is stored as 0, which disables the balls.
     */
    fun setMaxBallCount(count: Int) {
        maxBallCount = if (count < 0) 0 else count
    }

    override fun updateProgressDownloading(appInfo: AppInfo?, progress: Progress?) {
        super.updateProgressDownloading(appInfo, progress)
        // Besides progress and width, the light view also gets isCanceled and the track color.
        downloadLightView?.updateProgressDownloading(
            progress, isCanceled,
            viewWidth, baseViewConfig.internalBackgroundColor
        )
    }

    override fun updateProgressInstalling(appInfo: AppInfo?, progress: Progress?) {
        super.updateProgressInstalling(appInfo, progress)
        downloadLightView?.updateProgressInstalling()
    }

    override fun updateProgressPaused(appInfo: AppInfo?, progress: Progress?) {
        super.updateProgressPaused(appInfo, progress)
        downloadLightView?.updateProgressPaused()
    }

    override fun updateProgressVerifying(appInfo: AppInfo?, progress: Progress?) {
        super.updateProgressVerifying(appInfo, progress)
        downloadLightView?.updateProgressVerifying()
    }

    override fun updateProgressWaitingInstall(appInfo: AppInfo?, progress: Progress?) {
        super.updateProgressWaitingInstall(appInfo, progress)
        downloadLightView?.updateProgressWaitingInstall()
    }

    /**
     * Resets to the normal state, rebinds the label and click listener, and stops any light
     * animation left over from a download.
     */
    override fun bindNormal(appInfo: AppInfo?) {
        setState(DownloadView.STATE_NORMAL)
        bindNormalTruly(appInfo)
        downloadLightView?.cleanAnimation()
    }

    override fun authSuccess() {
        // Tracks the success, then continues the download that the account check held back.
        LoginGuideHelper.trackDialogClick(refInfo, "verify_succeed", "authenticate_dialog")
        helper?.handleDownload(this, false)
    }

    override fun authCancel(e: Exception?) {
        // Only tracks the cancel; no download follows.
        LoginGuideHelper.trackDialogClick(refInfo, "cancel", "authenticate_dialog")
    }
}
