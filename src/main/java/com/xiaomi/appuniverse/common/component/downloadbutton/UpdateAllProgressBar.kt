/*
 * A progress-bar button that tracks a batch of packages being updated together, shows either a
 * pause label or a "done/total" label, and pauses or resumes the whole batch when clicked. The
 * batch set origUpdateAllPkgs is filled by initOrigData, restored from preferences at
 * construction, and changed by notifyDataChanged as single tasks start, fail, pause or resume.
 * setProgressBarState compares the unfinished members with the caller's lists to choose the label,
 * and onDraw paints that label in two colours split at the fill edge. downloadState and isFinished
 * together gate the click handler and the per-task rules, and every change to the set is written
 * back to preferences.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar

import androidx.core.graphics.ColorUtils as GraphicsColorUtils

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.ui.UpdateAllViewController
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ViewUtils

import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The init steps must stay in this order, because initPaint copies defaultColor, which
 * initProgressBarStyle sets first.
 */
class UpdateAllProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ProgressBar(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "UpdateAllProgressBar"

        private const val BUTTON_WORD_PAUSE = "pause"
        private const val BUTTON_WORD_UPDATING = "updating"

        /**
         * Shares the string "pause" with BUTTON_WORD_PAUSE, and downloadState is compared against
         * these two state constants.
         */
        private const val STATE_PAUSE = BUTTON_WORD_PAUSE
        private const val STATE_RESUME = "resume"

        /**
         * Preference keys; the package set outlives this view, while the paused flag makes the
         * next construction discard it.
         */
        private const val SP_ORIG_UPDATE_ALL_PKGS = "spOrigUpdateAllPkgs"
        private const val SP_ORIG_UPDATE_ALL_PAUSED = "spOrigUpdateAllPaused"
    }

    var visibilityListener: VisibilityListener? = null
    /**
     * changeColor (white) paints text over the filled part, and defaultColor (the progress colour)
     * paints the rest.
     */
    private var changeColor = 0
    private var defaultColor = 0
    /**
     * -1 is a sentinel: the baseline is computed on the first draw only and reused afterwards.
     */
    private var normalTextY = -1f
    private var normalTextWidth = 0f
    /**
     * null, STATE_PAUSE or STATE_RESUME; the click handler does nothing while it is null.
     */
    private var downloadState: String? = null
    /**
     * The last word reported as exposed, so an expose event is sent only when the word changes.
     */
    private var buttonWord: String? = null

    /**
     * false between a pause/resume click or reset and the next settled state; hasPausedAll and
     * hasResumedAll both require it to be true.
     */
    private var isFinished = true
    private var progressText = ""

    private var origUpdateAllPkgs: CopyOnWriteArraySet<String>? = CollectionUtils.newCopyOnWriteArraySet()
    /**
     * Packages the user paused one by one while the batch was not in the resumed-all state.
     */
    private var pauseByUserPkgs: CopyOnWriteArraySet<String>? = CollectionUtils.newCopyOnWriteArraySet()
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        initProgressBarStyle()
        initPaint()
        initCacheData()
    }

    // 清除缓存数据
    private fun clearData(packageName: String) {
        // A resume only matters while the whole batch is shown as paused; resuming an individually
        // paused package then drops the whole batch via reset.
        if (!hasPausedAll()) {
            return
        }
        if (null != pauseByUserPkgs && pauseByUserPkgs!!.contains(packageName)) {
            reset()
        }
    }

    // 单个应用暂停
    private fun dealTaskPaused(pkgName: String) {
        val info = DownloadInstallInfo.get(pkgName)
        // Only pauses made by the user count; in the resumed-all state the package leaves the
        // batch, otherwise it is remembered.
        if (info != null && DownloadConstants.PausedStatus.isPausedByUser(info.pauseState)) {
            if (hasResumedAll()) {
                removeApp(pkgName)
            } else {
                pauseByUserPkgs?.add(pkgName)
            }
        }
    }

    private fun dealTaskStart(pkgName: String) {
        // A batch member restarted outside update-all ends the batch.
        if (!isStartFromUpdateAll(pkgName)) {
            if (null != origUpdateAllPkgs && origUpdateAllPkgs!!.contains(pkgName)) {
                reset()
            }
            return
        }

        // An empty set means no batch is active, so new update-all starts are added only to a
        // running batch.
        if (null == origUpdateAllPkgs || origUpdateAllPkgs!!.isEmpty() || origUpdateAllPkgs!!.contains(pkgName)) {
            return
        }

        origUpdateAllPkgs?.add(pkgName)
        PrefUtils.setStringSet(SP_ORIG_UPDATE_ALL_PKGS, origUpdateAllPkgs)
    }

    private fun drawProgressBar(canvas: Canvas) {
        val textWidth = paint.measureText(progressText)
        val fontSize = paint.textSize
        // Centres the baseline vertically, where ascent is negative: with height 60, ascent -20
        // and descent 6, the result is 30 - (3 - 10) = 37.
        var textY = (canvas.height / 2f) - (paint.descent() / 2 + paint.ascent() / 2)

        // . 调整文本y的位置，由于中文字体和数字/英文的字体mmetrics不一样，这里对中文字体需要进行处理下
        if (TextUtils.equals(paint.textLocale.language, Locale.CHINESE.language)) {
            // With a 36px font, this lifts the text by 0.6px.
            textY -= fontSize / 60
        }

        normalTextWidth = textWidth
        if (normalTextY < 0) {
            normalTextY = textY
        }
        // With no text width or max 0 (an empty batch), the text is drawn centred in the current
        // paint, without the colour split.
        if (0f == normalTextWidth || 0 == max) {
            canvas.drawText(progressText, (measuredWidth - normalTextWidth) / 2, normalTextY, paint)
            return
        }

        // The pixel edge of the fill: progress 2 of max 4 on a 200px view gives 100.
        val progressWidth = progress.toFloat() * measuredWidth.toFloat() / max.toFloat()
        val buttonLeft = (measuredWidth.toFloat() - normalTextWidth) / 2
        val buttonRight = buttonLeft + normalTextWidth
        // The edge's position inside the text: text 80 wide on a 200px view gives left 60 and
        // right 140, so an edge at 100 gives ratio 0.5.
        val ratio = (progressWidth - buttonLeft) / normalTextWidth

        // 进度已覆盖的文字部分使用 changeColor，其余部分使用 defaultColor
        if (progressWidth <= buttonLeft) {
            paint.shader = null
            paint.color = defaultColor
        } else if (progressWidth <= buttonRight) {
            // Two stops only 0.001 apart make a hard edge, with white left of it and the progress
            // colour right of it; CLAMP holds each colour past its stop.
            val progressShader = LinearGradient(buttonLeft, 0f, buttonRight, 0f,
                    intArrayOf(changeColor, defaultColor),
                    floatArrayOf(ratio, ratio + 0.001f), Shader.TileMode.CLAMP)

            paint.color = defaultColor
            paint.shader = progressShader
        } else {
            paint.shader = null
            paint.color = changeColor
        }
        // The x is the left start because textAlign is LEFT.
        canvas.drawText(progressText, buttonLeft, normalTextY, paint)
    }

    private fun getUpdateFinished(): List<String>? {
        // Finished means the AppInfo exists and can no longer install or update; a package with no
        // AppInfo counts as unfinished.
        return origUpdateAllPkgs?.filter {
            val appInfo = AppInfo.getByPackageName(it)
            null != appInfo && !appInfo.canInstallOrUpdate()
        }
    }

    // 尚未完成更新且未下载完成的应用
    private fun getUpdateNotFinished(): List<String>? {
        return origUpdateAllPkgs?.filter {
            val appInfo = AppInfo.getByPackageName(it)
            val notUpdateApp = null != appInfo && !appInfo.canInstallOrUpdate()
            // Also drops packages whose download has finished, leaving those still waiting or
            // downloading.
            !(notUpdateApp || DownloadInstallInfo.isDownloadFinish(it))
        }
    }

    private fun hasDownloadingApp(): Boolean {
        // True when any batch member still has a download record.
        return origUpdateAllPkgs?.any { DownloadInstallInfo.get(it) != null } ?: false
    }

    // 全部暂停
    private fun hasPausedAll(): Boolean {
        return (downloadState == STATE_PAUSE && isFinished)
    }

    // 全部恢复
    private fun hasResumedAll(): Boolean {
        return (downloadState == STATE_RESUME && isFinished)
    }

    private fun initCacheData() {
        // 检测到一键更新全部暂停，清空所有数据
        if (PrefUtils.getBoolean(SP_ORIG_UPDATE_ALL_PAUSED, false)) {
            reset()
            return
        }
        PrefUtils.getStringSet(SP_ORIG_UPDATE_ALL_PKGS, CopyOnWriteArraySet<String>())?.let {
            // Copies the entries into a concurrent set owned by this view, then prunes stale and
            // user-paused entries.
            origUpdateAllPkgs = CopyOnWriteArraySet(it)
            removeInvalidData(true)
        }
    }

    private fun initPaint() {
        paint.apply {
            isAntiAlias = true
            color = defaultColor
            textSize = resources.getDimension(R.dimen.update_action_button_text_size)
            style = Paint.Style.FILL
            textAlign = Paint.Align.LEFT
            try {
                // Derives bold from the current typeface; on failure it logs and keeps the old
                // one.
                typeface = Typeface.create(typeface, Typeface.BOLD)
            } catch (e: Exception) {
                Log.e(TAG, "UpdateAllProgressBar use typeface error(" + e.message +")")
            }
        }
    }

    private fun initProgressBarStyle() {
        val roundRadius = ResourceUtils.adjustDp2px(9.09f).toFloat()
        val themeConfig = ConfigColor.themeConfig
        val progressColor = ColorUtils.stringToColorInt(themeConfig.stickOutColor)
        val backgroundColor = ColorUtils.stringToColorInt(themeConfig.backgroundColor)
        // The track colour is a translucent form of the stick-out colour, composited over the
        // theme background.
        val mixedBackgroundColor = GraphicsColorUtils.compositeColors(ColorUtils.stringToColorInt(themeConfig.stickOutColor, "33"), backgroundColor)

        val background = GradientDrawable().apply {
            cornerRadius = roundRadius
            setColor(mixedBackgroundColor)
        }

        val progress = GradientDrawable().apply {
            cornerRadius = roundRadius
            setColor(progressColor)
        }

        // The clip level follows progress/max, so the fill grows from the start edge.
        progressDrawable = ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL)
        this.background = background
        this.changeColor = Color.WHITE
        this.defaultColor = progressColor
    }

    private fun isAllPause(allUpdatingApps: Collection<String>?, pauseApps: List<String>): Boolean {
        // A null list counts as all paused; an empty list also passes containsAll, so a batch with
        // nothing unfinished shows the pause label.
        return allUpdatingApps?.let { pauseApps.containsAll(it) } ?: true
    }

    private fun isAllResume(allUpdatingApps: List<String>?, updatingApps: List<String>): Boolean {
        return allUpdatingApps?.let { updatingApps.containsAll(it) } ?: true
    }

    private fun isStartFromUpdateAll(pkgName: String): Boolean {
        val info = DownloadInstallInfo.get(pkgName)
        // Only tasks whose ref is "localUpdateAll" belong to a batch.
        return info?.refInfo?.ref == "localUpdateAll"
    }

    private fun pauseAll() {
        isFinished = false
        // Persisting the flag makes a newly built view discard this batch. Packages without tasks
        // are pruned before the set goes to the manager.
        PrefUtils.setBoolean(SP_ORIG_UPDATE_ALL_PAUSED, true)
        removeInvalidData()
        DownloadInstallManager.getManager().pauseAllUpdateApp(origUpdateAllPkgs)
        trackEvent("click", BUTTON_WORD_UPDATING)
    }

    private fun removeApp(packageName: String) {
        origUpdateAllPkgs?.remove(packageName)
        PrefUtils.setStringSet(SP_ORIG_UPDATE_ALL_PKGS, origUpdateAllPkgs)
    }

    /**
     * By default, only unfinished packages with no download record are removed; the flag also
     * removes user-paused ones, as when restoring.
     */
    private fun removeInvalidData(needRemovePausedByUser: Boolean = false) {
        val removedPkgs = arrayListOf<String>()

        // 未完成的应用若没有下载任务，或在需要时已被用户暂停，则移除
        getUpdateNotFinished()?.forEach {
            val info = DownloadInstallInfo.get(it)
            if (info == null) {
                removedPkgs.add(it)
            } else if (needRemovePausedByUser && DownloadConstants.PausedStatus.isPausedByUser(info.pauseState)){
                removedPkgs.add(it)
            }
        }

        if (removedPkgs.isEmpty()) {
            return
        }
        origUpdateAllPkgs?.removeAll(removedPkgs)
        PrefUtils.setStringSet(SP_ORIG_UPDATE_ALL_PKGS, origUpdateAllPkgs)
    }

    private fun resumeAll(context: UIContext<*>) {
        isFinished = false
        // Individually paused packages are cleared so they resume with the rest.
        pauseByUserPkgs?.clear()
        PrefUtils.setBoolean(SP_ORIG_UPDATE_ALL_PAUSED, false)
        removeInvalidData()
        DownloadInstallManager.getManager().resumeAllUpdateApp(context, origUpdateAllPkgs)
        trackEvent("click", BUTTON_WORD_PAUSE)
    }

    private fun setUpdatePauseState() {
        // The state is set on every call, but the expose event is sent only on a change of word.
        if (buttonWord != BUTTON_WORD_PAUSE) {
            trackEvent("expose", BUTTON_WORD_PAUSE)
            buttonWord = BUTTON_WORD_PAUSE
        }

        downloadState = STATE_PAUSE
        isFinished = true
        progressText = AppGlobals.getString(R.string.update_all_pause)
        invalidate()
    }

    private fun setUpdateProgressState() {
        // With 5 in the batch and 2 finished, max is 5, progress is 2, and the label gets (2, 5).
        max = origUpdateAllPkgs?.size ?: 0
        progress = getUpdateFinished()?.size ?: 0
        Log.d(TAG, " progress : $progress")

        progressText = context.getString(R.string.update_all_updating, progress, max)
        invalidate()
        if (buttonWord != BUTTON_WORD_UPDATING) {
            trackEvent("expose", BUTTON_WORD_UPDATING)
            buttonWord = BUTTON_WORD_UPDATING
        }
    }

    /**
     * event:
     * 1、expose 2、click
     */
    private fun trackEvent(event: String, buttonWord: String) {
        val pageParams = OneTrackAnalyticUtils.getPageParams(context)
        pageParams["item_type"] = "button"
        pageParams["item_name"] = "update_process_btn"
        pageParams["button_word"] = buttonWord
        // Reports the current max, which setUpdateProgressState sets to the batch size.
        pageParams["update_app_num"] = max
        OneTrackAnalyticUtils.trackEvent(event, pageParams)
    }

    fun hide(pkgName: String?) {
        // A non-null package clears the batch and its preferences; null only hides the view and
        // keeps the data.
        if (null != pkgName) {
            reset()
        } else {
            visibility = View.GONE
        }
    }

    /**
     * 初始化更新列表
     */
    fun initOrigData(appList: List<AppInfo>?) {
        // Replaces the batch outright; a null list persists an empty set.
        origUpdateAllPkgs = CollectionUtils.newCopyOnWriteArraySet()
        appList?.forEach {
            origUpdateAllPkgs?.add(it.packageName)
        }
        PrefUtils.setStringSet(SP_ORIG_UPDATE_ALL_PKGS, origUpdateAllPkgs)
    }

    fun notifyDataChanged(state: Int = 0, pkgName: String) {
        // Starts are handled before the membership check, because a start may add a new package.
        if (state == UpdateAllViewController.STATUS_TASK_START) {
            dealTaskStart(pkgName)
            return
        }

        if (null == origUpdateAllPkgs || !origUpdateAllPkgs!!.contains(pkgName)) {
            return
        }

        when (state) {
            // A failed task leaves the batch so it no longer holds back the count.
            UpdateAllViewController.STATUS_TASK_FAIL -> {
                removeApp(pkgName)
            }
            UpdateAllViewController.STATUS_TASK_PAUSE -> {
                dealTaskPaused(pkgName)
            }
            UpdateAllViewController.STATUS_TASK_RESUME -> {
                clearData(pkgName)
            }
            else -> {
                // nothing
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawProgressBar(canvas)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Toggles between the two states; a null state, as before the first setProgressBarState or
        // after reset, ignores clicks.
        setOnClickListener {
            when (downloadState) {
                STATE_PAUSE -> { // 全部恢复
                    resumeAll(ViewUtils.findUIContext(this))
                }
                STATE_RESUME -> { // 全部暂停
                    pauseAll()
                }
            }
        }
    }

    fun reset() {
        // Clears memory and both preferences, then hides the view; isFinished stays false until
        // the next state settles.
        downloadState = null
        isFinished = false
        origUpdateAllPkgs?.clear()
        pauseByUserPkgs?.clear()
        PrefUtils.remove(SP_ORIG_UPDATE_ALL_PKGS)
        PrefUtils.remove(SP_ORIG_UPDATE_ALL_PAUSED)
        visibility = View.GONE
    }

    fun setProgressBarState(updatingApps: List<String>, pauseApps: List<String>) {
        // 设置自身的可见性
        visibility = View.VISIBLE
        visibilityListener?.onVisible()

        // The pause check runs first, so a package listed in both inputs shows the pause label.
        // The last branch keeps downloadState as it was.
        val updateNotFinished = getUpdateNotFinished()
        when {
            // For example, unfinished [a, b] with pauseApps [a, b, c] gives the pause label.
            isAllPause(updateNotFinished, pauseApps) -> setUpdatePauseState()
            isAllResume(updateNotFinished, updatingApps) -> {
                isFinished = true
                // 清空单独暂停的应用集合
                pauseByUserPkgs?.clear()
                downloadState = STATE_RESUME
                setUpdateProgressState()
            }
            else -> setUpdateProgressState()
        }
    }

    fun shouldShowView(): Boolean {
        // Shown only for a non-empty batch that is not fully finished and still has a download
        // record: 3 in the batch with 3 finished returns false.
        return origUpdateAllPkgs?.isNotEmpty() == true
                && getUpdateFinished()?.size ?: 0 != (origUpdateAllPkgs?.size ?: -1)
                && hasDownloadingApp()
    }

    fun updateOrigData() {
        val removedPkgs = LinkedHashSet<String>()
        origUpdateAllPkgs?.forEach {
            // Packages that PkgUtils no longer finds are removed, and the preferences are written
            // only when something changed.
            if (PkgUtils.getPackageInfo(it, 0) == null) {
                removedPkgs.add(it)
            }
        }

        if (removedPkgs.size == 0) {
            return
        }

        origUpdateAllPkgs?.removeAll(removedPkgs)
        PrefUtils.setStringSet(SP_ORIG_UPDATE_ALL_PKGS, origUpdateAllPkgs)
    }

    /**
     * Being a fun interface, it can be set with a lambda.
     */
    fun interface VisibilityListener {
        fun onVisible()
    }
}
