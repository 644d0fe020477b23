/*
 * Shows a card of pending app updates: up to four app icons, a count badge, an update-all button
 * behind a confirmation dialog, and a progress bar that takes the button's place while updates
 * run. Data comes from an activity-scoped UpdateAppsViewModel through LiveData. onFinishInflate
 * wires the clicks, creates the progress controller and starts fetchData, and onBindData stores
 * the bean and registers the observer once. Each LiveData change replaces the bean's list and runs
 * updateData, which collapses the card when the list is empty, or expands it, moves active updates
 * to the front and rebinds the icons. The controller reports back through a callback that swaps
 * button and bar and moves a refreshed package to the front.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.view

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.MineTrackUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.NativeAppsUpdateData
import com.xiaomi.appuniverse.common.component.downloadbutton.TextProgressBar
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.data.UpdateAppsViewModel
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback
import com.xiaomi.appuniverse.ui.MineUpdateProgressController
import com.xiaomi.appuniverse.ui.UpdateListActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils

import java.util.ArrayList

import miuix.animation.Folme
import miuix.appcompat.app.AlertDialog

/**
 * @Description : 一键批更新
 */
class HomeAppsUpdateView @JvmOverloads constructor(context: Context,attrs: AttributeSet) : RelativeLayout(context,attrs), IBindable,
    INestedAnalyticInterface, LifeCycleObserverCallback {
    /**
     * Supplies analytics params, the page ref and the uiContext whose lifecycle callbacks this
     * view joins; it is replaced only through setNativeContext.
     */
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    /**
     * Its listAppInfo is reordered in place by updateData and refreshCurrentList, and replaced on
     * every LiveData change.
     */
    private var updateBean: NativeAppsUpdateData? = null
    /**
     * Created in onFinishInflate; bindDataToImageIcons and onDestroy use it, so both need
     * inflation to have finished first.
     */
    private lateinit var mineUpdateProgressController: MineUpdateProgressController
    private var progressUpdateCallback: MineUpdateProgressController.ProgressUpdateCallback? = null
    /**
     * Keeps the LiveData observer to one registration, since onBindData can run many times.
     */
    private var isAddObserve = false
    /**
     * Evaluated once when the view is constructed and passed to the icon loader as the border
     * color.
     */
    private val borderColor: Int =if (Client.isEnableDarkMode()) resources.getColor(R.color.white_20_transparent) else resources.getColor(R.color.black_10_transparent)
    private lateinit var viewModel: UpdateAppsViewModel
    /**
     * Last list delivered by LiveData, copied into a newly bound bean so a rebind shows the latest
     * list.
     */
    private var oldListAppInfo: ArrayList<AppInfo>? = null
    /**
     * Set from the first app's name only while empty; updateData clears it when the card
     * collapses.
     */
    private var firstUpdateApp = ""
    /**
     * Largest list size seen since updateData last reset it.
     */
    private var maxUpdateCount = 0

    /**
     * 图标的大小
     */
    private val appIconSize: Int
        /**
         * Read from resources on each access.
         */
        private get() = resources.getDimensionPixelSize(R.dimen.dp_29)

    private fun isUpdateWorking(appInfo: AppInfo?): Boolean {
        return InstallChecker.isDownloadingOrInstalling(appInfo) && !DownloadInstallInfo.isPaused(appInfo!!.packageName)
    }

    /**
     * 处理图标
     */
    private fun bindDataToImageIcons() {
        // Slots run from 0 to ICON_INDEX inclusive, so four ImageView children of
        // update_icon_layout are expected.
        var index = 0
        val childCount: Int = ICON_INDEX
        val iconSize = appIconSize
        updateBean?.listAppInfo?.takeIf { it.isNotEmpty() }?.let {
            // Takes the card's own visibility, so the icons stay hidden while the card itself is
            // GONE.
            findViewById<LinearLayout>(R.id.update_icon_layout).visibility = visibility
            val updateAppListCount = it.size
            if (maxUpdateCount < updateAppListCount) maxUpdateCount = updateAppListCount
            if (TextUtils.isEmpty(firstUpdateApp)) firstUpdateApp = it[0].displayName
            // Example: with 2 apps, slots 0 and 1 load icons and slots 2 and 3 become GONE; with 6
            // apps only the first four are shown.
            while (index <= childCount) {
                val iconImage = findViewById<LinearLayout>(R.id.update_icon_layout)
                    .getChildAt(index) as ImageView
                if (index < updateAppListCount) {
                    iconImage.visibility = visibility
                    // Loads the rounded, bordered icon, with the placeholder used while loading
                    // and on error.
                    GlideUtil.loadNativeCornerAppIcon(
                        context,
                        iconImage,
                        iconSize,
                        iconSize,
                        ImageUtils.getIconUrl(it[index], null, null),
                        R.drawable.place_holder_icon,
                        R.drawable.place_holder_icon,
                        ICON_CORNER_RADIUS,
                        borderColor,
                        false
                    )
                    // Gives each icon a screen-reader label built from the app's display name.
                    iconImage.contentDescription = resources.getString(
                        R.string.native_app_icon_content_description,
                        TextUtils.getHtmlStyleText(it[index].displayName)
                    )
                } else iconImage.visibility = GONE
                index++
            }
            // The controller gets the whole list, including apps past the four shown; the badge
            // below caps at "99", so 150 apps shows 99 and 42 shows 42.
            mineUpdateProgressController.rebind(it)
            (findViewById<TextView>(R.id.update_button_red_text)).text = if (updateAppListCount >= 99) "99" else updateAppListCount.toString()
        }
    }

    /**
     * Callback handed to MineUpdateProgressController; every method looks its views up by id on
     * each call.
     */
    private fun progressUpdateCallback() = object : MineUpdateProgressController.ProgressUpdateCallback {
        override fun getProgressVisible() : Boolean {
            // Counts as visible when the bar has the same visibility as the card.
            return (findViewById<TextProgressBar>(R.id.update_progressbar)).visibility == this@HomeAppsUpdateView.visibility
        }

        override fun refreshUpdateAppList(pkgName: String?) {
            // Moves the reported package to the front and rebinds the icons.
            refreshCurrentList(pkgName)
        }

        // Exactly one of progress bar and button layout is VISIBLE after this call.
        override fun switchUpdateButtonState(isShow: Boolean) {
            (findViewById<TextProgressBar>(R.id.update_progressbar)).visibility = if (isShow) VISIBLE else GONE
            (findViewById<LinearLayout>(R.id.update_button_layout)).visibility = if (isShow) GONE else VISIBLE
        }

        override fun updateProgress(progress: Float) {
            // Progress is ignored while the bar is hidden.
            if ((findViewById<TextProgressBar>(R.id.update_progressbar)).visibility == VISIBLE) {
                (findViewById<TextProgressBar>(R.id.update_progressbar)).setProgress(progress)
                // At 100 or above the button comes back and the bar is hidden.
                if (progress >= PROGRESS_MAX) {
                    findViewById<LinearLayout>(R.id.update_button_layout).visibility = VISIBLE
                    findViewById<TextProgressBar>(R.id.update_progressbar).visibility = GONE
                }
            }
        }
    }

    /**
     * Moves every entry with the given package name to the front, keeping their order, then
     * rebinds. Example: [A, B, C] with C's package gives [C, A, B]; a name that matches nothing
     * leaves the order unchanged but still rebinds.
     */
    private fun refreshCurrentList(pkgName: String?) {
        Log.d(TAG, "check installing and downloading pkgName： $pkgName")
        updateBean?.apply {
            val listAppInfo = this.listAppInfo
            if (!listAppInfo.isNullOrEmpty()) {
                val tempList = ArrayList<AppInfo>()
                val needToReload = ArrayList<AppInfo>()
                listAppInfo.forEach {
                    if (TextUtils.equals(it.packageName, pkgName)) {
                        needToReload.add(it)
                    }
                }
                needToReload.forEach {
                    Log.d(TAG, "need really refresh  pkgName : " + it.displayName)
                    tempList.add(it)
                }
                // Changes the list in place; onChanged stores the same instance in oldListAppInfo,
                // so that field sees the new order too.
                listAppInfo.removeAll(tempList)
                listAppInfo.addAll(0, tempList)
            }
        }
        bindDataToImageIcons()
    }

    /**
     * 订阅livedata
     */
    private fun registerObserve() {
        if (isAddObserve) return
        isAddObserve = true
        val liveData: LiveData<ArrayList<AppInfo>> = viewModel.liveData
        // Tied to the hosting activity's lifecycle; the cast throws unless the context is a
        // BaseActivity.
        liveData.observe(context as BaseActivity, object :
            Observer<ArrayList<AppInfo>> {
            override fun onChanged(updateList: ArrayList<AppInfo>?) {
                // An update that arrives with no bean bound is dropped, oldListAppInfo included.
                updateBean?.run {
                    Log.i(TAG, "liveData.observe callback , updateList.size  = " + updateList?.size)
                    // Both fields now hold the same list instance.
                    listAppInfo = updateList
                    this@HomeAppsUpdateView.oldListAppInfo = updateList
                    updateData()
                }
            }
        })
    }

    /**
     * 按压效果
     */
    private fun setScaleAnimation(vararg views: View) {
        // Pressing shrinks the view to 95% with no tint.
        val scaleValue = 0.95f
        // Each view gets its Folme touch handler installed on the main thread.
        for (view in views) ThreadUtils.runOnMainThread {
            val style = Folme.useAt().touch()
            style.setScale(scaleValue)
            style.setTint(0)
            style.handleTouchOf(view)
        }
    }

    /**
     * 执行一键更新
     */
    private fun showUpdateDialog() {
        updateBean?.run {
            // No dialog when there is nothing to update.
            if (listAppInfo.isNullOrEmpty()) return
            val builder = AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight)
            builder.setTitle(
                context.getString(
                    R.string.home_upgrade_all_title
                )
            )
            builder.setMessage(
                context.getString(
                    R.string.home_upgrade_all_description
                )
            )
            // Only OK starts updateApps; cancel and back just close the dialog.
            builder.setPositiveButton(android.R.string.ok) { _, _ -> updateApps() }
            builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            builder.setOnCancelListener { }
            val dialog = builder.create()
            val window = dialog.window
            // Uses the overlay window type on API 26 and above, and the system alert type below
            // that.
            window!!.setType(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
            dialog.show()
        }
    }

    /**
     * 跳转列表更新页面
     */
    private fun startUpdateActivity(vararg views: View) {
        // All given views share one listener: it tracks "mineUpdate", then opens
        // UpdateListActivity with ref "mine".
        for (view in views) view.setOnClickListener {
            trackClickStat("mineUpdate")
            context.startActivity(
                Intent(context, UpdateListActivity::class.java).apply {
                    putExtra("ref", "mine")
                }
            )
        }
    }

    /**
     * 事件跟踪
     */
    private fun trackClickStat(eventName: String) {
        // Nothing is tracked without a native context and its analytics params.
        iNativeContext?.run {
            analyticsParams?.run {
                // Only the one-click event adds the current list size as an extra.
                if (TextUtils.equals("mineOneClickUpdate", eventName)) addExt("",
                    updateBean?.listAppInfo?.size)
                AnalyticsUtils.trackEvent(
                    "COUNT_ONLY_CLICK",
                    eventName,
                    this
                )
                // Also sends a OneTrack click with the event name and the "middle_bar" card title.
                this@HomeAppsUpdateView.iNativeContext?.let {
                    MineTrackUtil.trackOneTrackClick(it, hashMapOf<String, Any?>().apply {
                        put("item_name", eventName)
                        put("card_title", "middle_bar")
                    })
                }
            }
        }
    }

    /**
     * 一键更新
     */
    private fun updateApps() {
        updateBean?.run {
            listAppInfo?.takeIf { it.isNotEmpty() }?.let {
                trackClickStat("mineOneClickUpdate")
                iNativeContext?.run {
                    // Page-ref OneTrack params plus button type and list size; both dialog lambdas
                    // below reuse and change this same map.
                    val params: HashMap<String, Any?>? = OneTrackAnalyticUtils.createOneTrackParams(
                        this.pageRefInfo )?.apply {
                        put("item_type", "button")
                        put("item_num", updateBean!!.listAppInfo!!.size)
                    }
                    // Marks these installs with ref "localUpdateAll" and position -1, carrying the
                    // OneTrack params.
                    val refInfo = RefInfo("localUpdateAll", -1)
                    refInfo.addLocalOneTrackParams(NonNullMap(params))
                    // Hands the whole list to InstallChecker; the two lambdas log a click named
                    // after the continue or cancel button text.
                    InstallChecker.checkAndInstallAll(updateBean!!.listAppInfo, refInfo,
                        this.uiContext, true, false, true, {
                            params?.apply {
                                put("item_name", AppGlobals.getString(R.string.install_btn_continue))
                                OneTrackAnalyticUtils.trackEvent("click", this)
                            }
                        }, {
                            params?.apply {
                                put("item_name", AppGlobals.getString(R.string.install_btn_cancel))
                                OneTrackAnalyticUtils.trackEvent("click", this)
                            }
                        })
                }
            }
        }
    }

    /**
     * 刷新数据
     */
    private fun updateData() {
        // Empty or missing list: collapse to zero height and zero margins and return.
        if (updateBean?.listAppInfo.isNullOrEmpty()) {
            // The counters are reset only when a visible card had seen data.
            if (visibility == VISIBLE && maxUpdateCount > 0 && !TextUtils.isEmpty(firstUpdateApp)) {
                maxUpdateCount = 0
                firstUpdateApp = ""
            }
            visibility = GONE
            layoutParams.height = 0
            (layoutParams as MarginLayoutParams).topMargin = 0
            (layoutParams as MarginLayoutParams).bottomMargin = 0
            return
        }
        updateBean?.run {
            val itemHeight = resources.getDimensionPixelOffset(R.dimen.home_app_update_height)
            // A height different from the full item height means the card is collapsed, so margins
            // and the fade-in apply only when it expands, not on every update.
            if (layoutParams.height != itemHeight) {
                layoutParams.height = itemHeight
                (layoutParams as MarginLayoutParams).topMargin = resources.getDimensionPixelSize(R.dimen.dp_10_9)
                (layoutParams as MarginLayoutParams).bottomMargin = resources.getDimensionPixelSize(R.dimen.dp_10_9)
                visibility = VISIBLE
                // 500 ms fade-in from transparent.
                ObjectAnimator.ofFloat(this@HomeAppsUpdateView, View.ALPHA, 0f, 1f).setDuration(500).start()
            }
            updateBean?.run {
                if (listAppInfo!!.size > 0) {
                    // Moves every app whose download or install is running and not paused to the
                    // front, in order. Example: [A, B, C] with B and C running gives [B, C, A].
                    val updateIsWorkingList = ArrayList<AppInfo>()
                    val tempList = ArrayList<AppInfo>()
                    listAppInfo!!.forEach {
                        if (this@HomeAppsUpdateView.isUpdateWorking(it)) tempList.add(it)
                    }
                    tempList.forEach {
                        Log.d(TAG, "isUpdateWorking : " + it.displayName)
                        updateIsWorkingList.add(it)
                    }
                    listAppInfo!!.removeAll(updateIsWorkingList)
                    listAppInfo!!.addAll(0, updateIsWorkingList)
                }
                bindDataToImageIcons()
            }
        }
    }

    /**
     * Returns an empty list unless the view is fully visible and has a context; otherwise returns
     * one item of the card's ref params plus the list size.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        val items = ArrayList<AnalyticParams>()
        if (UIUtils.isViewCompleteVisible(this) && iNativeContext != null) updateBean?.itemRefInfo?.run {
            NativeAnalyticUtils.createItemParams(this)?.run {
                add("", updateBean?.listAppInfo?.size)
                items.add(this)
            }
        }
        return items
    }

    /**
     * Ignores other bean types. The context is set first so lifecycle callbacks are registered,
     * then ref info is built from the page ref and position.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        if (data !is NativeAppsUpdateData) return
        setNativeContext(iNativeContext)
        updateBean = data
        updateBean?.initRefInfo(iNativeContext.pageRefInfo.ref, position.toLong())
        // Reuses the last observed list instead of the bean's own.
        if (!oldListAppInfo.isNullOrEmpty() && updateBean != null) {
            updateBean!!.listAppInfo = oldListAppInfo
        }
        // Posted to the main thread, since LiveData.observe must be called there.
        ThreadUtils.runOnMainThread {
            registerObserve()
        }
    }

    /**
     * Reached through the uiContext lifecycle callback; it releases the progress controller and
     * the view model, so it needs onFinishInflate to have run.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
        mineUpdateProgressController.onRecycle()
        if (progressUpdateCallback != null) progressUpdateCallback = null
        viewModel.release()
    }

    /**
     * The same context is a no-op; a new one first unregisters this view from the old uiContext,
     * so lifecycle events come from one host only.
     */
    fun setNativeContext(ctx: INativeFragmentContext<BaseFragment>) {
        if (iNativeContext == ctx) return
        iNativeContext?.run {
            uiContext?.removeLifeCycleCallback(this@HomeAppsUpdateView)
        }
        iNativeContext = ctx
        ctx.uiContext.addLifeCycleCallback(this)
    }

    /**
     * The controller exists before any bind, and fetchData starts loading here; its result reaches
     * the observer that onBindData registers.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        Log.d(TAG, "onFinishInflate")
        startUpdateActivity(
            findViewById<TextView>(R.id.app_update_title),
            findViewById<LinearLayout>(R.id.update_icon_layout),
            findViewById<TextProgressBar>(R.id.update_progressbar)
        )

        (findViewById<LinearLayout>(R.id.update_button_layout)).setOnClickListener {
            showUpdateDialog()
        }
        progressUpdateCallback = progressUpdateCallback()
        mineUpdateProgressController = MineUpdateProgressController(progressUpdateCallback)

        setScaleAnimation(findViewById<HomeAppsUpdateView>(R.id.update_layout),findViewById<LinearLayout>(R.id.update_button_layout))
        // Scoped to the activity, so every user in the same activity shares this instance.
        viewModel =  ViewModelProviders.of(context as BaseActivity)[UpdateAppsViewModel::class.java] as UpdateAppsViewModel
        viewModel.fetchData()
    }

    /**
     * ICON_INDEX is the last icon slot index, PROGRESS_MAX the progress at which the button comes
     * back, ICON_CORNER_RADIUS the icon corner rounding.
     */
    companion object {
        private const val ICON_CORNER_RADIUS = 18
        private const val ICON_INDEX = 3
        private const val PROGRESS_MAX = 100
        private const val TAG = "HomeAppsUpdateViews"
    }
}
