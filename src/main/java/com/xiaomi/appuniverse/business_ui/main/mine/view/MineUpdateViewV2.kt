/*
 * Shows the "Mine" page card for pending app updates: up to four app icons, a red count badge and
 * either a one-click update button or a progress bar. A bound MineUpdateBean supplies the app
 * list, which is reordered so apps already downloading or installing come first, then drawn by
 * bindDataToImageIcons. MineUpdateProgressController, created in onFinishInflate, reports progress
 * through a callback that swaps the button and the progress bar and can ask for the list to be
 * reordered again. The view registers itself for lifecycle callbacks with the bound fragment
 * context, so onResume starts a background usage scan and onDestroy releases the controller.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.MineTrackUtil
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.MineUpdateBean
import com.xiaomi.appuniverse.common.component.downloadbutton.TextProgressBar
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.data.AppUsageManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.AppUsageStat
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback
import com.xiaomi.appuniverse.ui.MineUpdateProgressController
import com.xiaomi.appuniverse.ui.UpdateListActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.hide
import com.xiaomi.appuniverse.util.show

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 *
 * 我的 - 待更新 - 动画控件
 */
class MineUpdateViewV2(context: Context, attributeSet: AttributeSet) :
        LinearLayout(context, attributeSet),
        IBindable,
        INestedAnalyticInterface,
        LifeCycleObserverCallback, ICompatViewContext {

    //mark context
    private val activityContext: Context = getActivityContext(context)

    /**
     * Lateinit and assigned in onFinishInflate, so bindDataToImageIcons and onDestroy depend on
     * inflation having finished first.
     */
    private lateinit var mineUpdateProgressController: MineUpdateProgressController
    /**
     * Kept as a field so onDestroy can drop the reference after the controller is recycled.
     */
    private var progressUpdateCallback: MineUpdateProgressController.ProgressUpdateCallback? = null

    /**
     * The fragment context this view is registered with for lifecycle callbacks; setNativeContext
     * keeps at most one registration at a time.
     */
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null

    /**
     * Compared by equality in onBindData, so binding an equal bean again does not redraw the
     * icons.
     */
    private var mineUpdateBean: MineUpdateBean? = null

    //业务数据
    private var hasNoUpdateApp: Boolean = false

    /**
     * Declared but never assigned anywhere in this class.
     */
    private var systemAppJumpJson: JSONObject? = null

    private var emptyLoadingView: NativeEmptyLoadingView? = null
    /**
     * Picked once at construction from the dark-mode setting and used as the border of every icon,
     * so a later mode change only takes effect on a newly created view.
     */
    private val borderColor: Int = if (Client.isEnableDarkMode())
        resources.getColor(R.color.white_20_transparent)
    else
        resources.getColor(R.color.black_10_transparent)

    /**
     * The click listeners and the controller need the inflated children, so they are set up here
     * rather than in the constructor.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initEvent()
        progressUpdateCallback = progressUpdateCallback()
        mineUpdateProgressController =
                MineUpdateProgressController(progressUpdateCallback)
        // The loading view may be absent from the layout; in that case the field stays null and
        // showLoading and hideLoading do nothing.
        emptyLoadingView = findViewById<NativeEmptyLoadingView>(R.id.empty_loading_view)?.apply {
            setBackgroundColor(resources.getColor(R.color.color_0_transparent))
            setLoadingColor(resources.getColor(R.color.mine_update_loading_color))
            setLoadingText(resources.getString(R.string.mine_update_loading_text))
            setBottomPadding(0)
        }
    }

    /**
     * Draws the current bean's list into the icon row or switches to the empty state, then hands
     * the same list to the controller and sets the badge count.
     */
    private fun bindDataToImageIcons() {
        mineUpdateBean ?: return
        val data: ArrayList<AppInfo> = mineUpdateBean?.listAppInfo ?: return

        // An empty list sets hasNoUpdateApp, which later keeps the update button hidden in
        // switchUpdateButtonState.
        if (data.isNullOrEmpty()) {
            hasNoUpdateApp = true
            showEmptyUpdateView()
            return
        }
        hasNoUpdateApp = false

        //防止自定义ItemBinder   无法确定有无内部间距。获取的getMeasuredWidth 值为0
        val iconSizeInt = getAppIconSize()

        // Leaving the empty state: the icon row takes this view's own visibility value.
        findViewById<LinearLayout>(R.id.update_empty_layout)!!.visibility = GONE
        findViewById<LinearLayout>(R.id.update_icon_layout)!!.visibility = visibility
        // The full list size is kept for the badge, while only the first four apps get icons.
        val realIconCnt = data.size
        (0..3).forEach {
            val imageView = findViewById<LinearLayout>(R.id.update_icon_layout)?.getChildAt(it) as ImageView
            if (it < realIconCnt) {
                imageView.visibility = visibility
                val options: DrawableTransitionOptions = DrawableTransitionOptions()
                // Each icon fades in with a scale-up animation when Glide finishes loading it.
                val glideOptions: DrawableTransitionOptions = options.transition(R.anim.mine_update_scale_up_appear)
                GlideUtil.loadNativeCornerAppIcon(
                        activityContext,
                        imageView,
                        iconSizeInt,
                        iconSizeInt,
                        ImageUtils.getIconUrl(data[it], null, null),
                        -1,
                        R.drawable.place_holder_icon,
                        dp2Px(ICON_CORNER_RADIUS),
                        borderColor,
                        false,
                        glideOptions
                )
                val displayName = data[it].displayName
                // The display name is passed through the HTML-text helper before it goes into the
                // accessibility description.
                val htmlStyleDisplayName = TextUtils.getHtmlStyleText(displayName)
                imageView.contentDescription =
                        resources.getString(R.string.native_app_icon_content_description,
                                htmlStyleDisplayName)

            } else {
                imageView.visibility = GONE
            }
        }

        // The controller receives the same reordered list that was drawn, so the tracked progress
        // matches the icons shown.
        mineUpdateProgressController.rebind(data)
        setUpdateButtonRedCount(realIconCnt)
    }

    private fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.mine_app_update_icon_width)
    }

    /**
     * Both click targets log a click event and then either open UpdateListActivity or fall back to
     * the external market update page, depending on Client.useSelfDownload.
     */
    private fun initEvent() {
        findViewById<RelativeLayout>(R.id.update_layout)!!.setOnClickListener {
            trackClickStat("mineUpdate")
            if (Client.useSelfDownload()) {
                jumpActivity(Intent(activityContext, UpdateListActivity::class.java))
            } else {
                jumpMarketUpdateActivity()
            }
        }
        findViewById<LinearLayout>(R.id.update_button_layout)!!.setOnClickListener {
            trackClickStat("mineOneClickUpdate")
            val intent = Intent(activityContext, UpdateListActivity::class.java)
            // The extra only reaches UpdateListActivity on the self-download path; the market path
            // builds its own intent.
            intent.putExtra("onClickButton", true)

            if (Client.useSelfDownload()) {
                jumpActivity(intent)
            } else {
                jumpMarketUpdateActivity()
            }
        }
    }

    /**
     * Ignores beans of other types and equal beans, so repeated binds of unchanged data are cheap.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>,
                            data: BaseNativeBean,
                            position: Int) {
        if (data is MineUpdateBean && mineUpdateBean != data) {
            setNativeContext(iNativeContext)

            mineUpdateBean = data
            mineUpdateBean?.apply {
                // Records the page ref and list position on the bean, which getExposeEventItems
                // later reads through itemRefInfo.
                initRefInfo(iNativeContext.pageRefInfo.ref, position.toLong())
                // Moves apps that are still being worked on to the front in their original order;
                // for example [A, B, C] with only C installing becomes [C, A, B], so busy apps
                // take the visible icon slots.
                if (listAppInfo.isNotEmpty()) {
                    val newList = mutableListOf<AppInfo>()
                    run {
                        val mutableList = listAppInfo.filter {
                            isUpdateWorking(it)
                        }.toMutableList()

                        mutableList.forEach {
                            Log.d(TAG, "isUpdateWorking : " + it.displayName)
                            newList.add(it)
                        }
                        listAppInfo.removeAll(newList)
                        listAppInfo.addAll(0, newList)
                    }
                }
                bindDataToImageIcons()
            }
        }
    }

    /**
     * True only for an app that is downloading or installing and whose download is not paused.
     */
    private fun isUpdateWorking(appInfo: AppInfo): Boolean {
        return InstallChecker.isDownloadingOrInstalling(appInfo)
                && !DownloadInstallInfo.isPaused(appInfo.packageName)
    }

    /**
     * Opens a fixed deep-link URI with CLEAR_TOP; if no installed activity handles it,
     * startActivity throws ActivityNotFoundException.
     */
    private fun jumpMarketUpdateActivity() {
        val intent = Intent()
        intent.data =
                Uri.parse("mimarket://update?ref=com.xiaomi.appuniverse&back=true&ignoreSplash=true")
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        activityContext.startActivity(intent)
    }

    /**
     * Builds the callback the controller uses to drive this view's button, progress bar and list
     * order.
     */
    private fun progressUpdateCallback(): MineUpdateProgressController.ProgressUpdateCallback {
        return object :
                MineUpdateProgressController.ProgressUpdateCallback {
            override fun updateProgress(progress: Float) {
                // Progress is applied only while the bar is showing; at 100 or more the bar is
                // replaced by the update button again.
                if (findViewById<TextProgressBar>(R.id.update_progressbar)!!.visibility == VISIBLE) {
                    findViewById<TextProgressBar>(R.id.update_progressbar)!!.setProgress(progress)
                    if (progress >= PROGRESS_MAX) {
                        findViewById<LinearLayout>(R.id.update_button_layout)!!.visibility = VISIBLE
                        findViewById<TextProgressBar>(R.id.update_progressbar)!!.visibility = GONE
                    }
                }
            }

            override fun getProgressVisible(): Boolean {
                return findViewById<TextProgressBar>(R.id.update_progressbar)!!.visibility == visibility
            }

            /**
             * While any app is working the bar replaces the button; when idle the button returns
             * only if there are apps left to update.
             */
            override fun switchUpdateButtonState(downloadingOrInstalling: Boolean) {
                findViewById<TextProgressBar>(R.id.update_progressbar)!!.visibility =
                        if (downloadingOrInstalling) VISIBLE else GONE
                findViewById<LinearLayout>(R.id.update_button_layout)!!.visibility =
                        if (downloadingOrInstalling || hasNoUpdateApp) GONE else VISIBLE
            }

            override fun refreshUpdateAppList(pkgName: String) {
                refreshCurrentList(pkgName)
            }

        }
    }

    /**
     * Moves every entry whose package equals pkgName to the front, then redraws; for example,
     * refreshing B in [A, B, C] gives [B, A, C].
     */
    private fun refreshCurrentList(pkgName: String) {
        Log.d(TAG, "check installing and downloading pkgName： $pkgName")
        val newList = mutableListOf<AppInfo>()
        run {

            mineUpdateBean?.apply {

                if (listAppInfo != null) {
                    // An empty list leaves the run block early, but the redraw below still
                    // happens.
                    if (listAppInfo.isEmpty()) return@run
                    val mutableList =
                            listAppInfo.filter {
                                TextUtils.equals(it.packageName, pkgName)
                            }.toMutableList()
                    mutableList.forEach {
                        Log.d(TAG, "need really refresh  pkgName : " + it.displayName)
                        newList.add(it)
                    }
                    listAppInfo.removeAll(newList)
                    listAppInfo.addAll(0, newList)
                }
            }

        }
        bindDataToImageIcons()
    }

    /**
     * Every activity started through here carries the ref extra "mine".
     */
    private fun jumpActivity(intent: Intent) {
        intent.putExtra("ref", "mine")
        activityContext.startActivity(intent)
    }

    /**
     * The badge uses the round background below 10 and the wider one from 10 upward, and its text
     * stops at 99; for example 12 shows "12" on the wide background and 150 shows "99".
     */
    private fun setUpdateButtonRedCount(number: Int) {
        if (number < 10) {
            findViewById<TextView>(R.id.update_button_red_text)!!.setBackgroundResource(
                    DarkUtils.adaptDarkRes(R.drawable.action_badge_oval_reddot_bg,
                            R.drawable.action_badge_oval_reddot_bg_dark))
        } else {
            findViewById<TextView>(R.id.update_button_red_text)!!.setBackgroundResource(
                    DarkUtils.adaptDarkRes(R.drawable.action_badge_reddot_bg,
                            R.drawable.action_badge_reddot_bg_dark))
        }
        findViewById<TextView>(R.id.update_button_red_text)!!.text =
                if (number >= 99) "99" else number.toString()
    }

    /**
     * Hides the icons and the button, then shows either the empty image and text or the no-network
     * text, depending on connectivity at the moment of the call.
     */
    private fun showEmptyUpdateView() {
        val connected = ConnectivityManagerCompat.isConnected()
        findViewById<LinearLayout>(R.id.update_empty_layout)!!.visibility = VISIBLE
        findViewById<LinearLayout>(R.id.update_icon_layout)!!.visibility = GONE
        findViewById<LinearLayout>(R.id.update_button_layout)!!.visibility = GONE
        if (connected) {
            findViewById<ImageView>(R.id.update_empty_img)!!.visibility = VISIBLE
            findViewById<TextView>(R.id.update_empty_text)!!.visibility = VISIBLE
            findViewById<TextView>(R.id.tv_no_network)!!.visibility = GONE
        } else {
            findViewById<ImageView>(R.id.update_empty_img)!!.visibility = GONE
            findViewById<TextView>(R.id.update_empty_text)!!.visibility = GONE
            findViewById<TextView>(R.id.tv_no_network)!!.visibility = VISIBLE
        }
    }

    /**
     * Relies on onFinishInflate having assigned the controller; recycling it here stops the
     * progress callbacks tied to this view.
     */
    override fun onDestroy() {
        super<LifeCycleObserverCallback>.onDestroy()
        mineUpdateProgressController.onRecycle()
        if (progressUpdateCallback != null) {
            progressUpdateCallback = null
        }
    }

    /**
     * Returning early for the same context avoids registering twice; otherwise the old
     * registration is removed before the new one is added.
     */
    fun setNativeContext(nativeContext: INativeFragmentContext<BaseFragment>) {
        if (this.iNativeContext == nativeContext) {
            return
        }

        this.iNativeContext?.uiContext?.removeLifeCycleCallback(this)

        this.iNativeContext = nativeContext
        nativeContext.uiContext.addLifeCycleCallback(this)
    }

    /**
     * Nothing is logged unless a context with analytics params is bound; the one-click event also
     * adds the current app count before both trackers are called.
     */
    private fun trackClickStat(eventName: String) {
        iNativeContext?.apply {
            analyticsParams?.let {
                if (TextUtils.equals("mineOneClickUpdate", eventName)) {
                    it.addExt("ext_apm_appCount",
                            mineUpdateBean?.listAppInfo?.size)
                }

                AnalyticsUtils.trackEvent(
                        "COUNT_ONLY_CLICK",
                        eventName, it)

                val paramMap = HashMap<String, Any?>()
                paramMap["card_title"] = "middle_bar"
                paramMap["item_name"] = eventName

                MineTrackUtil.trackOneTrackClick(this, paramMap)
            }
        }
    }

    /**
     * True only for an app that has been used at least once and whose install and last use are
     * both at least TIME_INTERVAL ago; with three weeks, an app installed 30 days ago and last
     * used 22 days ago passes, but one last used 10 days ago does not.
     */
    private fun isInTimeInterval(stat: AppUsageStat): Boolean {
        if (stat.lastUsedTime > 0) { // never used, exclude it
            if (System.currentTimeMillis() - stat.installTime >= TIME_INTERVAL &&
                    (System.currentTimeMillis() - stat.lastUsedTime >= TIME_INTERVAL)) {
                return true
            }
        }
        return false
    }

    @SuppressLint("CheckResult")
    private fun updateUnusedApps() {
        (activityContext as BaseActivity).launch {
            val newList = mutableListOf<LocalAppInfo>()
            var localAppInfo: LocalAppInfo? = null

            // Usage stats and local app lookups run on the IO dispatcher; system apps and packages
            // with no local info are left out before the time check.
            withContext(Dispatchers.IO) {
                val map = LinkedHashMap<String, AppUsageStat>()
                val appUsages = AppUsageManager.getAllAppUsagesWithAdjustSync()
                appUsages.entries.forEach {
                    localAppInfo = LocalAppManager.getManager()
                            .getLocalAppInfo(it.key, true)
                    if ((localAppInfo?.isSystem != true)
                            && localAppInfo != null && isInTimeInterval(it.value)) {
                        map.put(it.key, it.value)
                    }
                }

                map.entries.forEach {
                    localAppInfo?.apply {
                        Log.d(TAG, "displayName : $displayName")
                        newList.add(this)
                    }

                }

            }
        }
    }


    /**
     * Each resume of the registered fragment context starts a new usage scan.
     */
    override fun onResume() {
        super<LifeCycleObserverCallback>.onResume()
        updateUnusedApps()
    }

    fun hideLoading() {
        emptyLoadingView?.let { it.hide() }
    }

    /**
     * Loading is not shown when the bean already holds apps, so data already on screen is not
     * covered by the spinner.
     */
    fun showLoading() {
        if (mineUpdateBean?.listAppInfo?.size ?: 0 > 0) {
            return
        }
        emptyLoadingView?.let { it.show() }
    }

    /**
     * Checks full visibility itself through UIUtils, and returns at most one entry, carrying the
     * app count, only when a context and an item ref are present.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val list: MutableList<AnalyticParams> = ArrayList()

        if (UIUtils.isViewCompleteVisible(this) && null != iNativeContext) {
            mineUpdateBean?.itemRefInfo?.run {
                NativeAnalyticUtils.createItemParams(this)?.let {
                    it.add("ext_apm_appCount",
                            mineUpdateBean?.listAppInfo?.size)
                    list.add(it)
                }
            }
        }

        return list
    }

    companion object {
        private const val TAG = "MineUpdateView"

        private const val ICON__INDEX = 3

        private const val ICON_CORNER_RADIUS = 11.7f

        private const val PROGRESS_MAX = 100

        /**
         * 3 * 7 * 24 * 60 * 60 * 1000 = 1,814,400,000 ms, three weeks, which still fits in an Int.
         */
        private const val TIME_INTERVAL = 3 * 7 * 24 * 60 * 60 * 1000
    }
}
