/*
 * Renders a "mine" page card that shows icons of apps with pending updates, a storage usage bar
 * with cleanable space, and shortcut entries that open update, cleaning, local app and system app
 * pages. Data arrives through onBindData as a MineUpdateBean, whose working apps are moved to the
 * front before bindDataToImageIcons fills four icon slots and hands the list to
 * MineUpdateProgressController. The controller reports back through the callback built in
 * progressUpdateCallback, switching between the progress bar and the one-click button and
 * reordering the list. onFinishInflate must run before any bind, because it creates the
 * controller. setNativeContext registers the view for lifecycle events, so onResume refreshes
 * storage figures and onDestroy releases the controller.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.nospace.NoSpaceChecker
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
import com.xiaomi.appuniverse.common.utils.MarketApi
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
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
import com.xiaomi.appuniverse.ui.LocalAppsActivity
import com.xiaomi.appuniverse.ui.MineUpdateProgressController
import com.xiaomi.appuniverse.ui.UpdateAppsSortHelp
import com.xiaomi.appuniverse.ui.UpdateListActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SizeUnit
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.hide
import com.xiaomi.appuniverse.util.show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import miuix.animation.Folme
import org.json.JSONObject

class MineUpdateView(context: Context, attributeSet: AttributeSet) :
        LinearLayout(context, attributeSet),
    IBindable, INestedAnalyticInterface, LifeCycleObserverCallback, ICompatViewContext {

    //app更新的回调
    private var progressUpdateCallback: MineUpdateProgressController.ProgressUpdateCallback? = null
    /**
     * Every click handler starts activities from this context, and updateUnusedApps casts it to
     * BaseActivity, so the view must sit inside a BaseActivity.
     */
    private val activityContext = getActivityContext(context, 0, 2)
    private var emptyLoadingView: NativeEmptyLoadingView? = null
    /**
     * Holds the fragment context whose uiContext delivers onResume and onDestroy; it also supplies
     * the analytics parameters used by trackClickStat.
     */
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    //更新app列表
    private var mineUpdateBean: MineUpdateBean? = null
    /**
     * The border color is read once at construction, so a dark mode switch is picked up only by a
     * newly created view.
     */
    private val borderColor =
        if (Client.isEnableDarkMode()) resources.getColor(R.color.white_20_transparent) else resources.getColor(
            R.color.black_10_transparent
        )
    //进度条控制器
    private lateinit var mineUpdateProgressController: MineUpdateProgressController
    /**
     * Built on the first system app click and reused on later clicks.
     */
    private var systemAppJumpJson: JSONObject? = null

    companion object {
        private const val TAG: String = "MineUpdateView"

        //图标圆角半径
        private const val ICON_CORNER_RADIUS = 11.7f
        /**
         * Index of the last icon slot; the loop 0..3 fills four icons.
         */
        private const val ICON__INDEX = 3

        //进度条最大值
        private const val PROGRESS_MAX = 100

        /**
         * 21天
         */
        private const val TIME_INTERVAL = 1000 * 60 * 60 * 24 * 21
    }

    /**
     * Each resume recomputes storage usage, so the bar reflects space freed on pages opened from
     * this card.
     */
    override fun onResume() {
        super<LifeCycleObserverCallback>.onResume()
        updateMemoryAllSize()
        updateUnusedApps()
    }

    /**
     * Must run after inflation, because every listener is attached to a child found by id.
     */
    private fun initEvent() {
        findViewById<LinearLayout>(R.id.update_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                trackClickStat("mineUpdate")
                jumpActivity(Intent(activityContext, UpdateListActivity::class.java))
            }
        })
        findViewById<LinearLayout>(R.id.update_button_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                trackClickStat("mineOneClickUpdate")
                // The extra tells UpdateListActivity that the one-click button, not the card body,
                // was pressed.
                val intent = Intent(activityContext, UpdateListActivity::class.java)
                //设置一键更新button点击跳转jumpActivity
                intent.putExtra("onClickButton", true)
                jumpActivity(intent)
            }
        })
        findViewById<LinearLayout>(R.id.phone_clear_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                //存在垃圾清理服务入口
                if (NoSpaceChecker.checkExistCleanMaster(false)) {
                    // When the cleaning service exists, its page is opened through a market browse
                    // link; otherwise the install or clean intent from NoSpaceChecker is used.
                    trackClickStat("minePhoneClear")
                    //拼装跳转链接
                    val url = "mimarket://browse?url=" + Uri.encode(UriUtils.appendParameter(UriUtils.appendParameter(UriUtils.appendParameter(Constants.MINE_PHONE_CLEAR_URL, "refs", "mine"), "show_sicon", false), "show_dicon", false)) +
                            "&title=" + Uri.encode(resources.getString(R.string.mine_phone_clear))
                    // Example of the built link: the clear URL gets refs=mine, show_sicon=false
                    // and show_dicon=false, is encoded whole into the url parameter, and the
                    // encoded title string is added after it.
                    val intent: Intent = Intent("android.intent.action.VIEW").setData(Uri.parse(url))
                    jumpActivity(intent)
                } else {
                    trackClickStat("minePhoneClearInstall")
                    val intent = NoSpaceChecker.getCleanMasterIntent(false)
                    if (intent != null) {
                        jumpActivity(intent)
                    } else {
                        logCleanIntentError()
                    }
                }
            }
        })
        findViewById<TextView>(R.id.garbage_clear_text).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                trackClickStat("mineGarbageClear")
                val intent = NoSpaceChecker.getCleanMasterIntent(false)
                if (intent != null) {
                    jumpActivity(intent)
                } else {
                    logCleanIntentError()
                }
            }
        })
        findViewById<TextView>(R.id.uninstall_title).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                trackClickStat("mineUnusedApps")
                jumpActivity(Intent(activityContext, LocalAppsActivity::class.java))
            }
        })
        findViewById<TextView>(R.id.system_app_entrance).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                trackClickStat("mineSystemAppManager")
                loadMiuiAppPage()
            }
        })
    }

    private fun logCleanIntentError() {
        Log.e(TAG, "can not found clean intent")
    }

    private fun loadMiuiAppPage() {
        // The JSON is built once and cached, so later clicks reuse the same title, page address
        // and hidden action bar style.
        if (systemAppJumpJson == null) {
            val jumpJson = JSONObject()
            jumpJson.put("title", activityContext.resources.getString(
                R.string.system_app_entrance))
            jumpJson.put("url", "file://appset-detail.html?appsetId=4530&n_support_translucent=false")
            val actionBarStyle = JSONObject()
            actionBarStyle.put("hide", true)
            jumpJson.put("actionBarStyle", actionBarStyle)
            systemAppJumpJson = jumpJson
        }
        MarketApi.loadPage(systemAppJumpJson, activityContext)
    }

    private fun jumpActivity(intent: Intent) {
        // Every jump is tagged with ref=mine, including intents from NoSpaceChecker.
        intent.putExtra("ref", "mine")
        activityContext.startActivity(intent)
    }

    private fun updateMemoryAllSize() {
        val totalSize = SizeUnit.getTotalMemorySpace()
        // Used space is derived as total minus available, not read directly.
        val useSpaceSize = totalSize - SizeUnit.getAvailableSpace()
        val garbageSize = SizeUnit.getGarbageSize()
        Log.i(
            TAG,
            "totalSize : $totalSize , useSpaceSize : $useSpaceSize , garbageSize : $garbageSize"
        )
        // Rejects inconsistent readings: a zero total, used space above total, or garbage above
        // used space hides all three storage widgets.
        val fine = totalSize > 0 && useSpaceSize <= totalSize && garbageSize <= useSpaceSize
        if (!fine) {
            findViewById<TextView>(R.id.memory_all_text).visibility = GONE
            findViewById<TextView>(R.id.can_clear_text).visibility = GONE
            findViewById<ProgressBar>(R.id.clear_progress).visibility = GONE
            return
        }
        // 实际使用的存储空间（全部存储空间-可用存储空间） 内存
        if (useSpaceSize >= 0) {
            findViewById<TextView>(R.id.memory_all_text).text =
                String.format(
                    resources.getString(R.string.mine_memory_all),
                SizeUnit.getUnit(useSpaceSize, 1000L),
                SizeUnit.getUnit(totalSize, 1000L)
            )
            findViewById<TextView>(R.id.memory_all_text).visibility = VISIBLE
        } else {
            findViewById<TextView>(R.id.memory_all_text).visibility = GONE
        }

        // 可清理垃圾
        if (garbageSize > 0) {
            findViewById<TextView>(R.id.can_clear_text).visibility = VISIBLE
            findViewById<TextView>(R.id.can_clear_text).text =
                String.format(
                    resources.getString(R.string.mine_phone_can_clear),
                SizeUnit.getUnit(garbageSize, 1000L)
            )
        } else {
            findViewById<TextView>(R.id.can_clear_text).visibility = GONE
        }
        // Worked example: total 128, used 96, garbage 16 gives secondary 96/128*100 = 75 and
        // progress (96-16)/128*100 = 62.5, truncated to 62, so the lighter band shows the
        // cleanable part.
        val secondaryProgress = (useSpaceSize * 1.0 / (totalSize * 1.0) * 100.0).toInt()
        val progress = ((useSpaceSize - garbageSize) * 1.0 / (totalSize * 1.0) * 100.0).toInt()

        findViewById<ProgressBar>(R.id.clear_progress).secondaryProgress = secondaryProgress
        findViewById<ProgressBar>(R.id.clear_progress).progress = progress
        findViewById<ProgressBar>(R.id.clear_progress).visibility = VISIBLE
        Log.d(TAG, "secondaryProgress : $secondaryProgress , progress : $progress")
    }

    @SuppressLint("CheckResult")
    private fun updateUnusedApps() {
        (activityContext as BaseActivity).launch {
            //筛选未使用应用（非系统应用、安装与最近使用均已超过21天）
            val result = ArrayList<LocalAppInfo>()
            var localAppInfo: LocalAppInfo? = null
            withContext(Dispatchers.IO) {
                val usageMap = AppUsageManager.getAllAppUsagesWithAdjustSync()
                usageMap.filter {
                    localAppInfo = LocalAppManager.getManager().getLocalAppInfo(it.key, true)
                    localAppInfo != null && !(localAppInfo?.isSystem ?: false) && isInTimeInterval(it.value)
                }.forEach { _ ->
                    localAppInfo?.let { info ->
                        Log.d(TAG, "displayName : ${info.displayName}")
                        result.add(info)
                    }
                }
            }
        }
    }

    /**
     * 1814400000 ms is 1000*60*60*24*21, the same 21 days as TIME_INTERVAL; apps never used (last
     * used time 0) are excluded.
     */
    private fun isInTimeInterval(appUsageStat: AppUsageStat): Boolean {
        val lastUsedTime = appUsageStat.lastUsedTime
        return lastUsedTime > 0L && System.currentTimeMillis() - appUsageStat.installTime >= 1814400000 && System.currentTimeMillis() - lastUsedTime >= 1814400000
    }

    /**
     * Moves every entry whose package matches pkgName to the front while keeping the order of the
     * rest. For example, [A, B, C] with pkgName C becomes [C, A, B]. The icons are then rebound,
     * even when no entry matched.
     */
    private fun refreshCurrentList(pkgName: String) {
        Log.d(TAG, "check installing and downloading pkgName： $pkgName")
        mineUpdateBean?.let { updateBean ->
            //判断是否有列表
            updateBean.listAppInfo?.let {
                if (!it.isNullOrEmpty()) {
                    //找到在等待中的数据，提前，区分是否需要刷新
                    val _topWorkingAppList: ArrayList<AppInfo> = ArrayList<AppInfo>()
                    val _needReallyWorkingRefreshApp: ArrayList<AppInfo?> = ArrayList<AppInfo?>()
                    it.forEach { app ->
                        if (TextUtils.equals(app?.packageName, pkgName)) {
                            _needReallyWorkingRefreshApp.add(app)
                        }
                    }
                    _needReallyWorkingRefreshApp.forEach { app ->
                        app?.let {
                            Log.d(TAG, "need really refresh  pkgName : ${it.displayName}")
                            _topWorkingAppList.add(it)
                        }
                    }
                    //把 它 从原始列表中删除了
                    it.removeAll(_topWorkingAppList)
                    //把它们 add 到最开始
                    it.addAll(0, _topWorkingAppList)
                }
            }
        }
        bindDataToImageIcons()
    }

    /**
     * 设置更新按钮右上角红色提示
     */
    private fun setUpdateButtonRedCount(number: Int) {
        // Counts below 10 use the round badge and larger counts the wider one, so one or two
        // digits fit.
        if (number < 10) {
            findViewById<TextView>(R.id.update_button_red_text).setBackgroundResource(DarkUtils.adaptDarkRes(
                R.drawable.action_badge_oval_reddot_bg,
                R.drawable.action_badge_oval_reddot_bg_dark))
        } else {
            findViewById<TextView>(R.id.update_button_red_text).setBackgroundResource(DarkUtils.adaptDarkRes(
                R.drawable.action_badge_reddot_bg,
                R.drawable.action_badge_reddot_bg_dark))
        }
        // The text is capped, so 120 pending updates shows 99.
        findViewById<TextView>(R.id.update_button_red_text).text =
            (if (number >= 99) 99 else number).toString()
    }

    /**
     * Shows the empty area and hides the icon row. Online, the no-update image and text are shown;
     * offline, only the no-network text is shown.
     */
    private fun showEmptyUpdateView() {
        val isConnected = ConnectivityManagerCompat.isConnected()
        findViewById<LinearLayout>(R.id.update_empty_layout).visibility = VISIBLE
        findViewById<RelativeLayout>(R.id.update_icon_layout).visibility = GONE
        if (isConnected) {
            findViewById<ImageView>(R.id.update_empty_img).visibility = VISIBLE
            findViewById<TextView>(R.id.update_empty_text).visibility = VISIBLE
            findViewById<TextView>(R.id.tv_no_network).visibility = GONE
        } else {
            findViewById<ImageView>(R.id.update_empty_img).visibility = GONE
            findViewById<TextView>(R.id.update_empty_text).visibility = GONE
            findViewById<TextView>(R.id.tv_no_network).visibility = VISIBLE
        }
    }

    private fun bindDataToImageIcons() {
        // Returns without touching the views when no bean or list is bound yet.
        val updateList = mineUpdateBean?.listAppInfo ?: return
        showMajorUpdate(updateList)
        if (updateList.isNotEmpty()) {
            val size = getAppIconSize()
            // 1 隐藏空布局
            findViewById<LinearLayout>(R.id.update_empty_layout).visibility = GONE
            // 2 展示父布局
            findViewById<RelativeLayout>(R.id.update_icon_layout).visibility = this.visibility
            // 3 显示更新icon
            val listSize = updateList.size
            for (i in 0..ICON__INDEX) {
                // Assumes the first four children of the icon layout are ImageViews; slots beyond
                // the list size are hidden.
                val imageView = findViewById<RelativeLayout>(R.id.update_icon_layout).getChildAt(i) as ImageView
                if (i < listSize) {
                    imageView.visibility = this.visibility
                    val transitionDrawable: DrawableTransitionOptions = DrawableTransitionOptions().transition(R.anim.mine_update_scale_up_appear)

                    GlideUtil.loadNativeCornerAppIcon(
                        activityContext,
                        imageView,
                        size,
                        size,
                        ImageUtils.getIconUrl(updateList[i], null, null),
                        -1,
                        R.drawable.place_holder_icon,
                        ICON_CORNER_RADIUS.dp2Px(),
                        borderColor,
                        false,
                        transitionDrawable
                    )

                    val appName = TextUtils.getHtmlStyleText(updateList[i].displayName)
                    imageView.contentDescription =
                        resources.getString(R.string.native_app_icon_content_description, appName)
                } else {
                    imageView.visibility = GONE
                }
            }
            //注册更新app进度的回调
            mineUpdateProgressController.rebind(updateList)
            //设置更新button的红点
            setUpdateButtonRedCount(listSize)
        } else {
            // no update及网络状况
            showEmptyUpdateView()
        }
    }

    private fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.mine_app_update_icon_width)
    }

    /**
     * An app counts as working only while downloading or installing and not paused, so paused
     * downloads keep their place in the list.
     */
    private fun isUpdateWorking(appInfo: AppInfo): Boolean {
        return InstallChecker.isDownloadingOrInstalling(appInfo) && !DownloadInstallInfo.isPaused(appInfo.packageName)
    }

    private fun setScaleAnimation(vararg views: View) {
        for (view in views) {
            // Each view gets its own main thread task, so this is safe to call from any thread;
            // the touch style shrinks the view to 97% with no tint.
            ThreadUtils.runOnMainThread(Runnable {
                val iTouchStyle = Folme.useAt(*arrayOfNulls<View>(0)).touch()
                iTouchStyle.setScale(0.97f)
                iTouchStyle.setTint(0)
                iTouchStyle.handleTouchOf(view, *arrayOfNulls(0))
            })
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Binding the same bean again (by equals) is skipped, which avoids repeating the
        // reordering and icon reload.
        if (data is MineUpdateBean && mineUpdateBean != data) {
            setNativeContext(iNativeContext)
            mineUpdateBean = data
            mineUpdateBean?.let {
                it.initRefInfo(iNativeContext.pageRefInfo.ref, position.toLong())
                //然后要看，这个最前面，哪些是没更新完成的
                //判断是否有列表
                if (it.listAppInfo.size > 0) {
                    val _topWorkingAppList = ArrayList<AppInfo>()
                    //  isUpdateWorking 返回是否在下载中
                    // 如果包含在下载中，则返回给它
                    it.listAppInfo.filter { info -> isUpdateWorking(info) }
                        .forEach { info ->
                            Log.d(TAG, "isUpdateWorking : ${info.displayName}")
                            _topWorkingAppList.add(info)
                        }
                    it.listAppInfo.removeAll(_topWorkingAppList)
                    it.listAppInfo.addAll(0, _topWorkingAppList)
                }
                bindDataToImageIcons()
            }
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val items: ArrayList<AnalyticParams> = ArrayList()
        // Exposure is reported only when the whole view is on screen, and only with a bound
        // context and bean with ref info; the item also carries the pending list size.
        if (UIUtils.isViewCompleteVisible(this)) {
            if (iNativeContext != null && mineUpdateBean != null && mineUpdateBean?.itemRefInfo != null) {
                val itemRefInfo = mineUpdateBean!!.itemRefInfo
                val analyticParams = NativeAnalyticUtils.createItemParams(itemRefInfo)
                if (analyticParams != null) {
                    analyticParams.add("", mineUpdateBean?.listAppInfo?.size)
                    items.add(analyticParams)
                }
            }
        }
        return items
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initEvent()
        //构建进度回调监听器
        progressUpdateCallback = progressUpdateCallback()
        //为进度条和控制器关联回调监听器
        mineUpdateProgressController =
            MineUpdateProgressController(progressUpdateCallback)

        val updateLayout = findViewById<LinearLayout>(R.id.update_layout)
        val phoneClear = findViewById<LinearLayout>(R.id.phone_clear_layout)
        val uninstall = findViewById<LinearLayout>(R.id.uninstall_system_app_layout)
        val oneClickUpdate = findViewById<LinearLayout>(R.id.update_button_layout)
        setScaleAnimation(updateLayout, phoneClear, uninstall, oneClickUpdate)


        val emptyLoadingView = this.findViewById<NativeEmptyLoadingView?>(R.id.empty_loading_view)
        emptyLoadingView?.let {
            it.setBackgroundColor(it.resources.getColor(R.color.color_0_transparent))
            it.setLoadingColor(it.resources.getColor(R.color.mine_update_loading_color))
            val loadingText = it.resources.getString(R.string.mine_update_loading_text)
            it.setLoadingText(loadingText)
            // The loading view is optional in the layout; the null check lets the card inflate
            // without it.
            it.setLoadingTextMarginTop(21)
        }
        this.emptyLoadingView = emptyLoadingView
    }

    private fun progressUpdateCallback(): MineUpdateProgressController.ProgressUpdateCallback {
        return object : MineUpdateProgressController.ProgressUpdateCallback {
            //得到更新进度
            override fun updateProgress(progress: Float) {
                //进度条可见
                if (findViewById<TextProgressBar>(R.id.update_progressbar).visibility == VISIBLE) {
                    findViewById<TextProgressBar>(R.id.update_progressbar).setProgress(progress)
                    if (progress >= PROGRESS_MAX) {
                        //更新进度到100%
                        findViewById<LinearLayout>(R.id.update_button_layout).visibility = VISIBLE
                        findViewById<TextProgressBar>(R.id.update_progressbar).visibility = GONE
                    }
                }
            }

            override fun refreshUpdateAppList(pkgName: String) {
                refreshCurrentList(pkgName)
            }

            //进度条是否与当前view同样可见
            override fun getProgressVisible(): Boolean {
                // Compares against this view's own visibility, so it is true when both are hidden
                // as well as when both are shown.
                return findViewById<TextProgressBar>(R.id.update_progressbar).visibility == visibility
            }

            //切换更新button状态
            override fun switchUpdateButtonState(downloadingOrInstalling: Boolean) {
                //进度条：是则显示，否则不显示
                findViewById<TextProgressBar>(R.id.update_progressbar).setVisibility(
                    if (downloadingOrInstalling) VISIBLE
                    else GONE
                )
                //更新button：是否显示
                findViewById<LinearLayout>(R.id.update_button_layout).setVisibility(
                    if (downloadingOrInstalling) GONE
                    else VISIBLE
                )
            }
        }
    }


    override fun onDestroy() {
        super<LifeCycleObserverCallback>.onDestroy()
        //清除进度控制器的回调值
        mineUpdateProgressController.onRecycle()
        progressUpdateCallback?.let {
            progressUpdateCallback = null
        }
    }

    private fun trackClickStat(eventName: String) {
        val analyticsParams = iNativeContext?.analyticsParams
        // Nothing is tracked until a native context with analytics parameters is set through
        // setNativeContext or onBindData.
        if (analyticsParams != null) {

            //一键更新的点击，额外加上当时待更新列表长度
            if (TextUtils.equals("mineOneClickUpdate", eventName)) {
                // For the one-click button, the pending list size at click time is added to the
                // event.
                analyticsParams.addExt("", mineUpdateBean?.listAppInfo?.size)
            }

            // Each click is sent twice: once as a count-only event and once through MineTrackUtil
            // with the item name and the middle_bar card title.
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", eventName, analyticsParams)
            this.iNativeContext?.let {
                val mapOf = hashMapOf<String, Any?>(
                    "item_name" to eventName,
                    "card_title" to "middle_bar"
                )
                MineTrackUtil.trackOneTrackClick(it, mapOf)
            }
        }
    }

    fun hideLoading() {
        emptyLoadingView?.let { emptyLoadingView ->
            emptyLoadingView.hide()
        }
    }

    fun showLoading() {
        //列表为空时才显示loading
        val size = if (mineUpdateBean?.listAppInfo == null) 0 else mineUpdateBean?.listAppInfo?.size!!
        if (size > 0) {
            return
        }
        emptyLoadingView?.let {
            it.show() }
    }

    fun setNativeContext(nativeContext: INativeFragmentContext<BaseFragment>) {
        // Moves the lifecycle registration from the old uiContext to the new one, so the view
        // never receives callbacks from two contexts.
        if (iNativeContext != nativeContext) {
            iNativeContext?.uiContext?.removeLifeCycleCallback(this)
            iNativeContext = nativeContext
            nativeContext.uiContext.addLifeCycleCallback(this)
        }
    }

    fun showMajorUpdate(listAppInfo: ArrayList<AppInfo>?) {
        var isExsistMajorUpdate = false
        // The major update badge appears only when the switch is on and at least one listed app is
        // a major update; it then replaces the arrow.
        if (UpdateAppsSortHelp.getMajorUpdateSwitchState() && listAppInfo != null) {
            for (appInfo in listAppInfo) {
                if (appInfo.isMajorUpdate) {
                    isExsistMajorUpdate = true
                    break
                }
            }
        }
        findViewById<ImageView>(R.id.mine_major_update).visibility = if (isExsistMajorUpdate) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.mine_update_arrow).visibility = if (isExsistMajorUpdate) View.GONE else View.VISIBLE
    }

}
